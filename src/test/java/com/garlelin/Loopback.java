package com.garlelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import standin.StandIns;

/** Test support: the stand-in hosts on loopback, Wi-Fi on, and waiting for background work. */
public final class Loopback {

	private Loopback() {
	}

	/** Starts the stand-in TV and web services and turns the (shadow) Wi-Fi on. */
	public static Context up() {
		StandIns.start();
		Context context = RuntimeEnvironment.getApplication();
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		return context;
	}

	/** Runs the main looper until the condition holds, letting background threads work; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** The body of a GET, e.g. a stand-in's records. */
	public static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while (in != null && (n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		return body.toString("UTF-8");
	}
}
