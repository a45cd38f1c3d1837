/*
 * Drives the Select TV dialog of PhilipsMainActivity under Robolectric and checks what saving it
 * leaves in the default shared preferences and in DeviceManager. start writes the settings before
 * the activity is built. open clicks the menu item and finds the dialog through the fragment under
 * the empty tag. save clicks the positive button. Both open and save call Loopback.waitFor after
 * their click. After every test Loopback.backgroundDone runs, so a search begun in one test ends
 * within it.
 */
package com.garlelin.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.garlelin.Loopback;
import com.garlelin.activities.IRSelectionActivity;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.SamsungInteractiveTV;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ContentManager;
import com.garlelin.tremotephilips.PhilipsMainActivity;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: Select TV (menu_select_tv on the main screen) against the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class TVHostDialogTest {

	/**
	 * Default preferences of the Loopback context: start writes the host and IR flags here, and
	 * the tests read back what the dialog saved.
	 */
	private SharedPreferences prefs;
	/**
	 * Built fresh by start in each test; open and the assertions on started activities use it.
	 */
	private PhilipsMainActivity activity;

	/** The main screen, set up for the TV's Philips key API on 127.0.0.1. */
	private void start(boolean irAvailable) throws Exception {
		Context ctx = Loopback.up();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so the values are stored before the activity below reads
		// them; irAvailable is what lets option_use_ir be enabled in the IR test.
		prefs.edit().putString("serverHost", "127.0.0.1").putBoolean("irAvailabilityChecked", true)
				.putBoolean("irAvailable", irAvailable).commit();
		// setup takes the activity through create, start and resume, so its options menu exists
		// for clickMenuItem.
		activity = Robolectric.buildActivity(PhilipsMainActivity.class).setup().get();
	}

	/** Select TV from the main screen's menu. */
	private AlertDialog open() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_select_tv);
		Loopback.waitFor(() -> true);
		// The cast assumes the fragment under the empty tag is a DialogFragment holding an
		// AlertDialog; any other type fails here with ClassCastException.
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
	}

	/**
	 * Presses Save, then gives Loopback a waitFor whose condition is already true before the test
	 * reads preferences.
	 */
	private static void save(AlertDialog dialog) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> true);
	}

	/** The searches a test started end within it, so their results reach no later test's receivers. */
	@After
	public void searchesEnd() throws Exception {
		Loopback.backgroundDone();
	}

	@Test
	public void searchListsTheTvAndSaveStoresItAndLoadsItsChannels() throws Exception {
		start(false);
		AlertDialog dialog = open();
		final ListView list = (ListView) dialog.findViewById(R.id.devicelist);
		// Search results arrive after the dialog opens, so this polls until the list holds at
		// least one device.
		Loopback.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals("Stand-in TV", ((Device) list.getAdapter().getItem(0)).getFriendlyName());

		save(dialog);
		assertEquals("127.0.0.2", prefs.getString("serverHost", ""));
		assertEquals("http://127.0.0.2:7676", prefs.getString("urlBase", ""));
		assertEquals(DeviceManager.TVType.TV_SAMSUNG.toString(), prefs.getString("TV_TYPE", ""));
		assertTrue(DeviceManager.getInstance().getCurrentDevice() instanceof SamsungInteractiveTV);
		// The channel list loads after the save, so the test waits for the RTL entry before
		// reading it.
		Loopback.waitFor(() -> ContentManager.getInstance().getChannelMap().get("RTL Television") != null);
		ChannelDisplay rtl = ContentManager.getInstance().getChannelMap().get("RTL Television");
		assertTrue(rtl.getChannelHeadXML().contains("<MajorCh>3</MajorCh>"));
		// The closed dialog no longer takes search results.
		((ArrayAdapter<?>) list.getAdapter()).clear();
		// The adapter was emptied first, so any receiver still adding devices would raise the
		// count; sendBroadcastSync delivers before returning, so the check right after it is
		// meaningful.
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("garlelin").putExtra("command", "newdevice"));
		assertEquals(0, list.getAdapter().getCount());
	}

	/** The typed address is stored, as a Samsung TV; a partial one is not. */
	@Test
	public void manualAddressIsStored() throws Exception {
		start(false);
		// The partial address goes first; the complete one second, so the last save decides the
		// final value.
		for (String typed : new String[] { "127.0.0.", "127.0.0.2" }) {
			AlertDialog dialog = open();
			// Choosing the manual option is what enables the editIP field checked below.
			dialog.findViewById(R.id.option_manual_ip).performClick();
			EditText edit = (EditText) dialog.findViewById(R.id.editIP);
			assertTrue(edit.isEnabled());
			edit.setText(typed);
			save(dialog);
			if (typed.endsWith("."))
				assertEquals("127.0.0.1", prefs.getString("serverHost", ""));
		}
		// The loop ended with the full address, which the second save stored.
		assertEquals("127.0.0.2", prefs.getString("serverHost", ""));
		assertEquals(DeviceManager.TVType.TV_SAMSUNG.toString(), prefs.getString("TV_TYPE", ""));
	}

	@Test
	public void irOptionOpensTheIrSelection() throws Exception {
		// Starting with irAvailable true is what enables the IR option.
		start(true);
		AlertDialog dialog = open();
		assertTrue(dialog.findViewById(R.id.option_use_ir).isEnabled());
		dialog.findViewById(R.id.option_use_ir).performClick();
		save(dialog);
		// Robolectric records the intent of the activity started by the save; the test checks its
		// target class.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(IRSelectionActivity.class.getName(), started.getComponent().getClassName());
	}
}
