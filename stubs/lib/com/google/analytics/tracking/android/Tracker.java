// Stand-in for the analytics library's Tracker: it keeps the fields set on it, logs every hit it is
// sent, and sends nothing anywhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String mTrackingId;

	private final Map<String, String> mFields = new HashMap<String, String>();

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public synchronized void set(String key, String value) {
		mFields.put(key, value);
	}

	/** Logs the hit together with the fields set before it. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		if (params != null) {
			hit.putAll(params);
		}
		// Only logged here; the library queues the hit for dispatch.
		Log.v("hit for " + mTrackingId + ": " + hit);
	}
}
