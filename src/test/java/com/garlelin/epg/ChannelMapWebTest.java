package com.garlelin.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.garlelin.Loopback;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The channel map filled from the (stand-in) EPG web service: channel list and programme. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class ChannelMapWebTest {

	private final ChannelMap map = new ChannelMap();

	@Before
	public void freshBroadcastManager() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private void loadGermanChannels() throws Exception {
		Loopback.up();
		Loopback.clearOfShowChange();
		map.loadDefaultChannelList("DE", false);
		Loopback.waitFor(() -> map.size() > 0);
	}

	@Test
	public void defaultListFillsTheMapWithoutRadioAndMarksDefaultsAsFavourites() throws Exception {
		loadGermanChannels();
		assertEquals(9, map.size());
		assertNull(map.find("Bayern 3"));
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
		map.loadDefaultChannelList("XX", false);
		Loopback.waitFor(() -> !errors.isEmpty());
		assertEquals(Arrays.asList("No Channels loaded"), errors);
		assertEquals(0, map.size());
	}

	@Test
	public void broadcastDataFillsTheFavouritesWithTheShowOnAirFirst() throws Exception {
		loadGermanChannels();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		map.updateBroadcastData(0, "", activity);
		Loopback.waitFor(() -> map.getLastUpdate() > 0);
		for (String name : map.getFavoriteChannelList()) {
			ChannelDisplay channel = map.find(name);
			assertTrue(name, channel.getBroadcastItemCount() > 1);
			assertTrue(name, channel.hasCurrentData());
		}
		assertEquals(0, map.find("VOX").getBroadcastItemCount());
	}

	@Test
	public void timeslotAsksForTheShowsOfThatTime() throws Exception {
		loadGermanChannels();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar primeTime = Calendar.getInstance();
		primeTime.add(Calendar.DAY_OF_MONTH, 1);
		primeTime.set(Calendar.HOUR_OF_DAY, 20);
		primeTime.set(Calendar.MINUTE, 15);
		primeTime.set(Calendar.SECOND, 0);
		map.updateBroadcastData(primeTime.getTimeInMillis() / 1000, "", activity);
		Loopback.waitFor(() -> map.getLastUpdate() > 0);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		ChannelBroadcastItem first = map.find("ZDF HD").getBroadcastItem(0);
		long start = f.parse(first.getNodeValue("StartTime")).getTime();
		long end = f.parse(first.getNodeValue("EndTime")).getTime();
		assertTrue(start <= primeTime.getTimeInMillis() && primeTime.getTimeInMillis() < end);
	}
}
