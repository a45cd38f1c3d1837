package com.garlelin.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;
import com.garlelin.epg.ContentManager;

import org.cybergarage.upnp.Device;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 14: the setup wizard, started by its intent, against the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	private SharedPreferences prefs;

	/** The wizard as its intent starts it, in an app whose device manager has a Samsung TV current. */
	private ActivityController<WizardActivity> start(String context) throws Exception {
		Context ctx = Loopback.up();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		prefs.edit().putString("TV_TYPE", DeviceManager.TVType.TV_SAMSUNG.toString()).commit();
		DeviceManager.getInstance().connectTV(ctx);
		Intent intent = new Intent(ctx, WizardActivity.class).putExtra("HOSTADDRESS", "127.0.0.2").putExtra("CONTEXT", context);
		return Robolectric.buildActivity(WizardActivity.class, intent).setup();
	}

	/** The searches a test started end within it, so their results reach no later test's receivers. */
	@After
	public void searchesEnd() throws Exception {
		Loopback.backgroundDone();
	}

	@Test
	public void searchPageListsTheTvAndFinishStoresItAndLoadsItsChannels() throws Exception {
		ActivityController<WizardActivity> controller = start("NOUPNP");
		WizardActivity wizard = controller.get();
		TextView welcome = (TextView) wizard.findViewById(R.id.wizardwelcome);
		assertEquals(wizard.getString(R.string.wizardwelcome_noupnp), welcome.getText().toString());
		assertEquals("127.0.0.2", ((EditText) wizard.findViewById(R.id.editIP)).getText().toString());
		wizard.findViewById(R.id.button_next).performClick();
		Loopback.waitFor(() -> true);

		final ListView list = (ListView) wizard.findViewById(R.id.devicelist);
		Loopback.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals("Stand-in TV", ((Device) list.getAdapter().getItem(0)).getFriendlyName());
		// The search stored the TV found, so Finish loads from it and not from the code's default.
		assertEquals("http://127.0.0.2:7676", prefs.getString("urlBase", ""));
		InteractiveTV before = DeviceManager.getInstance().getCurrentDevice();
		shadowOf(wizard).clickMenuItem(R.id.action_next);
		assertTrue(wizard.isFinishing());
		controller.pause().stop().destroy();

		assertEquals("127.0.0.2", prefs.getString("serverHost", ""));
		assertNotSame(before, DeviceManager.getInstance().getCurrentDevice());
		assertEquals("http://127.0.0.2:7676/smp_4_", DeviceManager.getInstance().getCurrentDevice().getURLControl());
		Loopback.waitFor(() -> ContentManager.getInstance().getChannelMap().get("RTL Television") != null);
	}

	/** The manual option makes the welcome page the last one; Finish there stores the typed address. */
	@Test
	public void manualAddressFinishesOnTheWelcomePage() throws Exception {
		// A TV an earlier search found: Finish loads its configuration.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("urlBase", "http://127.0.0.2:7676").commit();
		ActivityController<WizardActivity> controller = start("PREFERENCES");
		WizardActivity wizard = controller.get();
		TextView welcome = (TextView) wizard.findViewById(R.id.wizardwelcome);
		assertEquals(wizard.getString(R.string.wizardwelcome_preference), welcome.getText().toString());
		wizard.findViewById(R.id.option_manual_ip).performClick();
		Loopback.waitFor(() -> true);
		assertEquals(wizard.getString(R.string.action_finish),
				shadowOf(wizard).getOptionsMenu().findItem(R.id.action_next).getTitle().toString());
		((EditText) wizard.findViewById(R.id.editIP)).setText("127.0.0.3");
		shadowOf(wizard).clickMenuItem(R.id.action_next);
		assertTrue(wizard.isFinishing());
		controller.pause();
		assertEquals("127.0.0.3", prefs.getString("serverHost", ""));
	}
}
