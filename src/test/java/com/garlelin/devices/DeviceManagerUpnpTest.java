package com.garlelin.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlelin.Loopback;
import com.garlelin.datasources.DlnaContentItem;

import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerUpnpTest {

	private static final String TV_RECORDS = "http://127.0.0.2:7676/standin/";

	/** The SSDP search the host dialog starts, then Save on the TV found (setActiveDevice). */
	@Test
	public void detectTvFindsTvAndMediaServer() throws Exception {
		Context ctx = Loopback.up();
		final DeviceManager dm = DeviceManager.getInstance();
		dm.DetectTV(null, false);
		Loopback.waitFor(() -> dm.getControlPoint() != null);

		DeviceList tvs = dm.getTVDeviceList(true);
		assertEquals(1, tvs.size());
		assertEquals("Stand-in TV", tvs.getDevice(0).getFriendlyName());
		DeviceList servers = dm.getDlnaServerDeviceList();
		assertEquals(1, servers.size());
		assertEquals("Stand-in Media", servers.getDevice(0).getFriendlyName());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		prefs.edit().putString("TV_TYPE", DeviceManager.TVType.TV_SAMSUNG.toString()).commit();
		dm.setActiveDevice(tvs.getDevice(0));
		assertEquals("127.0.0.2", prefs.getString(DeviceManager.PREFS_SERVER_HOST_KEY, ""));
		assertEquals("http://127.0.0.2:7676", prefs.getString("urlBase", ""));
		assertEquals("/smp_4_", prefs.getString("urlControl", ""));
		assertEquals("http://127.0.0.2:7676/smp_4_", dm.getCurrentDevice().getURLControl());
	}

	/** DLNA browsing: the media server's folders, then a folder's item played on the TV (AVTransport). */
	@Test
	public void browsesMediaServerAndPlaysItemOnTv() throws Exception {
		Context ctx = Loopback.up();
		final DeviceManager dm = DeviceManager.getInstance();
		dm.DetectTV(null, true);
		Loopback.waitFor(() -> dm.getControlPoint() != null);
		assertTrue(dm.setSelectedDlnaMediaserver(dm.getDlnaServerDeviceList().getDevice(0)));

		dm.searchDlnaContentItems("0");
		Loopback.waitFor(() -> dm.getCurrentLevelDlnaContentItems() != null);
		List<DlnaContentItem> root = dm.getCurrentLevelDlnaContentItems();
		assertEquals(3, root.size());
		assertEquals("Videos", root.get(0).getTitle());
		assertEquals("1", root.get(0).getId());

		dm.searchDlnaContentItems("1");
		Loopback.waitFor(() -> "Clips".equals(dm.getCurrentLevelDlnaContentItems().get(0).getTitle()));
		DlnaContentItem video = dm.getCurrentLevelDlnaContentItems().get(1);
		assertEquals("Holiday at the Sea", video.getTitle());
		assertEquals("http://127.0.0.1:8200/media/holiday.mp4", video.getRes());

		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("TV_TYPE", DeviceManager.TVType.TV_SAMSUNG.toString()).commit();
		Device tv = dm.getTVDeviceList(true).getDevice(0);
		dm.setActiveDevice(tv);
		final int before = Loopback.get(TV_RECORDS + "av").length();
		((SamsungInteractiveTV) dm.getCurrentDevice()).playVideoDLNA(video);
		Loopback.waitFor(() -> Loopback.get(TV_RECORDS + "av").length() > before);
		assertTrue(Loopback.get(TV_RECORDS + "av").endsWith(video.getRes() + "\n"));
	}
}
