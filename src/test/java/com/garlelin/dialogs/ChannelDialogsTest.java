/*
 * Drives the dialogs of ChannelListEditActivity over the German default channel list: editing a
 * channel, recreating the edit dialog, searching for logos, and loading a country's channels with
 * and without deleting the map. editScreen loads the list and opens the screen before each test.
 * row reads a cursor column, shown runs the looper and finds a dialog fragment by tag, and editRow
 * opens the "Channel" dialog for a row. What was saved is read back from the default preferences,
 * through a fresh ChannelMap or the "Favorites" string.
 */
package com.garlelin.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.garlelin.Loopback;
import com.garlelin.activities.ChannelListEditActivity;
import com.garlelin.common.R;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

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
public class ChannelDialogsTest {

	private static final String LOGOS = "http://cdn.epg-service.example/logos/big/";

	private ChannelMap map;
	private ActivityController<ChannelListEditActivity> edit;
	private ListView list;

	/** The edit screen over the German list (favourites Das Erste HD, ZDF HD, RTL Television, SAT.1). */
	@Before
	public void editScreen() throws Exception {
		Loopback.up();
		map = ContentManager.getInstance().getChannelMap();
		map.loadDefaultChannelList("DE", false);
		// The default list loads asynchronously, so the setup waits until a known channel is
		// present.
		Loopback.waitFor(() -> map.get("Das Erste HD") != null);
		edit = Robolectric.buildActivity(ChannelListEditActivity.class).setup();
		list = (ListView) edit.get().findViewById(android.R.id.list);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private String row(int position, int column) {
		// As the asserts show, column 1 is the channel name and column 2 the "Channel: n" text.
		return ((Cursor) list.getItemAtPosition(position)).getString(column);
	}

	private AlertDialog shown(String tag) {
		// Idling runs the pending fragment transaction, so the dialog exists before it is looked
		// up.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ((DialogFragment) edit.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private AlertDialog editRow(int position) {
		list.getChildAt(position).findViewById(R.id.text).performClick();
		return shown("Channel");
	}

	private static void set(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Job 16: a new name, number and logo are saved, and the open list shows them. */
	@Test
	public void editedChannelIsSavedAndListed() throws Exception {
		AlertDialog d = editRow(1);
		set(d, R.id.channelname, "ZDF");
		set(d, R.id.channelnumber, "22");
		set(d, R.id.channellogo, LOGOS + "zdf-hd.png");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the saved change reach the list's cursor before the row is read.
		ShadowLooper.idleMainLooper();

		assertEquals("ZDF", row(1, 1));
		assertEquals("Channel: 22", row(1, 2));
		// A fresh map loaded from preferences checks what was stored, not what is in memory. The
		// old name must be gone, and the favourite must be renamed in its place.
		ChannelMap saved = new ChannelMap();
		saved.load(prefs());
		assertEquals("22", saved.get("ZDF").getChannelNumber());
		assertEquals(LOGOS + "zdf-hd.png", saved.get("ZDF").getPicture());
		assertNull(saved.get("ZDF HD"));
		assertEquals("Das Erste HD;ZDF;RTL Television;SAT.1;", prefs().getString("Favorites", ""));
	}

	/** An edit dialog recreated with its screen still edits its channel. */
	@Test
	public void editDialogIsRecreatedWithItsChannel() throws Exception {
		editRow(1);
		// After the activity is rebuilt, the restored dialog must still show row 1's original
		// name.
		edit.recreate();
		assertEquals("ZDF HD", ((EditText) shown("Channel").findViewById(R.id.channelname)).getText().toString());
	}

	/** Search lists the logos found for the name field's text; a tap puts one in the logo field. */
	@Test
	public void searchListsLogosAndTapTakesOne() throws Exception {
		AlertDialog d = editRow(0);
		set(d, R.id.channelname, "Das Erste");
		d.findViewById(R.id.buttonSearch).performClick();
		GridView logos = (GridView) d.findViewById(R.id.gridChannelLogos);
		// The search returns two logos, and the tap on position 1 must put das-erste.png into the
		// logo field.
		Loopback.waitFor(() -> logos.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, logos.getVisibility());
		logos.performItemClick(null, 1, 1);
		assertEquals(LOGOS + "das-erste.png", ((EditText) d.findViewById(R.id.channellogo)).getText().toString());
	}

	/**
	 * Opens the load dialog and picks GB. The country answer is held back (a slow network) until
	 * the dialog is on screen, and the list must still show it, sorted.
	 */
	private AlertDialog pickBritain() throws Exception {
		// The AsyncTask blocked on this latch holds back the country answer. The list must still
		// be empty after 100 ms of clock time and an idle looper, and fill only after countDown.
		CountDownLatch slowNetwork = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				try {
					slowNetwork.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		shadowOf(edit.get()).clickMenuItem(R.id.menu_load);
		AlertDialog d = shown("Channels");
		ListView countries = (ListView) d.findViewById(R.id.countrylist);
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		ShadowLooper.idleMainLooper();
		assertEquals(0, countries.getCount());
		slowNetwork.countDown();
		Loopback.waitFor(() -> countries.getCount() == 4);
		// Four countries, sorted, put GB at position 2.
		assertEquals("GB", countries.getItemAtPosition(2));
		countries.performItemClick(null, 2, 2);
		return d;
	}

	/** Job 18: a country's channels join a non-empty map, and the open list shows the new favourites. */
	@Test
	public void countryIsAddedToTheMap() throws Exception {
		pickBritain().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> map.get("BBC One") != null);
		assertNotNull(map.get("ZDF HD"));
		// Four German favourites plus three British make 7 rows, and BBC One comes right after
		// them at position 4.
		assertEquals(7, list.getCount());
		assertEquals("BBC One", row(4, 1));
		// The favourites are checked only after pause, where the screen is expected to write them.
		edit.pause();
		assertEquals("Das Erste HD;ZDF HD;RTL Television;SAT.1;BBC One;BBC Two;ITV;", prefs().getString("Favorites", ""));
	}

	/** With "delete" ticked the country's channels replace the map and its favourites. */
	@Test
	public void deleteReplacesTheMap() throws Exception {
		AlertDialog d = pickBritain();
		d.findViewById(R.id.checkBoxDelete).performClick();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> map.get("BBC One") != null);
		assertNull(map.get("ZDF HD"));
		// Replacing the map leaves five British channels, but only three of them are favourites.
		assertEquals(5, map.size());
		assertEquals(3, list.getCount());
		edit.pause();
		assertEquals("BBC One;BBC Two;ITV;", prefs().getString("Favorites", ""));
	}
}
