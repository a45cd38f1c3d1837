// Stand-in for the analytics library's Log: writes to the Android log.
package com.google.analytics.tracking.android;

public class Log {

	private static final String TAG = "GAV3";

	public static void v(String msg) {
		android.util.Log.v(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}
}
