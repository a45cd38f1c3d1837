// Stand-in for the analytics library's Tracker: it keeps the fields set on it and every hit it is
// sent, and sends nothing anywhere.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final String mTrackingId;

	private final Map<String, String> mFields = new HashMap<String, String>();

	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public synchronized void set(String key, String value) {
		mFields.put(key, value);
	}

	/** Keeps the hit together with the fields set before it. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		if (params != null) {
			hit.putAll(params);
		}
		mHits.add(hit);
		Log.v("hit for " + mTrackingId + ": " + hit);
	}

	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(mHits);
	}
}
