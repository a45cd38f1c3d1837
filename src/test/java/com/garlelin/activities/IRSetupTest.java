/*
 * Walks the IR set-up flow under Robolectric. It starts in the main screen's TV-selection dialog,
 * moves into IRSelectionActivity and down its pages of defaults, device types and vendors, then
 * opens the IR test dialog and leaves through Save or Done. The helpers list, pick, switchOn and
 * counter look up the fragment in R.id.frame_content and the dialog tagged "IR Test" afresh each
 * time, so every test reaches the test dialog the same way. ShadowConsumerIrManager records what
 * the emitter sends, and IRTvTest.codes and IRTvTest.transmitted compare its last transmission
 * with the server's code sets.
 */
package com.garlelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.IRInteractiveTV;
import com.garlelin.devices.IRTvTest;
import com.garlelin.dialogs.IRTestDialog;
import com.garlelin.tremotephilips.OnMain;
import com.garlelin.tremotephilips.PhilipsMainActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ir.ShadowConsumerIrManager;

/** Job 25: IR set-up from the host dialog to the IR test, Save and the feedback. */
@RunWith(RobolectricTestRunner.class)
public class IRSetupTest {

	@Before
	public void emitterIdle() {
		// The shadow's transmit count and last pattern are static, so without this reset one
		// test's transmissions would count in the next test's assertions, such as the count of 3.
		ShadowConsumerIrManager.reset();
	}

	private static ListView list(FragmentActivity a) {
		// Each pick replaces the fragment in frame_content, so a cached ListView would belong to
		// the previous page and the lookup is repeated on every call.
		return (ListView) a.getSupportFragmentManager().findFragmentById(R.id.frame_content).getView().findViewById(R.id.lv_items);
	}

	/** Waits until the list holds its count of entries, then taps the one at pos. */
	private static void pick(final FragmentActivity a, final int count, int pos) throws Exception {
		// Waiting for the expected count makes sure the new page has loaded, so pos refers to an
		// entry on that page and not on the one before.
		Loopback.waitFor(() -> list(a).getCount() == count);
		shadowOf(list(a)).performItemClick(pos);
	}

	/** The switch-on page once its code sets arrived, then the IR test it opens. */
	private static AlertDialog switchOn(FragmentActivity a) throws Exception {
		// Waits for two things: the switch-on button must exist and the latest dialog must have
		// closed, which is when the code sets have arrived. Clicking earlier would open a test
		// that has no sets.
		Loopback.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.frame_content).getView()
				.findViewById(R.id.buttonSwitchOn) != null && !ShadowDialog.getLatestDialog().isShowing());
		a.findViewById(R.id.buttonSwitchOn).performClick();
		Loopback.waitFor(() -> true);
		return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("IR Test")).getDialog();
	}

	private static String counter(AlertDialog test) {
		return ((TextView) test.findViewById(R.id.textViewCodeCounter)).getText().toString();
	}

	@Test
	public void fullListToSaveConfiguresTheIrTv() throws Exception {
		PhilipsMainActivity main = OnMain.start();
		shadowOf(main).clickMenuItem(R.id.menu_select_tv);
		Loopback.waitFor(() -> true);
		// The host dialog is shown under an empty tag, so the empty string is the tag used to find
		// it.
		AlertDialog host = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("")).getDialog();
		((RadioButton) host.findViewById(R.id.option_use_ir)).setChecked(true);
		host.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> true);
		// Confirming with the IR option checked starts IRSelectionActivity as a new activity.
		// Robolectric only records that intent, so the test builds the activity from it.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(IRSelectionActivity.class.getName(), started.getComponent().getClassName());
		IRSelectionActivity ir = Robolectric.buildActivity(IRSelectionActivity.class, started).setup().get();
		final List<String> commands = new ArrayList<String>();
		// Keeps the "command" extra of every "garlelin" local broadcast, so the test can later
		// check that selection finished.
		LocalBroadcastManager.getInstance(ir).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				commands.add(intent.getStringExtra("command"));
			}
		}, new IntentFilter("garlelin"));

		pick(ir, 3, 2); // US defaults: Samsung, LG, full list
		pick(ir, 4, 0); // device types: TV
		pick(ir, 3, 0); // TV vendors: Samsung
		AlertDialog test = switchOn(ir);
		// Set 101 is tried first, giving counter 1/2 and 101's power code. Next moves to set 102
		// and sends its power code. Retest sends 102's power code once more, so the emitter has
		// transmitted three times in all.
		JSONArray set101 = IRTvTest.codes(1, 101), set102 = IRTvTest.codes(1, 102);
		IRTvTest.transmitted(set101, "KEY_POWER");
		assertEquals("Samsung Code 1/2", counter(test));

		test.findViewById(R.id.buttonNext).performClick();
		IRTvTest.transmitted(set102, "KEY_POWER");
		assertEquals("Samsung 2/2", counter(test));
		test.findViewById(R.id.buttonRetest).performClick();
		IRTvTest.transmitted(set102, "KEY_POWER");
		assertEquals(3, ShadowConsumerIrManager.getTransmitCount());

		// Save must store the set sent last (102) together with its id, the TV_IR type and the
		// friendly name "Samsung IR", and it must make an IRInteractiveTV the current device.
		test.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ir);
		assertEquals("TV_IR", prefs.getString("TV_TYPE", ""));
		assertEquals(102, prefs.getInt("irCodesetID", -1));
		assertEquals(set102.toString(), new JSONArray(prefs.getString("irCodeset", "")).toString());
		assertEquals("Samsung IR", prefs.getString("irFriendlyName", ""));
		assertTrue(DeviceManager.getInstance().getCurrentDevice() instanceof IRInteractiveTV);
		// Robolectric does not act on navigateUpTo: the broadcast reached the screen's receiver, whose
		// NavUtils call would throw without a declared parent.
		assertTrue(commands.contains("selection_finished"));
		// Up-navigation needs a declared parent, so this checks that the manifest names
		// PhilipsMainActivity as the activity's parent.
		assertEquals(PhilipsMainActivity.class.getName(), NavUtils.getParentActivityIntent(ir).getComponent().getClassName());
	}

	@Test
	public void defaultDeviceSkipsSetsWithoutPowerAndDoneSendsFeedback() throws Exception {
		Loopback.up();
		// The defaults answer after the screen was left: nothing is shown, nothing fails.
		CountDownLatch hold = Loopback.holdBackground();
		Robolectric.buildActivity(IRSelectionActivity.class).setup().pause().stop().destroy();
		hold.countDown();
		Loopback.backgroundDone();

		ActivityController<IRSelectionActivity> c = Robolectric.buildActivity(IRSelectionActivity.class).setup();
		IRSelectionActivity ir = c.get();
		// Only the three default entries are shown. Index 1 is LG, and because set 201 has no
		// KEY_POWER the test starts at set 202, so the counter reads 2/2.
		pick(ir, 3, 1); // LG: its set 201 has no power code
		AlertDialog test = switchOn(ir);
		IRTvTest.transmitted(IRTvTest.codes(2, 202), "KEY_POWER");
		assertEquals("LG Code 2/2", counter(test));

		// Done opens the feedback dialog instead of saving. Its mail and text are posted as a JSON
		// report, which the test finds by polling the recorded posts after URL-decoding them.
		test.findViewById(R.id.buttonDone).performClick();
		Loopback.waitFor(() -> true);
		AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) feedback.findViewById(R.id.editSendMail)).setText("ir@example.org");
		((EditText) feedback.findViewById(R.id.editSendText)).setText("LG code 202 works");
		feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> URLDecoder.decode(Loopback.get("http://127.0.0.1/standin/posts?path=/post/broadcasts"), "UTF-8")
				.contains("report={\"Mail\":\"ir@example.org\",\"Feedback\":\"LG code 202 works\"}"));
		c.pause().stop().destroy();
		// Once its activity is destroyed, Loopback.hears must report false for it.
		assertFalse(Loopback.hears(ir));
	}

	/** A test dialog recreated after a configuration change goes on with its code sets. */
	@Test
	public void recreatedTestGoesOnWithItsCodeSets() throws Exception {
		Loopback.up();
		ActivityController<IRSelectionActivity> controller = Robolectric.buildActivity(IRSelectionActivity.class).setup();
		pick(controller.get(), 3, 0); // Samsung: sets 101 and 102
		assertEquals("Samsung Code 1/2", counter(switchOn(controller.get())));
		// recreate destroys and rebuilds the activity along with the restored dialog fragment. The
		// counter still reading 1/2, and Save then storing 102, shows the code sets survived.
		controller.recreate();
		Loopback.waitFor(() -> true);
		IRSelectionActivity ir = controller.get();
		AlertDialog test = (AlertDialog) ((DialogFragment) ir.getSupportFragmentManager().findFragmentByTag("IR Test")).getDialog();
		assertEquals("Samsung Code 1/2", counter(test));
		test.findViewById(R.id.buttonNext).performClick();
		IRTvTest.transmitted(IRTvTest.codes(1, 102), "KEY_POWER");
		test.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> true);
		assertEquals(102, PreferenceManager.getDefaultSharedPreferences(ir).getInt("irCodesetID", -1));
	}

	/** Save stores the code set whose power code was sent last, and nothing when no set has one or none loaded. */
	@Test
	public void saveStoresTheSetThatWasSentOrNothing() throws Exception {
		Loopback.up();
		IRSelectionActivity ir = Robolectric.buildActivity(IRSelectionActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ir);
		JSONArray lg = new JSONArray(Loopback.get("http://127.0.0.1/get/infrared/codesets?devicetype=1&vendor=2"));
		// Three cases are tried: null means nothing is loaded, then set 201 alone, which has no
		// power code, then 202 followed by 201.
		JSONArray[] tried = { null, new JSONArray().put(lg.get(0)), new JSONArray().put(lg.get(1)).put(lg.get(0)) };
		for (JSONArray sets : tried) { // none loaded yet; 201 (no power code) alone; 202, then 201
			// Each case gets a fresh dialog whose vendor and sets are assigned directly instead of
			// fetched. Next and then Save are pressed in every case.
			IRTestDialog dialog = new IRTestDialog();
			dialog.mVendor = "LG";
			dialog.mJsonArray = sets;
			dialog.show(ir.getSupportFragmentManager(), "IR Test");
			Loopback.waitFor(() -> true);
			AlertDialog test = (AlertDialog) dialog.getDialog();
			test.findViewById(R.id.buttonNext).performClick();
			test.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Loopback.waitFor(() -> true);
			// Only the first two cases are checked inside the loop. They run before the third, so
			// the preferences must still hold nothing.
			if (sets == null || sets.length() == 1) {
				assertFalse(prefs.getBoolean("irInUse", false));
				assertFalse(prefs.contains("irCodeset"));
			}
		}
		// After the third case, 202 must be the stored set even though Next was pressed, because
		// it is the set whose power code was sent last.
		assertEquals(202, prefs.getInt("irCodesetID", -1));
		assertEquals(IRTvTest.codes(2, 202).toString(), new JSONArray(prefs.getString("irCodeset", "")).toString());
	}
}
