/*
 * Checks that an IRInteractiveTV sends the patterns of its stored code set through the IR emitter,
 * for key presses, channel switches and the main menu's TV off. codes and transmitted are public
 * so IRSetupTest can share them: codes fetches a vendor's sets from the server and picks one by
 * codeset_id, and transmitted compares the emitter's last frequency and pattern with a key's
 * codedata. irTv prepares the main screen with the preferences that Save writes, connects the TV
 * and collects error broadcasts into errors.
 */
package com.garlelin.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.remote.tools.IrDataCompat;
import com.garlelin.tremotephilips.OnMain;
import com.garlelin.tremotephilips.PhilipsMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ir.ShadowConsumerIrManager;

/** Job 26 and the main screen's TV off: an IR TV transmits the code set's patterns. */
@RunWith(RobolectricTestRunner.class)
public class IRTvTest {
	/**
	 * Holds the "error" extra of each local broadcast. The tests assert that it stays empty or
	 * that it gets the missing-key message.
	 */
	private final List<String> errors = new ArrayList<String>();
	private PhilipsMainActivity main;

	@Before
	public void emitterIdle() {
		ShadowConsumerIrManager.reset();
	}

	/** A code set of the server's IR database (vendor 1, TVs): [{name, codedata}]. */
	public static JSONArray codes(int vendor, int codesetId) throws Exception {
		JSONArray sets = new JSONArray(Loopback.get("http://127.0.0.1/get/infrared/codesets?devicetype=1&vendor=" + vendor));
		for (int i = 0; i < sets.length(); i++)
			if (sets.getJSONObject(i).getInt("codeset_id") == codesetId)
				return sets.getJSONObject(i).getJSONArray("codes");
		// An unknown id fails the test at once instead of returning null.
		throw new AssertionError("no code set " + codesetId);
	}

	/** Asserts the emitter's last transmission is the set's entry for the key. */
	public static void transmitted(JSONArray codes, String key) throws Exception {
		for (int i = 0; i < codes.length(); i++) {
			JSONObject entry = codes.getJSONObject(i);
			if (entry.getString("name").equals(key)) {
				// Only the latest transmission is compared, so callers must check right after the
				// key they expect.
				IrDataCompat data = IrDataCompat.fromJson(entry.getString("codedata"));
				assertEquals(data.frequency, ShadowConsumerIrManager.getLastFrequency());
				assertArrayEquals(data.pattern, ShadowConsumerIrManager.getLastPattern());
				return;
			}
		}
		// A key the set lacks fails the test rather than passing silently.
		throw new AssertionError("no " + key);
	}

	/** The main screen with an IR TV set up as the IR test's Save leaves it. */
	private JSONArray irTv(int codesetId) throws Exception {
		main = OnMain.start();
		JSONArray codes = codes(1, codesetId);
		// commit writes synchronously, so connectTV reads these values right away. The keys are
		// the ones Save writes, plus the IR sender factory.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("TV_TYPE", "TV_IR")
				.putString("irCodeset", codes.toString()).putString("keyCodeSenderFactory", DeviceManager.PREFS_SENDER_FACTORY_IR)
				.commit();
		DeviceManager.getInstance().connectTV(main);
		assertTrue(DeviceManager.getInstance().getCurrentDevice() instanceof IRInteractiveTV);
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getStringExtra("error") != null)
					errors.add(intent.getStringExtra("error"));
			}
		}, new IntentFilter("garlelin"));
		// Expanding the menu adds the number keys, and the wait ends once btn_1 exists.
		main.findViewById(R.id.btn_menu_expand).performClick();
		Loopback.waitFor(() -> main.findViewById(R.id.btn_1) != null);
		return codes;
	}

	@Test
	public void keysAndChannelSwitchesAreTheCodeSetsPatterns() throws Exception {
		JSONArray codes = irTv(101);
		main.findViewById(R.id.btn_1).performClick();
		// One key press is one transmission.
		Loopback.waitFor(() -> ShadowConsumerIrManager.getTransmitCount() == 1);
		transmitted(codes, "KEY_1");

		// The first favourite is channel 2: KEY_2, then KEY_ENTER, and no error.
		OnMain.grid(main).getChildAt(0).findViewById(R.id.imageChannel).performClick();
		// Switching to channel 2 sends KEY_2 and then KEY_ENTER, taking the count from 1 to 3. The
		// switch without a context adds two more, taking it to 5.
		Loopback.waitFor(() -> ShadowConsumerIrManager.getTransmitCount() == 3);
		transmitted(codes, "KEY_ENTER");
		// A switch given no context uses the TV's own.
		DeviceManager.getInstance().getCurrentDevice().switchChannelTo((ChannelDisplay) OnMain.grid(main).getItemAtPosition(0), null);
		Loopback.waitFor(() -> ShadowConsumerIrManager.getTransmitCount() == 5);
		transmitted(codes, "KEY_ENTER");
		// Lets any late error broadcast arrive before errors is checked to be empty.
		Loopback.waitFor(() -> true);
		assertEquals(new ArrayList<String>(), errors);
	}

	@Test
	public void aKeyTheSetLacksBroadcastsNoCode() throws Exception {
		// Set 102 has no KEY_1, so pressing 1 transmits nothing and broadcasts the no-code error
		// instead.
		irTv(102);
		main.findViewById(R.id.btn_1).performClick();
		Loopback.waitFor(() -> errors.contains("No code for this key. This is reported to the Garlelin team"));
		assertEquals(0, ShadowConsumerIrManager.getTransmitCount());
	}

	@Test
	public void tvOffSendsTheIrPowerCode() throws Exception {
		JSONArray codes = irTv(102);
		// TV off in the menu must send the set's KEY_POWER.
		shadowOf(main).clickMenuItem(R.id.menu_tv_off);
		transmitted(codes, "KEY_POWER");
	}
}
