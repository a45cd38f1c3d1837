// Stand-in for the analytics library's GoogleAnalytics (not served by any registry): it hands out
// trackers that keep the hits they are sent, on this machine only.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	private Tracker mDefaultTracker;

	/** The context may be null; the stand-in does not use it. */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			mTrackers.put(trackingId, tracker);
		}
		if (mDefaultTracker == null) {
			mDefaultTracker = tracker;
		}
		return tracker;
	}

	public synchronized Tracker getDefaultTracker() {
		if (mDefaultTracker == null) {
			// Unlike the library, which gives null while no tracker exists, this creates a tracker
			// with the id default.
			getTracker("default");
		}
		return mDefaultTracker;
	}
}
