// Stand-in for the analytics library's EasyTracker: it sends an app view for each started activity.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static EasyTracker sInstance;

	/**
	 * The context is ignored here; the library reads its settings through it.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		GoogleAnalytics.getInstance(activity).getDefaultTracker().send(
				MapBuilder.createAppView().set(Fields.SCREEN_NAME, activity.getClass().getName()).build());
	}

	/**
	 * Empty here, while the library's EasyTracker tracks the activity's stop.
	 */
	public void activityStop(Activity activity) {
	}
}
