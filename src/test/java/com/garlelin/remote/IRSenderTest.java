package com.garlelin.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlelin.devices.DeviceManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ir.ShadowConsumerIrManager;

@RunWith(RobolectricTestRunner.class)
public class IRSenderTest {

	@Before
	public void emitterIdle() {
		ShadowConsumerIrManager.reset();
	}

	private static String codeset() throws Exception {
		JSONObject code = new JSONObject().put("frequency", 36000).put("pattern", new JSONArray("[889,889,1778]"));
		return new JSONArray().put(new JSONObject().put("name", "KEY_POWER").put("codedata", code.toString())).toString();
	}

	/** A fresh sender (menu "TV off", widget) transmits the stored code set's power code. */
	@Test
	public void powerKeyUsesStoredCodeset() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("irCodeset", codeset()).commit();
		IRSender sender = new IRSender();
		assertTrue(sender.Initialise(ctx));
		sender.sendCode(2);
		assertEquals(36000, ShadowConsumerIrManager.getLastFrequency());
		assertArrayEquals(new int[] { 889, 889, 1778 }, ShadowConsumerIrManager.getLastPattern());
	}

	/** The IR factory's sender with a code set: a key the set lacks is an IOException. */
	@Test
	public void missingKeyIsIOException() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		prefs.edit().putString("keyCodeSenderFactory", DeviceManager.PREFS_SENDER_FACTORY_IR).commit();
		IRSender sender = (IRSender) SenderFactory.createKeyCodeSender(ctx, prefs, null);
		sender.setCodeset(codeset());
		try {
			sender.sendCode(7);
			fail();
		} catch (IOException e) {
			assertEquals(0, ShadowConsumerIrManager.getTransmitCount());
		}
	}
}
