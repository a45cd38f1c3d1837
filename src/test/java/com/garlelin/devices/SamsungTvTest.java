package com.garlelin.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlelin.Loopback;
import com.garlelin.epg.ChannelDisplay;

import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SamsungTvTest {

	private static final String TV_RECORDS = "http://127.0.0.2:7676/standin/";

	private static SamsungInteractiveTV tv(String urlBase, String host) throws Exception {
		Context ctx = Loopback.up();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		prefs.edit().putString("urlBase", urlBase).putString(DeviceManager.PREFS_SERVER_HOST_KEY, host).commit();
		SamsungInteractiveTV tv = new SamsungInteractiveTV();
		tv.setContext(ctx);
		tv.LoadPreferences(prefs);
		return tv;
	}

	/** The TV's channel list, a switch by its head XML (SetMainTVChannel), then what the TV shows. */
	@Test
	public void switchesChannelThroughSetMainTVChannel() throws Exception {
		SamsungInteractiveTV tv = tv("http://127.0.0.2:7676", "127.0.0.2");
		Node list = tv.GetChannelList();
		ChannelDisplay rtl = null;
		for (int i = 0; i < list.getNNodes(); i++) {
			if ("RTL Television".equals(list.getNode(i).getNodeValue("DispChName")))
				rtl = new ChannelDisplay(list.getNode(i));
		}
		assertTrue(tv.SwitchChannelTo(rtl.getChannelHeadXML()));
		assertTrue(tv.isConnected());
		assertEquals("3", tv.GetCurrentMainTVChannel().getNodeValue("MajorCh"));
		assertEquals("RTL Television", tv.getCurrentChannelName());
		assertTrue(Loopback.get(TV_RECORDS + "channel").endsWith("3 RTL Television\n"));
	}

	/** "YouTube on the TV" posts the video id to the TV's app URL on its host address. */
	@Test
	public void startsYouTubeOnTheTv() throws Exception {
		SamsungInteractiveTV tv = tv("http://127.0.0.2:7676", "127.0.0.2");
		final int before = Loopback.get(TV_RECORDS + "youtube").length();
		tv.showVideo("YouTube", "FHtvDA0W34I");
		Loopback.waitFor(() -> Loopback.get(TV_RECORDS + "youtube").length() > before);
		assertTrue(Loopback.get(TV_RECORDS + "youtube").endsWith("FHtvDA0W34I\n"));
	}

	/** No TV at the stored address: the SCPD fetch fails, the error is diagnosed and the TV counts as not connected. */
	@Test
	public void noTvAtAddressFailsPrepare() throws Exception {
		SamsungInteractiveTV tv = tv("http://127.0.0.1:9", "127.0.0.1");
		try {
			tv.GetChannelList();
			fail();
		} catch (ParserException e) {
			assertFalse(tv.isConnected());
			assertEquals(InteractiveTV.ERROR_NO_VALID_INTERFACE_ON_IP, tv.errorCode);
		}
	}
}
