/*
 * Adds a video ID to a string set stored under viewedVideos in the default preferences; adding an
 * ID already present leaves the set unchanged.
 */
package com.garlelin.datasources.youtube;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the IDs of the videos the user has opened, in the default preferences.
 */
public class YouTubeUtility {
	public static final String PREFS_VIEWED_KEY = "viewedVideos";

	public static void markVideoAsViewed(Context context, String id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored set is copied before adding, because the set getStringSet returns must not be
		// changed in place.
		Set<String> viewed = new HashSet<String>(prefs.getStringSet(PREFS_VIEWED_KEY, new HashSet<String>()));
		viewed.add(id);
		prefs.edit().putStringSet(PREFS_VIEWED_KEY, viewed).commit();
	}
}
