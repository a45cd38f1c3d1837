/*
 * Exercises EPGListActivity, the guide of favourite channels and their shows, against the German
 * list and a TV at 127.0.0.2. channelsAndTv prepares state that ChannelDetailTest relies on too: a
 * fresh broadcast manager, the hosts, the TV type in preferences, a connected device and a filled
 * ChannelMap. start() then builds the guide and waits until its loads have run, the map has an
 * update time and the list has rows, so each test begins with a filled list. The tests cover
 * clicks, swipes, time slots, updates, the menu and notifications, and cases where data or the TV
 * is missing or the guide has already closed.
 */
package com.garlelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelin.Loopback;
import com.garlelin.adapters.ChannelArrayAdapter;
import com.garlelin.adapters.RCPagerAdapter;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.dialogs.TVHostDialog;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.cybergarage.xml.Node;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 19: the programme guide (German channel list, stand-in web and TV). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class EpgListTest {

	/**
	 * Set by start().
	 */
	private ChannelMap map;
	private ListView list;
	private ActivityController<EPGListActivity> controller;

	/**
	 * Stand-ins, a TV of this type and the channel list (asked again if the stand-ins came up after
	 * the application asked); the support library's broadcast manager, a static, starts afresh.
	 */
	public static ChannelMap channelsAndTv(String tvType) throws Exception {
		Loopback.freshBroadcastManager();
		Context context = Loopback.up();
		Loopback.clearOfShowChange();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverHost", "127.0.0.2")
				.putString("TV_TYPE", tvType).putString("urlBase", "http://127.0.0.2:7676").commit();
		DeviceManager.getInstance().connectTV(context);
		ChannelMap channels = ContentManager.getInstance().getChannelMap();
		// The country comes from the configuration's locale, DE under this class's de-rDE
		// qualifiers.
		if (channels.size() == 0)
			channels.loadDefaultChannelList(context.getResources().getConfiguration().locale.getCountry(), true);
		Loopback.waitFor(() -> channels.size() > 0);
		return channels;
	}

	private EPGListActivity start(String tvType) throws Exception {
		map = channelsAndTv(tvType);
		controller = Robolectric.buildActivity(EPGListActivity.class).setup();
		EPGListActivity activity = controller.get();
		list = (ListView) activity.findViewById(android.R.id.list);
		// The guide's loads have answered once a task queued after them has run.
		boolean[] loaded = { false };
		// SERIAL_EXECUTOR runs one task at a time in order, so the flag is set only after every
		// AsyncTask queued before it has finished. A one-element array is used because a lambda
		// can only capture effectively final locals.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded[0] = true);
		Loopback.waitFor(() -> loaded[0] && map.getLastUpdate() > 0 && list.getChildCount() > 0);
		return activity;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsFavouritesWithTheirShowsAndOpensAChannel() throws Exception {
		EPGListActivity activity = start("TV_PHILIPS");
		// One row per favourite.
		assertEquals(map.getFavoriteChannelList().size(), list.getAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals("ZDF HD", text(row, R.id.channelHeader));
		String title = text(row, R.id.channelCurrentTitle);
		// Which of ZDF HD's three shows is on depends on the clock, so any non-empty part of the
		// three joined titles passes.
		assertTrue(title, !title.isEmpty() && "heute journal Der Alte Terra X".contains(title));

		list.performItemClick(row, 1, 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChannelDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen is told the channel by name, in the "channel" extra.
		assertEquals("ZDF HD", detail.getStringExtra("channel"));
	}

	@Test
	public void timeSlotReloadsTheShowsOfThatTime() throws Exception {
		EPGListActivity activity = start("TV_PHILIPS");
		// ZDF HD: 30, 60, 45 minutes from midnight on, so 16:00 is in 15:45 "heute journal", 22:00 in 21:45 "Terra X".
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// late is true from 15:00 to 16:59. Then slot 2 (22:00) is chosen, so the expected show
		// differs from the one on air; otherwise slot 3 (16:00) is chosen. At 18:00, for example,
		// late is false, the title becomes 16:00 and row 1 must show 15:45 heute journal.
		boolean late = hour >= 15 && hour < 17;
		activity.onNavigationItemSelected(late ? 2 : 3, 0);
		assertEquals(late ? "22:00" : "16:00", activity.getTitle());
		View row = list.getChildAt(1);
		// The row is redrawn once the slot's shows have loaded, hence the wait on the show time.
		Loopback.waitFor(() -> text(row, R.id.showtime).equals(late ? "21:45" : "15:45"));
		assertEquals(late ? "Terra X" : "heute journal", text(row, R.id.channelCurrentTitle));
	}

	/** A favourite with no shows (e.g. one the user added) shows none of the reused row's shows. */
	@Test
	public void channelWithoutShowsKeepsNoOtherShow() throws Exception {
		start("TV_PHILIPS");
		// A bare Channel node with just a name gives a ChannelDisplay with no shows.
		Node node = new Node("Channel");
		node.setNode("Name", "Mein Kanal");
		ChannelArrayAdapter adapter = (ChannelArrayAdapter) list.getAdapter();
		adapter.add(new ChannelDisplay(node));
		// Row 1, which holds ZDF HD's shows, is passed as convertView, so the adapter must clear
		// every field it reuses.
		View row = adapter.getView(adapter.getCount() - 1, list.getChildAt(1), list);
		assertEquals("Mein Kanal", text(row, R.id.channelHeader));
		assertEquals("", text(row, R.id.channelCurrentTitle));
		assertEquals("", text(row, R.id.showtime));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void logoTapSwitchesTheTv() throws Exception {
		start("TV_PHILIPS");
		int before = ChannelDetailTest.records("keys");
		list.getChildAt(1).findViewById(R.id.imageChannel).performClick();
		// A tap on the logo switches the TV to ZDF HD: digit 2, then Confirm.
		ChannelDetailTest.tvReceived("keys", before, "Digit2", "Confirm");
	}

	@Test
	public void swipeShowsTheNextShowAndTapOpensOnlyThatChannel() throws Exception {
		EPGListActivity activity = start("TV_PHILIPS");
		View row = list.getChildAt(1);
		String next = map.get("ZDF HD").getBroadcastItem(1).getTitle();
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + 10;
		// A right-to-left swipe of 280 pixels over 100 ms, ten pixels below the top of row 1.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, y, 0));
		// One second of looper time lets the swipe's animation finish before the title is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(next, text(row, R.id.channelCurrentTitle));

		list.performItemClick(row, 1, 1);
		// After the swipe, the click asks for the detail screen of that channel alone, flagged by
		// singleitem "true".
		assertEquals("true", shadowOf(activity).getNextStartedActivity().getStringExtra("singleitem"));
	}

	@Test
	public void updateAfterAPauseRedrawsTheRows() throws Exception {
		start("TV_PHILIPS");
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ChannelDisplay zdf = map.get("ZDF HD");
		zdf.setPosBroadcastItem(1);
		// The update goes out after the pause, and row 1 must still be redrawn with ZDF HD's
		// second show.
		LocalBroadcastManager.getInstance(list.getContext()).sendBroadcast(new Intent("garlelin").putExtra("command", "update"));
		Loopback.waitFor(() -> text(list.getChildAt(1), R.id.channelCurrentTitle).equals(zdf.getBroadcastItem(1).getTitle()));
		// Puts the shared channel back on its first show.
		zdf.setPosBroadcastItem(0);
	}

	@Test
	public void channelListArrivingAfterTheGuideClosedIsSaved() throws Exception {
		Context context = Loopback.up();
		ChannelMap channels = ContentManager.getInstance().getChannelMap();
		// Empties the shared map and favourites, so the guide has to load the list itself.
		channels.clear();
		channels.getFavoriteChannelList().clear();
		// Background work is held back until the guide has been destroyed, so the list arrives
		// after the guide has closed.
		CountDownLatch hold = Loopback.holdBackground();
		Robolectric.buildActivity(EPGListActivity.class).setup().pause().stop().destroy();
		hold.countDown();
		// Once that work is done, the list must be in the map and the favourites in preferences,
		// starting with Das Erste HD.
		Loopback.backgroundDone();
		assertTrue(channels.size() > 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("Favorites", "").startsWith("Das Erste HD;"));
	}

	@Test
	public void menuReachesTheTvAndTheScreens() throws Exception {
		EPGListActivity activity = start("TV_PHILIPS");
		int before = ChannelDetailTest.records("keys");
		shadowOf(activity).clickMenuItem(R.id.menu_mute);
		ChannelDetailTest.tvReceived("keys", before, "Mute");
		shadowOf(activity).clickMenuItem(R.id.menu_tv_off);
		// before is not moved, so Mute and then Standby must both follow it.
		ChannelDetailTest.tvReceived("keys", before, "Mute", "Standby");

		// Each item is clicked and its started Intent taken at once, so the screens are checked
		// one by one.
		int[] items = { R.id.menu_settings, R.id.menu_zap, R.id.menu_edit_channellist };
		Class<?>[] screens = { PreferencesMainActivity.class, ZapActivity.class, ChannelListEditActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(activity).clickMenuItem(R.id.menu_detecttv);
		shadowOf(Looper.getMainLooper()).idle();
		// The TV detection dialog is added under an empty tag.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("") instanceof TVHostDialog);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		shadowOf(activity).clickMenuItem(R.id.menu_remote);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertTrue(pager.getAdapter() instanceof RCPagerAdapter);
		// Back hides the remote and brings back the TV menu bar.
		activity.onBackPressed();
		assertEquals(View.GONE, pager.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menubar_tv).getVisibility());
	}

	@Test
	public void updateShowsWhatIsOnTheTvAndTheTvShowsTheVideo() throws Exception {
		EPGListActivity activity = start("TV_SAMSUNG");
		// The channel the Samsung TV reports as its current one.
		String onTv = DeviceManager.getInstance().getCurrentDevice().getCurrentChannelName();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 0 carries the channel name as its text and, as its title, what map.find
		// gives for that name.
		Notification shown = shadowOf(nm).getNotification(0);
		assertEquals(onTv, shadowOf(shown).getContentText());
		assertEquals(map.find(onTv).getTitle(), shadowOf(shown).getContentTitle());

		int before = ChannelDetailTest.records("browser");
		shadowOf(activity).clickMenuItem(R.id.menu_startvideo);
		// The video item makes the TV's browser open this embed URL, read back from the TV's
		// browser log.
		ChannelDetailTest.tvReceived("browser", before, "https://www.youtube.com/embed/grvJxoOjuXA?autoplay=1&fs=1");
	}

	/** An empty map takes the stored channels; with no TV, or a TV on no known channel and no favourites, nothing crashes; a closed guide stops listening. */
	@Test
	public void emptyMapLoadsTheStoredListAndNoTvOrNoFavouriteCrashesNothing() throws Exception {
		Loopback.freshBroadcastManager();
		Context ctx = Loopback.up();
		map = ContentManager.getInstance().getChannelMap();
		// Saves the map to preferences and then empties it, so only the stored copy can refill it.
		map.save(PreferenceManager.getDefaultSharedPreferences(ctx));
		int stored = map.size();
		map.clear();
		map.getFavoriteChannelList().clear();
		// create() alone is enough: by then the map must hold the stored channels again.
		ActivityController<EPGListActivity> c = Robolectric.buildActivity(EPGListActivity.class).create();
		EPGListActivity activity = c.get();
		assertTrue(stored > 0 && stored == map.size());

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("volumeKeys", true).commit();
		// With volumeKeys on and no TV, the volume key is not consumed.
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		for (int item : new int[] { R.id.menu_mute, R.id.menu_tv_off, R.id.menu_startvideo })
			shadowOf(activity).clickMenuItem(item);
		// Now a Philips TV but no favourites, so channel down has nothing to step to.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("serverHost", "127.0.0.2").putString("TV_TYPE", "TV_PHILIPS").commit();
		DeviceManager.getInstance().connectTV(ctx);
		map.getFavoriteChannelList().clear();
		activity.onClick(activity.findViewById(R.id.btn_chdn));

		c.destroy();
		// Once destroyed, the guide must no longer be listening for local broadcasts.
		assertFalse(Loopback.hears(activity));
	}
}
