/*
 * Tests the launcher's first run, its Wi-Fi dialog, its grid taps and long presses, the order of
 * channel switching, the menu bar's favourite stepping and pager toggle, and the toasts it shows
 * for "garlelin" broadcasts. Most tests start through OnMain.start(), which presets the TV host
 * and waits for a filled grid. The first-run tests instead call Loopback.up() and build the
 * activity themselves, so serverHost stays unset. Keys are checked by counting
 * OnMain.received("keys") before an action and passing that count to expectKeys.
 */
package com.garlelin.tremotephilips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.garlelin.Loopback;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.PhilipsInteractiveTV;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cybergarage.xml.Node;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3 and 11: the launcher, its grid, its menu bar and its status toasts. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void firstRunLoadsTheChannelsAndAsksForTheTv() throws Exception {
		Context ctx = Loopback.up();
		// The application starts its own load of the list; once it has settled, empty the map as a
		// launch that beats it would find it, so the grid's first-run load is the one that fills it.
		final boolean[] failed = { false };
		// The receiver notes whether any broadcast carried an error, so the wait below ends on
		// either a loaded map or a failed load.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				failed[0] |= i.hasExtra("error");
			}
		}, new IntentFilter("garlelin"));
		final ChannelMap map = ContentManager.getInstance().getChannelMap();
		Loopback.waitFor(() -> map.size() > 0 || failed[0]);
		map.clear();
		// The favourite list is cleared along with the map, so the favourites saved below can only
		// come from the grid's own load.
		map.getFavoriteChannelList().clear();

		final PhilipsMainActivity activity = Robolectric.buildActivity(PhilipsMainActivity.class).setup().get();
		assertEquals(ctx.getString(R.string.app_name_actionbar), activity.getActionBar().getTitle());
		assertEquals("for Philips TV", activity.getActionBar().getSubtitle());
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Loopback.waitFor(() -> OnMain.grid(activity).getCount() > 0);
		// Favourites are saved as names in order, each followed by a semicolon.
		assertEquals("CBS;NBC;ABC;", prefs.getString("Favorites", ""));
		assertNull(map.get("NPR"));
		// The first run also records the IR check and turns on irOnStart.
		assertTrue(prefs.getBoolean("irAvailabilityChecked", false) && prefs.getBoolean("irAvailable", false)
				&& prefs.getBoolean("irOnStart", false));

		// With no serverHost there is no current device, so the tap below can only produce the
		// error toast.
		assertNull(DeviceManager.getInstance().getCurrentDevice());
		// A cell tapped before the TV is chosen shows the error.
		OnMain.grid(activity).performItemClick(null, 0, 0);
		Loopback.waitFor(() -> true);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_default)));
		// The host dialog is the DialogFragment under the empty tag; its field starts with the
		// network prefix, and appending the last digit completes OnMain.TV, as the assertion after
		// Confirm shows.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
		EditText host = (EditText) dialog.findViewById(R.id.feedbackText);
		assertEquals("127.0.0.", host.getText().toString());
		host.append("2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> true);
		assertEquals(OnMain.TV, prefs.getString("serverHost", ""));
		assertTrue(DeviceManager.getInstance().getCurrentDevice() instanceof PhilipsInteractiveTV);
	}

	@Test
	public void firstRunListArrivingAfterTheScreenClosedIsSaved() throws Exception {
		Context ctx = Loopback.up();
		ChannelMap map = ContentManager.getInstance().getChannelMap();
		map.clear();
		map.getFavoriteChannelList().clear();
		// The latch holds background work back while the activity is built and fully destroyed;
		// counting it down then lets the channel list arrive after the screen has closed, and
		// backgroundDone waits for that load before the favourites are checked.
		CountDownLatch hold = Loopback.holdBackground();
		Robolectric.buildActivity(PhilipsMainActivity.class).setup().pause().stop().destroy();
		hold.countDown();
		Loopback.backgroundDone();
		assertEquals("CBS;NBC;ABC;", PreferenceManager.getDefaultSharedPreferences(ctx).getString("Favorites", ""));
	}

	@Test
	public void wifiOffShowsTheWifiDialogUntilRetryFindsIt() throws Exception {
		Context ctx = Loopback.up();
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is off before the activity is built, so it opens the "wifi" dialog; Wi-Fi is
		// turned back on before Retry, so Retry finds it and the dialog goes away.
		wifi.setWifiEnabled(false);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("serverHost", OnMain.TV).commit();
		PhilipsMainActivity activity = Robolectric.buildActivity(PhilipsMainActivity.class).setup().get();
		DialogFragment wifiDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("wifi");
		wifi.setWifiEnabled(true);
		((AlertDialog) wifiDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("wifi") == null);
	}

	@Test
	public void gridTapSendsTheDigitsThenConfirm() throws Exception {
		PhilipsMainActivity activity = OnMain.start();
		int from = OnMain.received("keys").size();
		ShadowToast.reset();
		View first = OnMain.grid(activity).getChildAt(0);
		first.findViewById(R.id.imageChannel).performClick();
		// The first cell's channel number goes out as its digit followed by Confirm, and no error
		// toast is shown.
		OnMain.expectKeys(from, "Digit2", "Confirm");
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.error_default)));

		// A long press on the grid itself, not on a cell, opens nothing.
		OnMain.grid(activity).performLongClick();
		Loopback.waitFor(() -> true);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Channel"));

		// A long press opens the channel's dialog and switches nothing.
		from = OnMain.received("keys").size();
		// A 1000 ms hold on the cell counts as a long press.
		MainDialogsTest.hold(first.findViewById(R.id.imageChannel), 1000);
		Loopback.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Channel") != null);
		// The sleep and backgroundDone give any switch that was wrongly started time to reach the
		// TV before the key counts are compared.
		Thread.sleep(500);
		Loopback.backgroundDone();
		assertEquals(from, OnMain.received("keys").size());
	}

	/** Two channels switched in quick succession reach the TV one whole switch after the other; the second, given no context, uses the TV's own. */
	@Test
	public void quickSwitchesDoNotInterleave() throws Exception {
		PhilipsMainActivity activity = OnMain.start();
		final int from = OnMain.received("keys").size();
		// Channel 23 should send Digit2, Digit3, Confirm and channel 45 should send Digit4,
		// Digit5, Confirm; the second call passes no context.
		ChannelDisplay first = new ChannelDisplay(new Node("Channel"));
		first.setChannelNumber("23");
		ChannelDisplay second = new ChannelDisplay(new Node("Channel"));
		second.setChannelNumber("45");
		assertTrue(DeviceManager.getInstance().getCurrentDevice().switchChannelTo(first, activity));
		assertTrue(DeviceManager.getInstance().getCurrentDevice().switchChannelTo(second, null));
		// Either switch may come first, but the six keys must form two whole groups of three, with
		// no interleaving.
		Loopback.waitFor(() -> OnMain.received("keys").size() >= from + 6);
		List<String> keys = OnMain.received("keys").subList(from, from + 6);
		List<String> one = Arrays.asList("Digit2", "Digit3", "Confirm"), other = Arrays.asList("Digit4", "Digit5", "Confirm");
		assertTrue(keys.toString(), keys.subList(0, 3).equals(one) && keys.subList(3, 6).equals(other)
				|| keys.subList(0, 3).equals(other) && keys.subList(3, 6).equals(one));
	}

	@Test
	public void menuBarStepsThroughTheFavouritesAndTogglesThePager() throws Exception {
		PhilipsMainActivity activity = OnMain.start();
		// Channels but no favourites: Ch+ says so.
		List<String> favourites = ContentManager.getInstance().getChannelMap().getFavoriteChannelList();
		// The favourites are copied, cleared for the no-favourites case, then restored for the
		// stepping checks.
		List<String> kept = new ArrayList<String>(favourites);
		favourites.clear();
		activity.findViewById(R.id.btn_chup).performClick();
		Loopback.waitFor(() -> true);
		assertTrue(ShadowToast.showedToast("No favorite channel available"));
		favourites.addAll(kept);

		// From the start, Ch+ sends Digit2, Ch+ again sends Digit4, and Ch- returns to Digit2, so
		// each press moves one favourite.
		int from = OnMain.received("keys").size();
		activity.findViewById(R.id.btn_chup).performClick();
		OnMain.expectKeys(from, "Digit2", "Confirm");
		from = OnMain.received("keys").size();
		activity.findViewById(R.id.btn_chup).performClick();
		OnMain.expectKeys(from, "Digit4", "Confirm");
		from = OnMain.received("keys").size();
		activity.findViewById(R.id.btn_chdn).performClick();
		OnMain.expectKeys(from, "Digit2", "Confirm");

		// Expanding the menu hides the grid and the TV menu bar and shows the pager; the first
		// Back undoes that, and the second Back finishes the activity.
		activity.findViewById(R.id.btn_menu_expand).performClick();
		Loopback.waitFor(() -> !activity.mChannelGrid.isVisible());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.menubar_tv).getVisibility());
		activity.onBackPressed();
		Loopback.waitFor(() -> true);
		assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
		assertTrue(activity.mChannelGrid.isVisible());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void statusBroadcastsShowTheirToasts() throws Exception {
		PhilipsMainActivity activity = OnMain.start();
		// Each row gives the extra's name, its value and the expected toast. ECONNREFUSED gives
		// one message when the text names the loopback host and another for other hosts, and text
		// that matches no case falls back to error_default.
		String[][] cases = {
				{ "message", "Channel list loaded", "Channel list loaded" },
				{ "error", "connect failed: EHOSTUNREACH", activity.getString(R.string.error_connection_hostunreach) },
				{ "error", "connect failed: ETIMEDOUT", activity.getString(R.string.error_connection_timedout) },
				{ "error", "127.0.0.1:1925 failed: ECONNREFUSED", activity.getString(R.string.error_connection_localhost) },
				{ "error", "127.0.0.2:1925 failed: ECONNREFUSED", activity.getString(R.string.error_connection_refused) },
				{ "error", "No device", activity.getString(R.string.error_default) } };
		for (String[] c : cases) {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("garlelin").putExtra(c[0], c[1]));
			Loopback.waitFor(() -> true);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
	}
}
