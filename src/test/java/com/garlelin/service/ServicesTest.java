package com.garlelin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelin.Loopback;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.tremotephilips.TRemoteApplication;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Log of the posts received, one per line.
	 */
	private static final String POSTS = "http://127.0.0.1/standin/posts";
	/**
	 * Base of the TV's logs; the tests append text or keys.
	 */
	private static final String TV = "http://127.0.0.2:1925/standin/";

	private static List<String> since(String url, int before) throws Exception {
		String text = Loopback.get(url);
		// An empty body gives an empty list, not a single empty line.
		List<String> all = text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split("\n"));
		// Min keeps the start in range: with before 5 and a three-line log the result is empty
		// rather than an exception.
		return all.subList(Math.min(before, all.size()), all.size());
	}

	/**
	 * Compares the second space-separated word of each line with the path, then searches the
	 * URL-decoded line for the content; a line without a space would throw here.
	 */
	private static boolean posted(List<String> posts, String path, String content) throws Exception {
		for (String p : posts)
			if (p.split(" ")[1].equals(path) && URLDecoder.decode(p, "UTF-8").contains(content))
				return true;
		return false;
	}

	/** The stored TV as the main screen leaves it: a Philips TV at the stand-in's address. */
	private static Context philips() throws Exception {
		Context ctx = Loopback.up();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("keyCodeSenderFactory", DeviceManager.PREFS_SENDER_FACTORY_PHILIPS)
				.putString("TV_TYPE", "TV_PHILIPS").putString("serverHost", "127.0.0.2").commit();
		return ctx;
	}

	/** The services reconnect only a configured TV; the settings' placeholder host is none. */
	@Test
	public void placeholderHostIsNotConfigured() throws Exception {
		Context ctx = philips();
		assertTrue(DeviceManager.getInstance().isDeviceConfigured());
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("serverHost", DeviceManager.PREFS_SERVER_HOST_DEFAULT).commit();
		assertFalse(DeviceManager.getInstance().isDeviceConfigured());
	}

	/** The alarm of onStartServices starts ACTION 150; for the Samsung TV the device, channel list and EPG go up. */
	@Test
	public void alarmUploadsFromSamsungTv() throws Exception {
		Context ctx = Loopback.up();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("TV_TYPE", "TV_SAMSUNG")
				.putString("serverHost", "127.0.0.2").putString("urlBase", "http://127.0.0.2:7676").commit();
		// Posts already logged; only later ones are searched.
		final int before = since(POSTS, 0).size();

		((TRemoteApplication) ctx).onStartServices();
		// onStartServices schedules an alarm; its PendingIntent's saved intent is the one the
		// service is started with below.
		Intent alarm = shadowOf(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(150, alarm.getIntExtra("ACTION", 0));
		// Flags 0 and start id 1, with the alarm's intent as the command.
		Robolectric.buildService(DeviceControlService.class, alarm).create().startCommand(0, 1);

		// All three uploads have to appear, in any order, among the posts made after the count.
		Loopback.waitFor(() -> posted(since(POSTS, before), "/post/device/interfaces", "MobileDevice")
				&& posted(since(POSTS, before), "/post/broadcasts", "<ChannelList")
				&& posted(since(POSTS, before), "/post/broadcasts", "<ProgramInformation"));
	}

	/** ACTION 180 of both services sends the TEXT extra to the TV. */
	@Test
	public void textActionsReachTheTv() throws Exception {
		Context ctx = philips();
		DeviceManager.getInstance().connectTV(ctx);
		final int before = since(TV + "text", 0).size();
		// A nanosecond nonce makes both texts unique, so entries from earlier runs cannot satisfy
		// the wait.
		String nonce = Long.toString(System.nanoTime());

		Robolectric.buildService(DeviceControlService.class, new Intent(ctx, DeviceControlService.class)
				.putExtra("ACTION", 180).putExtra("TEXT", "control " + nonce)).create().startCommand(0, 1);
		Robolectric.buildService(GarlelinService.class, new Intent(ctx, GarlelinService.class)
				.putExtra("ACTION", 180).putExtra("TEXT", "service " + nonce)).create().startCommand(0, 1);

		// containsAll accepts the two texts in either order.
		Loopback.waitFor(() -> since(TV + "text", before).containsAll(Arrays.asList("control " + nonce, "service " + nonce)));
	}

	/** ACTION 170 posts the TEXT extra as the device interfaces. */
	@Test
	public void uploadActionPostsInterfaces() throws Exception {
		Context ctx = Loopback.up();
		int before = since(POSTS, 0).size();
		// Unique text, so only this run's post matches.
		String nonce = "interfaces " + System.nanoTime();
		Robolectric.buildService(GarlelinService.class, new Intent(ctx, GarlelinService.class)
				.putExtra("ACTION", 170).putExtra("TEXT", nonce)).create().startCommand(0, 1);
		Loopback.waitFor(() -> posted(since(POSTS, before), "/post/device/interfaces", nonce));
	}

	/** ACTION 100 sends the ID extra as a key to the TV. */
	@Test
	public void codeActionSendsTheKey() throws Exception {
		Context ctx = philips();
		DeviceManager.getInstance().connectTV(ctx);
		final int before = since(TV + "keys", 0).size();
		Robolectric.buildService(GarlelinService.class, new Intent(ctx, GarlelinService.class)
				.putExtra("ACTION", 100).putExtra("ID", 7)).create().startCommand(0, 1);
		Loopback.waitFor(() -> since(TV + "keys", before).contains("VolumeUp"));
	}

	/** ACTION 190 starts at the first favourite, "CHUP" goes to the next; each sends its digits and Confirm. */
	@Test
	public void channelSwitchActionsSendTheNumbers() throws Exception {
		Context ctx = philips();
		DeviceManager.getInstance().connectTV(ctx);
		ChannelMap map = ContentManager.getInstance().getChannelMap();
		// Two favourites are needed because the loop switches twice.
		map.loadDefaultChannelList("DE", true);
		Loopback.waitFor(() -> map.getFavoriteChannelList().size() > 1);
		// One service instance serves both passes, so the second start continues from the first.
		ServiceController<GarlelinService> service = Robolectric.buildService(GarlelinService.class,
				new Intent(ctx, GarlelinService.class).putExtra("ACTION", 190)).create();

		for (int i = 0; i < 2; i++) {
			final int before = since(TV + "keys", 0).size();
			final List<String> keys = new ArrayList<String>();
			// Keys are built from the channel number: a number "12" gives Digit1, Digit2 and then
			// Confirm.
			for (char digit : map.get(map.getFavoriteChannelList().get(i)).getChannelNumber().toCharArray())
				keys.add("Digit" + digit);
			keys.add("Confirm");
			service.startCommand(0, i + 1);
			// indexOfSubList requires the keys in this order with nothing between them.
			Loopback.waitFor(() -> Collections.indexOfSubList(since(TV + "keys", before), keys) >= 0);
			// The next start runs with CHUP as its intent, so the second pass expects the second
			// favourite.
			service.withIntent(new Intent("CHUP"));
		}
	}

	/** ACTION 190 with no current station and no favourites reports that no channel was found. */
	@Test
	public void channelSwitchWithoutFavouritesReportsAnError() throws Exception {
		// Fresh before the receiver is registered, so only this test's receiver is counted.
		Loopback.freshBroadcastManager();
		Context ctx = philips();
		DeviceManager.getInstance().connectTV(ctx);
		// Emptying the shared map's favourites leaves the action no channel to start from.
		ContentManager.getInstance().getChannelMap().getFavoriteChannelList().clear();
		final List<String> errors = new ArrayList<String>();
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (intent.hasExtra("error"))
					errors.add(intent.getStringExtra("error"));
			}
		}, new IntentFilter("garlelin"));
		Robolectric.buildService(GarlelinService.class, new Intent(ctx, GarlelinService.class)
				.putExtra("ACTION", 190)).create().startCommand(0, 1);
		Loopback.waitFor(() -> errors.contains("Channelinfo not found or incomplete"));
	}
}
