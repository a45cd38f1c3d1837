/*
 * Drives the setup wizard from start to finish under Robolectric. launch() seeds the default
 * preferences and builds the launcher. wizard() then goes from the launcher's settings menu,
 * through the host preference dialog's auto-search button, into WizardActivity, and checks that
 * the wizard opened with the welcome text and the typed address. wizard() uses the main field that
 * launch() sets, so a test must call launch() first. Results are checked through the shared prefs
 * field and the DeviceManager and ContentManager singletons, which is why the @After hook waits
 * for background work to end.
 */
package com.garlelin.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelin.Loopback;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.tremotephilips.HostnamePreference;
import com.garlelin.tremotephilips.PhilipsMainActivity;
import com.garlelin.tremotephilips.PreferencesMainActivity;
import com.garlelin.tremotephilips.R;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

/** Job 14: the setup wizard, from the launcher's Settings, TV address, Search, against the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	/**
	 * Default preferences of the Loopback context; launch() fills this field and the tests read it
	 * back to see what Finish stored.
	 */
	private SharedPreferences prefs;
	/**
	 * Launcher built by launch(); wizard() clicks its menu, so launch() must run before wizard().
	 */
	private PhilipsMainActivity main;

	/** The launcher, its IR probe done, with a TV address on this machine. */
	private void launch() throws Exception {
		Context ctx = Loopback.up();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Marking the IR check as done with no IR found keeps the launcher from probing again, and
		// serverHost gives it a host to start with; commit() writes the values before the activity
		// below is built.
		prefs.edit().putString("serverHost", "127.0.0.1").putBoolean("irAvailabilityChecked", true)
				.putBoolean("irAvailable", false).commit();
		main = Robolectric.buildActivity(PhilipsMainActivity.class).setup().get();
	}

	/** Settings, TV address, the typed text, Search: the wizard that the button starts. */
	private ActivityController<WizardActivity> wizard(String typed) throws Exception {
		// Robolectric only records the settings activity's intent, so the next line builds
		// PreferencesMainActivity from that recorded intent.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		PreferencesMainActivity settings = Robolectric
				.buildActivity(PreferencesMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		HostnamePreference host = (HostnamePreference) settings.findPreference("serverHost");
		// Clicking list row 2 is what opens the host dialog, and the wait below holds until that
		// dialog exists; a change to the preference order would break this step.
		settings.getListView().performItemClick(null, 2, 2);
		Loopback.waitFor(() -> host.getDialog() != null);
		host.getEditText().setText(typed);
		// The auto-search button starts the wizard from the settings activity, so the intent below
		// is taken from settings, not from main.
		host.getDialog().findViewById(R.id.auto_search_button).performClick();
		ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		WizardActivity wizard = controller.get();
		assertEquals(wizard.getString(R.string.wizardwelcome_preference),
				((TextView) wizard.findViewById(R.id.wizardwelcome)).getText().toString());
		// The wizard shows the address typed in the settings dialog, which proves the address
		// reached it through the intent.
		assertEquals(typed, ((EditText) wizard.findViewById(R.id.editIP)).getText().toString());
		return controller;
	}

	/** The searches a test started end within it, so their results reach no later test's receivers. */
	@After
	public void searchesEnd() throws Exception {
		// Waits for the background work this test started, so that no late result is delivered to
		// another test's receivers.
		Loopback.backgroundDone();
	}

	@Test
	public void searchPageListsTheTvAndFinishMakesTheTappedOneActive() throws Exception {
		// A phone's screen is in touch mode: a list there keeps a checked row, but no selection.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		launch();
		// Select TV chose the Samsung TV before; its channels are gone from the map.
		shadowOf(main).clickMenuItem(R.id.menu_select_tv);
		Loopback.waitFor(() -> true);
		// The device chooser is the DialogFragment registered under the empty tag.
		AlertDialog select = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("")).getDialog();
		final ListView found = (ListView) select.findViewById(R.id.devicelist);
		Loopback.waitFor(() -> found.getAdapter().getCount() > 0);
		select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ChannelMap map = ContentManager.getInstance().getChannelMap();
		Loopback.waitFor(() -> map.get("RTL Television") != null);
		Loopback.backgroundDone();
		map.clear();

		// The typed address differs from the TV's, so the later serverHost check shows that the
		// tapped search result wins over the typed text.
		ActivityController<WizardActivity> controller = wizard("127.0.0.3");
		final WizardActivity wizard = controller.get();
		wizard.findViewById(R.id.button_next).performClick();
		final ListView list = (ListView) wizard.findViewById(R.id.devicelist);
		// The progress bar turning GONE marks the end of the search, and only then is the
		// adapter's first row read.
		Loopback.waitFor(() -> wizard.findViewById(R.id.searchProgressBar).getVisibility() == View.GONE);
		assertEquals("Stand-in TV", ((Device) list.getAdapter().getItem(0)).getFriendlyName());
		// Tapping the row already stores the device's urlBase, before Finish is pressed.
		list.performItemClick(null, 0, 0);
		// Finish loads from a TV on this machine, not from the code's default address.
		assertEquals("http://127.0.0.2:7676", prefs.getString("urlBase", ""));
		// The device held before Finish is kept so that the test can check Finish installs a new
		// one.
		InteractiveTV before = DeviceManager.getInstance().getCurrentDevice();
		shadowOf(wizard).clickMenuItem(R.id.action_next);
		assertTrue(wizard.isFinishing());
		// The wizard is destroyed before the broadcast below, so any search receiver it still had
		// registered would show up as a new row.
		controller.pause().stop().destroy();
		// The closed search page no longer takes search results.
		((ArrayAdapter<?>) list.getAdapter()).clear();
		// sendBroadcastSync delivers on this thread before returning, so the count can be checked
		// right away without waiting.
		LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("garlelin").putExtra("command", "newdevice"));
		assertEquals(0, list.getAdapter().getCount());

		// After Finish, serverHost holds the found TV's host, and the control URL is built from
		// the stored urlBase.
		assertEquals("127.0.0.2", prefs.getString("serverHost", ""));
		assertNotSame(before, DeviceManager.getInstance().getCurrentDevice());
		assertEquals("http://127.0.0.2:7676/smp_4_", DeviceManager.getInstance().getCurrentDevice().getURLControl());
		// The channel map, cleared above, is filled again by the load that Finish starts.
		Loopback.waitFor(() -> map.get("RTL Television") != null);
	}

	/** The manual option makes the welcome page the last one; Finish there stores the typed address. */
	@Test
	public void manualAddressFinishesOnTheWelcomePage() throws Exception {
		launch();
		ActivityController<WizardActivity> controller = wizard("127.0.0.3");
		WizardActivity wizard = controller.get();
		// Choosing the manual option turns the next action into Finish, which the title check
		// below confirms.
		wizard.findViewById(R.id.option_manual_ip).performClick();
		Loopback.waitFor(() -> true);
		assertEquals(wizard.getString(R.string.action_finish),
				shadowOf(wizard).getOptionsMenu().findItem(R.id.action_next).getTitle().toString());
		((EditText) wizard.findViewById(R.id.editIP)).setText("127.0.0.4");
		shadowOf(wizard).clickMenuItem(R.id.action_next);
		assertTrue(wizard.isFinishing());
		controller.pause();
		// The stored host is the text typed on the welcome page, not the address the wizard opened
		// with.
		assertEquals("127.0.0.4", prefs.getString("serverHost", ""));
	}

	/** Extras without the address or without the context still open the welcome page. */
	@Test
	public void welcomePageOpensWhenAnExtraIsMissing() throws Exception {
		launch();
		// Each intent lacks one of the two extras.
		Intent[] starts = { new Intent(main, WizardActivity.class).putExtra("CONTEXT", "PREFERENCES"),
				new Intent(main, WizardActivity.class).putExtra("HOSTADDRESS", "127.0.0.5") };
		for (Intent start : starts) {
			WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, start).setup().get();
			// Without HOSTADDRESS the field falls back to the serverHost preference that launch()
			// stored; with it, the field shows the given address.
			assertEquals(start.hasExtra("CONTEXT") ? "127.0.0.1" : "127.0.0.5",
					((EditText) wizard.findViewById(R.id.editIP)).getText().toString());
		}
	}
}
