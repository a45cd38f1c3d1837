package com.garlelin.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlelin.Loopback;
import com.garlelin.devices.PhilipsInteractiveTV;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhilipsSenderTest {
	private static final String TV = "http://127.0.0.2:1925/standin/";

	/** The default factory's sender posts each code's name to the TV at serverHost. */
	@Test
	public void keysReachTheTv() throws Exception {
		Context ctx = Loopback.up();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		prefs.edit().putString("serverHost", "127.0.0.2").commit();
		KeyCodeSender sender = (KeyCodeSender) SenderFactory.createKeyCodeSender(ctx, prefs, null);
		String before = Loopback.get(TV + "keys");
		sender.sendCode(7, 104);
		assertEquals(before + "VolumeUp\nConfirm\n", Loopback.get(TV + "keys"));
		try {
			sender.sendCode(68);
			fail();
		} catch (IOException e) {
			assertEquals("No command for key 68", e.getMessage());
		}
	}

	/** Send text on a Philips TV goes through its sender to the TV. */
	@Test
	public void textReachesTheTv() throws Exception {
		Context ctx = Loopback.up();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("serverHost", "127.0.0.2").commit();
		final String before = Loopback.get(TV + "text");
		PhilipsInteractiveTV tv = new PhilipsInteractiveTV();
		tv.setContext(ctx);
		assertTrue(tv.sendText("hello \"TV\""));
		Loopback.waitFor(() -> Loopback.get(TV + "text").equals(before + "hello \"TV\"\n"));
	}

	/** A refused connection keeps the socket's message. */
	@Test
	public void refusedConnectionPassesItsMessage() throws Exception {
		try {
			new PhilipsSender("127.0.0.3").sendCode(2);
			fail();
		} catch (IOException e) {
			assertEquals("Connection refused", e.getMessage());
		}
	}
}
