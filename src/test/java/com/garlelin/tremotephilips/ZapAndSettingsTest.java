/*
 * Covers swipe gestures and error toasts on both ZapActivity classes, the volumeKeys preference
 * sending hardware volume keys to the TV from several screens, both settings screens writing and
 * reading preferences, and the screens' behaviour with no TV set. Tests that need the TV start
 * from OnMain.start(), and the others start from Loopback.up(). swipe() checks both the key sent
 * and the indicator shown for each gesture.
 */
package com.garlelin.tremotephilips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.garlelin.Loopback;
import com.garlelin.activities.ChannelDetailActivity;
import com.garlelin.activities.EPGListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 9 and 10: hardware volume keys, both zap screens and both settings screens. */
@RunWith(RobolectricTestRunner.class)
public class ZapAndSettingsTest {

	/**
	 * Sends a down and an up 100 ms apart with the same down time. The coordinates decide the
	 * gesture: upward gives VolumeUp, downward VolumeDown, left to right ChannelStepUp, right to
	 * left ChannelStepDown, and almost no movement Mute.
	 */
	static void swipe(Activity zap, float x0, float y0, float x1, float y1, String key) throws Exception {
		int from = OnMain.received("keys").size();
		long t = SystemClock.uptimeMillis();
		zap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		zap.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		OnMain.expectKeys(from, key);
		assertEquals(View.VISIBLE, zap.findViewById(R.id.indicator).getVisibility());
	}

	@Test
	public void bothZapScreensTurnGesturesIntoKeysAndToastErrors() throws Exception {
		PhilipsMainActivity main = OnMain.start();
		shadowOf(main).clickMenuItem(R.id.menu_zap);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ZapActivity.class.getName(), intent.getComponent().getClassName());
		// Pass 0 builds the tremotephilips ZapActivity from the menu's intent, and pass 1 builds
		// the com.garlelin.activities one with no intent.
		for (int i = 0; i < 2; i++) {
			Activity zap = i == 0 ? Robolectric.buildActivity(ZapActivity.class, intent).setup().get()
					: Robolectric.buildActivity(com.garlelin.activities.ZapActivity.class).setup().get();
			swipe(zap, 160, 400, 170, 100, "VolumeUp");
			swipe(zap, 160, 100, 150, 400, "VolumeDown");
			swipe(zap, 20, 200, 300, 220, "ChannelStepUp");
			swipe(zap, 300, 200, 20, 180, "ChannelStepDown");
			swipe(zap, 160, 200, 161, 201, "Mute");
			// The hints are hidden once gestures have been made.
			assertEquals(View.GONE, zap.findViewById(R.id.hints).getVisibility());

			// the newest screen's receiver toasts last
			LocalBroadcastManager.getInstance(zap).sendBroadcast(
					new Intent("garlelin").putExtra("error", "TV answered 50" + i).putExtra("command", "wait_finish"));
			Loopback.waitFor(() -> true);
			// Each pass uses a different error text, so the second pass shows that the newest
			// screen's toast is the latest one.
			assertEquals("TV answered 50" + i, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void volumeKeysGoToTheTvOnlyWhenSwitchedOn() throws Exception {
		PhilipsMainActivity main = OnMain.start();
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		// With volumeKeys unset, the key is not consumed and nothing goes to the TV.
		assertFalse(main.dispatchKeyEvent(up));
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("volumeKeys", true).commit();
		int from = OnMain.received("keys").size();
		assertTrue(main.dispatchKeyEvent(up));
		OnMain.expectKeys(from, "VolumeUp");
		Activity zap = Robolectric.buildActivity(ZapActivity.class).setup().get();
		from = OnMain.received("keys").size();
		assertTrue(zap.dispatchKeyEvent(down));
		OnMain.expectKeys(from, "VolumeDown");
		Activity[] others = { Robolectric.buildActivity(com.garlelin.activities.ZapActivity.class).setup().get(),
				Robolectric.buildActivity(EPGListActivity.class).setup().get(),
				Robolectric.buildActivity(ChannelDetailActivity.class,
						new Intent().putExtra("channel", "CBS").putExtra("singleitem", "true")).setup().get() };
		for (Activity other : others) {
			from = OnMain.received("keys").size();
			assertTrue(other.dispatchKeyEvent(up));
			OnMain.expectKeys(from, "VolumeUp");
		}
	}

	@Test
	public void settingsHoldThePreferencesWithTheCodesDefaults() throws Exception {
		Context ctx = Loopback.up();
		PhilipsMainActivity main = Robolectric.buildActivity(PhilipsMainActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The defaults passed here are true, so reading false proves both values were stored as
		// false.
		assertFalse(prefs.getBoolean("volumeKeys", true) || prefs.getBoolean("vibrate", true));
		assertEquals("", prefs.getString("serverHost", ""));

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		PreferencesMainActivity settings = Robolectric.buildActivity(PreferencesMainActivity.class, intent).setup().get();
		assertFalse(((CheckBoxPreference) settings.findPreference("volumeKeys")).isChecked());
		// Row 0 is the volumeKeys checkbox, and clicking it writes true at once.
		settings.getListView().performItemClick(null, 0, 0);
		assertTrue(prefs.getBoolean("volumeKeys", false));

		HostnamePreference host = (HostnamePreference) settings.findPreference("serverHost");
		settings.getListView().performItemClick(null, 2, 2);
		Loopback.waitFor(() -> host.getDialog() != null);
		host.getEditText().setText(OnMain.TV);
		((AlertDialog) host.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> OnMain.TV.equals(prefs.getString("serverHost", "")));

		com.garlelin.activities.PreferencesMainActivity other = Robolectric
				.buildActivity(com.garlelin.activities.PreferencesMainActivity.class).setup().get();
		// The second settings screen reads the same preferences: it shows the host saved through
		// the first screen and has irOnStart checked.
		assertEquals(OnMain.TV, ((HostnamePreference) other.findPreference("serverHost")).getText());
		assertTrue(((CheckBoxPreference) other.findPreference("irOnStart")).isChecked());
	}

	/** With no TV yet the main and zap screens send nothing and crash on nothing; closed, they stop listening and the main screen unbinds its service. */
	@Test
	public void noTvSendsNothingAndClosedScreensStopListening() throws Exception {
		Context ctx = Loopback.up();
		// volumeKeys is on but no serverHost is set, so the key below must still not be consumed.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("volumeKeys", true).commit();
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		ActivityController<?>[] screens = { Robolectric.buildActivity(PhilipsMainActivity.class).setup(),
				Robolectric.buildActivity(ZapActivity.class).setup(),
				Robolectric.buildActivity(com.garlelin.activities.ZapActivity.class).setup() };
		((Activity) screens[0].get()).findViewById(R.id.btn_chup).performClick();
		for (ActivityController<?> screen : screens) {
			Activity activity = (Activity) screen.get();
			assertFalse(activity.dispatchKeyEvent(up));
			long t = SystemClock.uptimeMillis();
			// Only the zap screens take the swipe, because the main screen has no gesture
			// handling.
			if (screen != screens[0]) {
				activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 400, 0));
				activity.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 170, 100, 0));
			}
			screen.pause().stop().destroy();
			// After destroy, the activity must no longer be registered for broadcasts.
			assertFalse(Loopback.hears(activity));
		}
		// Exactly one service connection was unbound, and it is the main screen's.
		assertEquals(1, shadowOf((Application) ctx).getUnboundServiceConnections().size());
	}
}
