/*
 * Fills a ChannelMap from the EPG web service's default channel lists under a German locale and
 * checks its contents, its favourites and its error report. A fresh broadcast manager is set up
 * before each test. The load tests wait on the map's size or on an error broadcast, because
 * loading finishes asynchronously. The last test reads channels from preferences with no web call.
 */
package com.garlelin.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelin.Loopback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The channel map filled from the (stand-in) EPG web service's channel lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ChannelMapWebTest {

	/**
	 * JUnit creates a new test instance per test, so each test starts with an empty map.
	 */
	private final ChannelMap map = new ChannelMap();

	@Before
	public void freshBroadcastManager() throws Exception {
		Loopback.freshBroadcastManager();
	}

	@Test
	public void defaultListFillsTheMapWithoutRadioAndMarksDefaultsAsFavourites() throws Exception {
		Loopback.up();
		map.loadDefaultChannelList("DE", false);
		// loadDefaultChannelList returns before the channels arrive; this polls until some are in.
		Loopback.waitFor(() -> map.size() > 0);
		// Nine channels, and the radio station Bayern 3 is not among them.
		assertEquals(9, map.size());
		assertNull(map.find("Bayern 3"));
		// The favourites are these four, in this order.
		assertEquals(Arrays.asList("Das Erste HD", "ZDF HD", "RTL Television", "SAT.1"), map.getFavoriteChannelList());
		ChannelDisplay zdf = map.find("ZDF HD");
		assertEquals("2", zdf.getChannelNumber());
		assertEquals("http://cdn.epg-service.example/logos/big/zdf-hd.png", zdf.getPicture());
		assertTrue(zdf.getChannelHeadXML().contains("<MajorCh>2</MajorCh>"));
	}

	@Test
	public void unknownCountryLeavesTheMapEmptyAndReportsAnError() throws Exception {
		Context context = Loopback.up();
		final List<String> errors = new ArrayList<String>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (intent.hasExtra("error"))
					errors.add(intent.getStringExtra("error"));
			}
		}, new IntentFilter("garlelin"));
		// An unknown country code loads nothing and reports through a broadcast on the garlelin
		// action.
		map.loadDefaultChannelList("XX", false);
		Loopback.waitFor(() -> !errors.isEmpty());
		// Exactly one error, with this text, and the map stays empty.
		assertEquals(Arrays.asList("No Channels loaded"), errors);
		assertEquals(0, map.size());
	}

	@Test
	public void unreadableStoredChannelsLoadNoChannels() throws Exception {
		Context context = Loopback.up();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty Channels string beside a favourites string ending in a separator.
		settings.edit().putString("Channels", "").putString("Favorites", "ZDF HD;").commit();
		// load returns false and adds no channel, yet the favourites string still yields one name
		// and no empty entry for the trailing separator.
		assertFalse(map.load(settings));
		assertEquals(0, map.size());
		assertEquals(Arrays.asList("ZDF HD"), map.getFavoriteChannelList());
	}
}
