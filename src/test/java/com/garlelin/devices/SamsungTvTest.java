/*
 * Covers two Samsung TV failure paths. When no TV answers at the stored urlBase, GetChannelList
 * throws ParserException and leaves the TV not connected with ERROR_NO_VALID_INTERFACE_ON_IP. A
 * null channel makes switchChannelTo return false instead of throwing.
 */
package com.garlelin.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlelin.Loopback;

import org.cybergarage.xml.ParserException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SamsungTvTest {

	/** No TV at the stored address: the SCPD fetch fails, the error is diagnosed and the TV counts as not connected. */
	@Test
	public void noTvAtAddressFailsPrepare() throws Exception {
		Context ctx = Loopback.up();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// urlBase points at a port on the local host where no TV answers, so the SCPD fetch fails.
		prefs.edit().putString("urlBase", "http://127.0.0.1:9").putString(DeviceManager.PREFS_SERVER_HOST_KEY, "127.0.0.1").commit();
		SamsungInteractiveTV tv = new SamsungInteractiveTV();
		tv.setContext(ctx);
		tv.LoadPreferences(prefs);
		try {
			tv.GetChannelList();
			// Reaching this line means GetChannelList did not throw, which fails the test.
			fail();
		} catch (ParserException e) {
			assertFalse(tv.isConnected());
			assertEquals(InteractiveTV.ERROR_NO_VALID_INTERFACE_ON_IP, tv.errorCode);
		}
	}

	/** No channel to switch to: a failed switch, not a crash. */
	@Test
	public void noChannelIsAFailedSwitch() throws Exception {
		assertFalse(new SamsungInteractiveTV().switchChannelTo(null, Loopback.up()));
	}
}
