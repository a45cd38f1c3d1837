/*
 * Brings up the StandIns TV and web services and a Robolectric host with Wi-Fi and a bindable
 * GarlelinService, then gives tests ways to keep pace with background work: holding or draining
 * AsyncTask.SERIAL_EXECUTOR, idling the main looper until a condition holds, and reading or
 * resetting the support library's LocalBroadcastManager by reflection. It also keeps clock-bound
 * checks away from a show change and reads raw HTTP bodies.
 */
package com.garlelin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelin.service.GarlelinService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandIns;

/** Test support: the stand-in hosts on loopback, Wi-Fi on, and waiting for background work. */
public final class Loopback {

	private Loopback() {
	}

	/**
	 * Starts the stand-in TV and web services and sets the host's state: Wi-Fi on with the address
	 * 127.0.0.5, and GarlelinService bindable as the system would bind it; then lets the
	 * application's start-up work finish.
	 */
	public static Context up() throws Exception {
		// The services start first, so the application's start-up loads find them answering.
		StandIns.start();
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
		shadowOf(wifi).setConnectionInfo(info);
		// create() runs the service's onCreate, and the binder from onBind is what a later
		// bindService hands back for this component.
		GarlelinService service = Robolectric.buildService(GarlelinService.class).create().get();
		shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, GarlelinService.class),
				service.onBind(new Intent(context, GarlelinService.class)));
		// The application's own start-up loads (the channel list) answer before the test goes on.
		backgroundDone();
		return context;
	}

	/** The support library's broadcast manager, a static, starts afresh, without earlier tests' receivers. */
	public static void freshBroadcastManager() throws Exception {
		// Nulling the static mInstance makes the next getInstance build a new manager; the field
		// name is the support library's own, so a library change breaks this reflection.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The receivers that the support library's broadcast manager holds. */
	private static Map<?, ?> receiverMap(Context context) throws Exception {
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		return (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(context));
	}

	/** Whether the support library's broadcast manager still holds a receiver of this screen (one of its inner classes). */
	public static boolean hears(Object screen) throws Exception {
		// An inner class keeps its outer instance in a synthetic field whose name starts with
		// this$; comparing that field by identity ties a receiver to the screen.
		for (Object receiver : receiverMap(RuntimeEnvironment.getApplication()).keySet())
			for (Field outer : receiver.getClass().getDeclaredFields())
				if (outer.getName().startsWith("this$") && outer.trySetAccessible() && outer.get(receiver) == screen)
					return true;
		return false;
	}

	/** How many receivers the support library's broadcast manager holds. */
	public static int receivers(Context context) throws Exception {
		return receiverMap(context).size();
	}

	/** Holds the AsyncTasks queued after this call until the latch is counted down. */
	public static CountDownLatch holdBackground() {
		final CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time, so this blocking task stalls every task queued
		// behind it; an interrupt ends the wait and releases them too.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		return hold;
	}

	/**
	 * Runs the main looper until the condition holds, letting background threads work; fails after
	 * 20 s, time for a whole SSDP search (two searches of 3 s each) behind other work.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which ends the loop.
				fail("timed out waiting");
			}
			// The short sleep gives background threads time between idles.
			Thread.sleep(50);
		}
	}

	/** Waits until the AsyncTasks queued so far have run, and their results reached the main looper. */
	public static void backgroundDone() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		// A marker on the serial executor runs only after every earlier task; once it has run, the
		// extra idle runs the results those tasks posted after the previous idle.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
		waitFor(() -> true);
	}

	/**
	 * The stand-in's shows start and end on the 5-minute marks, and the program counts a show in its
	 * last minute as over; a test that reads what is on now starts at least 90 s before a change.
	 */
	public static void clearOfShowChange() throws InterruptedException {
		// Milliseconds to the next 5-minute mark: 250000 ms past a mark leaves 50000, under 90000,
		// so the sleep of 55000 ends 5 s after the change.
		long toMark = 300000 - System.currentTimeMillis() % 300000;
		if (toMark < 90000) {
			Thread.sleep(toMark + 5000);
		}
	}

	/** The body of a GET, e.g. a stand-in's records. */
	public static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A status of 400 or more reads the error stream, so an error answer's body comes back
		// too; a null stream gives an empty string.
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
