package com.garlelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.datasources.ContentItem;
import com.garlelin.devices.DeviceManager;
import com.garlelin.player.OpenYouTubePlayerActivity;

import org.cybergarage.upnp.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 22: DLNA browsing in ContentBrowseActivity (ACTION 0) against the stand-in media server and TV. */
@RunWith(RobolectricTestRunner.class)
public class ContentBrowseDlnaTest {

	/**
	 * The file's URL, which both the TV and the phone player must be given.
	 */
	static final String HOLIDAY = "http://127.0.0.1:8200/media/holiday.mp4";

	static void tap(ListView list, int position) {
		// getView with a null convertView builds a fresh row, so any position can be tapped even
		// if the list never laid that row out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Opens the row's "more" context menu and picks its entry (0 "Play on Mobile", 1 "Play on TV"). */
	static void menu(ListView list, int position, int entry) {
		View more = list.getAdapter().getView(position, null, list).findViewById(R.id.itemMenu);
		ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
		more.createContextMenu(menu);
		// performItemAction runs the picked entry's handler as a real pick would; the menu is
		// filled by the button's own createContextMenu.
		menu.performItemAction(menu.getItem(entry), 0);
	}

	static String title(ListView list, int position) {
		Object item = list.getAdapter().getItem(position);
		return item instanceof Device ? ((Device) item).getFriendlyName() : ((ContentItem) item).getTitle();
	}

	static void waitForTitle(final ListView list, final int position, final String title) throws Exception {
		// Waits for both the count and the title, since the list is refilled some time after a
		// tap.
		Loopback.waitFor(() -> list.getAdapter().getCount() > position && title.equals(title(list, position)));
	}

	/** The stand-in Samsung TV at 127.0.0.2 as the current device, as TV detection leaves it. */
	static void samsungTv(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TV_TYPE", "TV_SAMSUNG")
				.putString("urlBase", "http://127.0.0.2:7676").putString("serverHost", "127.0.0.2").commit();
		// Makes the preferences just written take effect.
		DeviceManager.getInstance().connectTV(context);
	}

	@Test
	public void browsesTheMediaServerAndPlaysOnTvAndMobile() throws Exception {
		samsungTv(Loopback.up());
		Intent intent = new Intent().putExtra("ACTION", 0);
		// A browser that was left and opened again: only the open one takes the listings.
		Robolectric.buildActivity(ContentBrowseActivity.class, intent).setup().pause().stop().destroy();
		// Lets the closed browser's background work finish before the second browser opens; the
		// count check below shows its results did not reach the new list.
		Loopback.backgroundDone();
		ContentBrowseActivity activity = Robolectric.buildActivity(ContentBrowseActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.devicelist);

		waitForTitle(list, 0, "Stand-in Media");
		// Exactly one server, so nothing from the closed browser was added.
		assertEquals(1, list.getAdapter().getCount());
		tap(list, 0);
		// The server's root lists Videos first and Pictures third.
		waitForTitle(list, 2, "Pictures");
		assertEquals("Videos", title(list, 0));

		tap(list, 0);
		waitForTitle(list, 1, "Holiday at the Sea");
		// Inside Videos: the Clips folder first, then the file.
		assertEquals("Clips", title(list, 0));

		// Back goes up one container at a time. At the server list the screen must still not be
		// finishing.
		activity.onBackPressed();
		waitForTitle(list, 0, "Videos");
		activity.onBackPressed();
		waitForTitle(list, 0, "Stand-in Media");
		assertFalse(activity.isFinishing());
		tap(list, 0);
		waitForTitle(list, 0, "Videos");
		tap(list, 0);
		waitForTitle(list, 1, "Holiday at the Sea");

		// Tapping a file plays it on the TV. The TV logs each AV URL it is given at /standin/av,
		// and the newest line must be this file.
		tap(list, 1);
		Loopback.waitFor(() -> Loopback.get("http://127.0.0.2:7676/standin/av").endsWith(HOLIDAY + "\n"));

		// Entry 0, Play on Mobile, starts the phone player with the file's URL as its data.
		menu(list, 1, 0);
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(OpenYouTubePlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(HOLIDAY, player.getDataString());
	}
}
