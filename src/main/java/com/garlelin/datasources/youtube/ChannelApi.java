/*
 * Both public calls build a feed query and go through readVideos, which downloads with
 * THelper.download on the calling thread and turns each JSON entry into a YoutubeVideo, so they
 * belong off the main thread.
 */
package com.garlelin.datasources.youtube;

import com.garlelin.model.THelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Reads video lists from the YouTube data feed (JSON).
 */
public class ChannelApi {
	private static final String FEED_BASE = "http://gdata.youtube.com/feeds/api/";
	private static final int MAX_RESULTS = 25;

	public static ArrayList<YoutubeVideo> getPlaylistMostFavorite() throws Exception {
		return readVideos(FEED_BASE + "standardfeeds/top_favorites?alt=json");
	}

	/** start is the 0-based index of the first result. */
	public static ArrayList<YoutubeVideo> getSearchResults(String query, int start) throws Exception {
		// The feed counts from 1, so start 0 asks for start-index=1 and start 25 asks for the
		// second page of MAX_RESULTS.
		return readVideos(FEED_BASE + "videos?q=" + URLEncoder.encode(query, "UTF-8") + "&start-index="
				+ (start + 1) + "&max-results=" + MAX_RESULTS + "&alt=json");
	}

	private static ArrayList<YoutubeVideo> readVideos(String feedUrl) throws Exception {
		ArrayList<YoutubeVideo> videos = new ArrayList<YoutubeVideo>();
		JSONObject feed = new JSONObject(THelper.download(feedUrl)).getJSONObject("feed");
		// A feed with no entry array yields an empty list rather than an error.
		JSONArray entries = feed.optJSONArray("entry");
		for (int i = 0; entries != null && i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			String id = entry.getJSONObject("id").getString("$t");
			// Keeps only what follows the last slash of the entry id; an id without a slash is
			// kept whole.
			id = id.substring(id.lastIndexOf('/') + 1);
			String title = entry.getJSONObject("title").getString("$t");
			String link = entry.getJSONArray("link").getJSONObject(0).getString("href");
			JSONArray thumbnails = entry.getJSONObject("media$group").optJSONArray("media$thumbnail");
			// A missing or empty thumbnail list gives a null thumbnail, while a missing id, title
			// or link throws JSONException and fails the whole read.
			String thumbnail = thumbnails != null && thumbnails.length() > 0 ? thumbnails.getJSONObject(0).getString("url") : null;
			videos.add(new YoutubeVideo(id, title, link, thumbnail));
		}
		return videos;
	}
}
