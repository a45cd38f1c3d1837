/*
 * Checks the favourites editor. Order and membership are read back from the "Favorites"
 * preference, a list of names each ended by a semicolon, so each test asserts on what was saved
 * and not only on views. The @Before method loads the German default list into the shared
 * ChannelMap, and every test then builds its screens on that map. drag emulates a finger on a
 * row's handle with real touch events. When a test moves between screens, it takes the Intent a
 * menu item asked for and replays it into the next controller, pausing and stopping the first
 * screen as Android would.
 */
package com.garlelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.dialogs.ChannelEditDialog;
import com.garlelin.dialogs.CountryChannelDialog;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.tremotephilips.PhilipsMainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ChannelListEditTest {

	private ChannelMap map;

	/** The German list from the stand-in server; its favourites are Das Erste HD, ZDF HD, RTL Television, SAT.1. */
	@Before
	public void germanChannels() throws Exception {
		Loopback.up();
		map = ContentManager.getInstance().getChannelMap();
		map.loadDefaultChannelList("DE", false);
		// The list arrives later, hence the wait on a name it is known to hold.
		Loopback.waitFor(() -> map.get("Das Erste HD") != null);
	}

	private static String favorites() {
		// Returns "" when nothing has been saved yet.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("Favorites", "");
	}

	private static void touch(Activity a, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Dispatched to the whole activity, so the window routes it to the view under the point,
		// as with a real touch.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		// The list's animations repost themselves until their time is up, so time moves first.
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		ShadowLooper.idleMainLooper();
	}

	/** Drags row "from" by its handle onto row "to", as a finger does. */
	static void drag(Activity a, int from, int to) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
		int[] loc = new int[2];
		handle.getLocationOnScreen(loc);
		// The centre of the handle in screen coordinates, which is what the activity's
		// dispatchTouchEvent takes.
		float x = loc[0] + handle.getWidth() / 2f, y = loc[1] + handle.getHeight() / 2f;
		// 10% more than the row distance, so the drop lands past the middle of the target row.
		// From 0 to 2 with 100-pixel rows that is 220 pixels down; a negative value drags upwards.
		float dy = (to - from) * list.getChildAt(0).getHeight() * 1.1f;
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		// Ten equal steps, each given 500 ms by touch(), so the list sees a steady drag rather
		// than a jump.
		for (int i = 1; i <= 10; i++)
			touch(a, MotionEvent.ACTION_MOVE, x, y + dy * i / 10);
		touch(a, MotionEvent.ACTION_UP, x, y + dy);
	}

	/** Job 15: main menu → edit screen, drag a row, back: the order is saved and the grid shows it. */
	@Test
	public void dragReorderIsSavedAndShownOnMainScreen() throws Exception {
		ActivityController<PhilipsMainActivity> main = Robolectric.buildActivity(PhilipsMainActivity.class).setup();
		// The Intent the main screen asks for is reused, so the editor gets whatever the main
		// screen put in it.
		shadowOf(main.get()).clickMenuItem(R.id.menu_edit_channellist);
		Intent edit = shadowOf(main.get()).getNextStartedActivity();
		// Paused and stopped as when the editor covers it, so restart() below takes it through its
		// return path.
		main.pause().stop();

		ActivityController<ChannelListEditActivity> c = Robolectric.buildActivity(ChannelListEditActivity.class, edit).setup();
		// Das Erste HD moves from the first row to the third.
		drag(c.get(), 0, 2);
		c.pause().stop().destroy();
		// Once destroyed, the editor must no longer be listening for local broadcasts.
		assertFalse(Loopback.hears(c.get()));
		// Every name ends with a semicolon, the last one included.
		assertEquals("ZDF HD;RTL Television;Das Erste HD;SAT.1;", favorites());

		// The idle lets the main screen finish what it posted on return. Its grid then shows the
		// new order, with Das Erste HD at index 2.
		main.restart().resume();
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) main.get().findViewById(R.id.gv_channellist);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("Das Erste HD", ((ChannelDisplay) grid.getAdapter().getItem(2)).getChannelName());
	}

	/** Up saves the dragged order at once, before the screen is paused. */
	@Test
	public void upSavesTheOrder() throws Exception {
		ChannelListEditActivity a = Robolectric.buildActivity(ChannelListEditActivity.class).setup().get();
		// SAT.1, the fourth row, is dragged to the top.
		drag(a, 3, 0);
		// android.R.id.home is the action bar's Up item.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals("SAT.1;Das Erste HD;ZDF HD;RTL Television;", favorites());
	}

	/** A tapped name opens its channel in the edit dialog; add, all and load open their screens. */
	@Test
	public void tapAndMenuOpenTheirScreens() throws Exception {
		ChannelListEditActivity a = Robolectric.buildActivity(ChannelListEditActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// The click goes to the name view of row 1, ZDF HD.
		list.getChildAt(1).findViewById(R.id.text).performClick();
		ShadowLooper.idleMainLooper();
		// Dialogs appear after the looper runs. Edit and add share the tag "Channel", so each is
		// dismissed before the next is opened; otherwise findFragmentByTag could return the old
		// one.
		ChannelEditDialog edit = (ChannelEditDialog) a.getSupportFragmentManager().findFragmentByTag("Channel");
		assertEquals("ZDF HD", ((TextView) edit.getDialog().findViewById(R.id.channelname)).getText().toString());
		edit.dismiss();

		shadowOf(a).clickMenuItem(R.id.menu_add);
		ShadowLooper.idleMainLooper();
		ChannelEditDialog add = (ChannelEditDialog) a.getSupportFragmentManager().findFragmentByTag("Channel");
		// bModeAdd is read straight from the dialog: true marks the add form.
		assertTrue(add.bModeAdd);
		add.dismiss();

		shadowOf(a).clickMenuItem(R.id.menu_load);
		ShadowLooper.idleMainLooper();
		assertNotNull((CountryChannelDialog) a.getSupportFragmentManager().findFragmentByTag("Channels"));

		shadowOf(a).clickMenuItem(R.id.menu_all);
		// menu_all starts a screen rather than showing a dialog.
		assertEquals(ChannelListSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 17: all channels, sorted; a box ticks a channel into the favourites, another clears one. */
	@Test
	public void boxesToggleFavourites() throws Exception {
		ActivityController<ChannelListEditActivity> edit = Robolectric.buildActivity(ChannelListEditActivity.class).setup();
		shadowOf(edit.get()).clickMenuItem(R.id.menu_all);
		Intent intent = shadowOf(edit.get()).getNextStartedActivity();
		// The editor steps aside while the select screen runs. Restart, resume and pause
		// afterwards make it save again, and what it saves must keep the select screen's changes.
		edit.pause().stop();

		ActivityController<ChannelListSelectActivity> select = Robolectric.buildActivity(ChannelListSelectActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		ListView list = select.get().getListView();
		// Sorted by name, with all nine channels of the German list, favourites or not. "Das
		// Erste" comes first.
		assertEquals("Das Erste", ((ChannelDisplay) list.getItemAtPosition(0)).getChannelName());
		assertEquals(9, list.getCount());
		// Only laid-out rows are visited. VOX is not a favourite and gets added; ZDF HD is one and
		// gets removed.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String name = ((TextView) row.findViewById(R.id.channelname)).getText().toString();
			if (name.equals("VOX") || name.equals("ZDF HD"))
				((CheckBox) row.findViewById(R.id.check)).performClick();
		}
		select.pause().stop().destroy();

		edit.restart().resume().pause();
		// VOX is added at the end, ZDF HD is gone, and the others keep their order.
		assertEquals("Das Erste HD;RTL Television;SAT.1;VOX;", favorites());
	}
}
