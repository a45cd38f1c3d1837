/*
 * Static helpers that lean on RefContext, which must be set before a toast or a broadcast without
 * a context: a local broadcast with the action garlelin and one string extra, toasts posted to the
 * main looper so any thread may call them, a cast-checked findViewById, and a blocking HTTP GET
 * whose background form, LoadJsonData, hands the body to onPostExecute.
 */
package com.garlelin.model;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small helpers shared by the screens: the "garlelin" status broadcast, toasts from any thread,
 * typed view look-up and a JSON download task.
 */
public class THelper {
	private static final String TAG = "THelper";

	/** The application context, set once by the application. */
	public static Context RefContext;

	/** Sends the local "garlelin" broadcast with one extra; a null context falls back to RefContext. */
	public static void sendBroadcast(String extraKey, String value, Context ctx) {
		Context context = ctx != null ? ctx : RefContext;
		Intent intent = new Intent("garlelin");
		intent.putExtra(extraKey, value);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void toastOnUiThread(final String text, final int duration) {
		// Posting to a Handler on the main looper lets worker threads show toasts, since a Toast
		// needs a looper thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(RefContext, text, duration).show();
			}
		});
	}

	public static void toastOnUiThread(int resId, int duration) {
		toastOnUiThread(RefContext.getString(resId), duration);
	}

	public static <T> T v(View root, int id, Class<T> cls) {
		// cls.cast throws ClassCastException when the view has another type, and lets a missing
		// view through as null.
		return cls.cast(root.findViewById(id));
	}

	/** The body of a GET; any answer but 200 is an IOException naming the status. */
	public static String download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Waits at most 10 s to connect and 20 s between reads, then throws
			// SocketTimeoutException, itself an IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			// Any other status, 404 or 500 alike, throws before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + " answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Disconnecting in finally frees the connection on every path, also when the status
			// check or a read throws.
			connection.disconnect();
		}
	}

	/** GETs urls[0] in the background and hands the body, or null on any failure, to onPostExecute. */
	public static class LoadJsonData extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			try {
				// Every exception is logged and turned into null, so an onPostExecute override
				// must treat null as failure.
				return download(urls[0]);
			} catch (Exception e) {
				Log.e(TAG, "loading " + urls[0] + " failed: " + e.getMessage());
				return null;
			}
		}
	}
}
