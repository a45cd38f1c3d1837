/*
 * Drives a Samsung TV through DeviceManager against a local test server that records what the TV
 * was asked to do. The first test makes each search run on its own thread and checks that
 * detection and validation both end with a "wait_finished" broadcast and a sender. The second test
 * detects the TV from stored preferences and connects it. It then switches to ProSieben from the
 * TV's own channel list, reads the program info and opens a page in the TV's browser, checking
 * each step against the server's records.
 */
package com.garlelin.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelin.Loopback;
import com.garlelin.epg.ChannelDisplay;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.xml.Node;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 29: the Samsung TV the search found, driven as the app's screens drive the current device. */
@RunWith(RobolectricTestRunner.class)
public class SamsungJobTest {

	private static final String TV_RECORDS = "http://127.0.0.2:7676/standin/";

	/**
	 * Records are appended, so a greater length after an action shows that a new entry was
	 * written.
	 */
	private static int recorded(String kind) throws Exception {
		return Loopback.get(TV_RECORDS + kind).length();
	}

	/**
	 * The UPnP library answers a search on its own threads once search has returned: detection
	 * still finds and connects the TV, and validation ends the wait it starts.
	 */
	@Test
	public void detectionWaitsForLateAnswersAndValidationEndsItsWait() throws Exception {
		Context ctx = Loopback.up();
		final List<String> commands = new ArrayList<String>();
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				commands.add(i.getStringExtra("command"));
			}
		}, new IntentFilter("garlelin"));
		final List<Thread> searches = new ArrayList<Thread>();
		DeviceManager dm = DeviceManager.getInstance();
		// Each startSearch runs the real search on a new thread and returns at once, so answers
		// arrive after the call has returned. The threads are kept so they can be joined at the
		// end.
		dm._controlPoint = dm.new DZInteractiveControlService() {
			@Override
			public void startSearch() {
				searches.add(new Thread(super::startSearch));
				searches.get(searches.size() - 1).start();
			}
		};

		SamsungInteractiveTV tv = new SamsungInteractiveTV();
		dm.DetectTV(tv, false);
		Loopback.waitFor(() -> commands.contains("wait_finished"));
		assertNotNull(tv.getSender());

		// Clearing the list makes the second wait depend on a new "wait_finished" from validation,
		// not the one detection sent.
		commands.clear();
		SamsungInteractiveTV validated = new SamsungInteractiveTV();
		dm.ValidateTV(validated);
		Loopback.waitFor(() -> commands.contains("wait_finished"));
		assertNotNull(validated.getSender());
		// Joining keeps any search thread from running past the end of the test.
		for (Thread search : searches)
			search.join();
	}

	@Test
	public void switchesAChannelReadsWhatIsOnAndOpensTheBrowser() throws Exception {
		Context ctx = Loopback.up();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		prefs.edit().putString("TV_TYPE", DeviceManager.TVType.TV_SAMSUNG.toString()).commit();
		final DeviceManager dm = DeviceManager.getInstance();
		// With TV_SAMSUNG stored and no TV object passed, detection must find the device and store
		// its urlBase.
		dm.DetectTV(null, false);
		Loopback.waitFor(() -> dm.getControlPoint() != null);
		assertEquals("http://127.0.0.2:7676", prefs.getString("urlBase", ""));
		dm.connectTV(ctx);
		SamsungInteractiveTV tv = (SamsungInteractiveTV) dm.getCurrentDevice();

		Node list = tv.GetChannelList();
		ChannelDisplay pro = null;
		// pro is found by DispChName and stays null if ProSieben is missing.
		for (int i = 0; i < list.getNNodes(); i++) {
			if ("ProSieben".equals(list.getNode(i).getNodeValue("DispChName")))
				pro = new ChannelDisplay(list.getNode(i));
		}
		// The record length is taken before the switch so the wait can see the new entry, which
		// must end with channel number 5 and the name.
		final int channels = recorded("channel");
		assertTrue(tv.switchChannelTo(pro, ctx));
		Loopback.waitFor(() -> recorded("channel") > channels);
		assertTrue(Loopback.get(TV_RECORDS + "channel").endsWith("5 ProSieben\n"));
		assertTrue(tv.isConnected());
		InteractiveTV.CurrentProgramInfo info = tv.getCurrentProgramInfo();
		assertEquals("ProSieben", info.stationName);
		assertTrue(info.nameShow.length() > 0);

		// The same length check proves that a new browser entry ends with the requested URL.
		final int opened = recorded("browser");
		tv.showVideo("http://media-host.example/video/embed.php");
		Loopback.waitFor(() -> recorded("browser") > opened);
		assertTrue(Loopback.get(TV_RECORDS + "browser").endsWith("http://media-host.example/video/embed.php\n"));
	}
}
