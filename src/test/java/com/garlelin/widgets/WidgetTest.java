package com.garlelin.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ContentManager;
import com.garlelin.epg.ChannelMap;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.ir.ShadowConsumerIrManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private static final String KEYS = "http://127.0.0.2:1925/standin/keys";

	/** The stored Philips TV and IR code set, as the main screen and the IR set-up leave them. */
	private static Context storedTv() throws Exception {
		Context ctx = Loopback.up();
		JSONObject power = new JSONObject().put("frequency", 36000).put("pattern", new JSONArray("[900,900,1800]"));
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("keyCodeSenderFactory", DeviceManager.PREFS_SENDER_FACTORY_PHILIPS)
				.putString("TV_TYPE", "TV_PHILIPS").putString("serverHost", "127.0.0.2")
				.putString("irCodeset", new JSONArray().put(new JSONObject().put("name", "KEY_POWER").put("codedata", power.toString())).toString())
				.commit();
		return ctx;
	}

	private static int lines(String text) {
		return text.isEmpty() ? 0 : text.split("\n").length;
	}

	private static List<String> newKeys(int before) throws Exception {
		List<String> all = Arrays.asList(Loopback.get(KEYS).split("\n"));
		return all.subList(Math.min(before, all.size()), all.size());
	}

	/** In a process the widget starts (no device yet), each button sends its key; power goes by IR. */
	@Test
	public void buttonsSendTheirKeys() throws Exception {
		Context ctx = storedTv();
		assertNull(DeviceManager.getInstance().getCurrentDevice());
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		View widget = widgets.getViewFor(widgets.createWidget(GarlelinWidgetProvider.class, R.layout.widget_tv));
		final int before = lines(Loopback.get(KEYS));
		int transmits = ShadowConsumerIrManager.getTransmitCount();

		for (int id : new int[] { R.id.btn_mute, R.id.btn_voldn, R.id.btn_volup, R.id.btn_chdn, R.id.btn_chup, R.id.btn_pwr_off })
			widget.findViewById(id).performClick();
		Loopback.waitFor(() -> newKeys(before).containsAll(Arrays.asList("Mute", "VolumeDown", "VolumeUp", "ChannelStepDown", "ChannelStepUp")));
		assertEquals(transmits + 1, ShadowConsumerIrManager.getTransmitCount());
		assertEquals(1800, ShadowConsumerIrManager.getLastPattern()[2]);
	}

	/** The header shows the station the TV was switched to. */
	@Test
	public void headerShowsCurrentStation() throws Exception {
		Context ctx = storedTv();
		DeviceManager.getInstance().connectTV(ctx);
		ChannelMap map = ContentManager.getInstance().getChannelMap();
		map.loadDefaultChannelList("DE", true);
		Loopback.waitFor(() -> !map.getFavoriteChannelList().isEmpty());
		ChannelDisplay channel = map.get(map.getFavoriteChannelList().get(1));
		DeviceManager.getInstance().getCurrentDevice().switchChannelTo(channel, ctx);

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
		View widget = widgets.getViewFor(widgets.createWidget(GarlelinWidgetProvider.class, R.layout.widget_tv));
		assertEquals(channel.getChannelName(), ((TextView) widget.findViewById(R.id.channelHeader)).getText().toString());
	}
}
