/*
 * Drives a home-screen TV remote widget: onUpdate inflates the widget_tv layout for every
 * instance, shows the current device's station name and attaches a broadcast PendingIntent to each
 * button that targets this same provider. Each intent carries a key code in its "KEY" extra, so a
 * tap comes back through onReceive, which connects the stored TV if no device is current, forwards
 * the code and records an analytics event. Power goes through switchTVOnOff, which prefers
 * infrared and falls back to the device. All device access goes through the DeviceManager
 * singleton.
 */
package com.garlelin.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Log;
import com.google.analytics.tracking.android.MapBuilder;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ContentManager;
import com.garlelin.model.THelper;
import com.garlelin.remote.CSeriesButtons;
import com.garlelin.remote.IRSender;

import java.io.IOException;
import java.net.UnknownHostException;

public class GarlelinWidgetProvider extends AppWidgetProvider {

	/**
	 * Action strings set on the button intents built in onUpdate and matched in onReceive; the key
	 * to send travels separately in the "KEY" int extra, so several buttons can share one action.
	 */
	public static String ACTION_CLICK = "CLICK";
	public static String ACTION_MUTE = "MUTE";
	public static String ACTION_CHUP = "CHUP";
	public static String ACTION_CHDN = "CHDN";
	public static String ACTION_POWER_ON = "POWER_ON";

	@SuppressLint("NewApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context,
				GarlelinWidgetProvider.class);

		// Updates every instance of this provider known to the manager, not only the ids passed in
		// appWidgetIds.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			// getAppWidgetOptions exists only from Jelly Bean (API 16), so older platforms skip
			// this block.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			{
				// Reads the host category of the widget; the value is not used.
				Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
				options.getInt(android.appwidget.AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
			}

			RemoteViews remoteViews = new RemoteViews(context
					.getPackageName(),
					R.layout.widget_tv);

			// Cleared first so that, with no device available or a null station name, the header
			// shows empty text.
			remoteViews.setTextViewText(R.id.channelHeader, "");
			if (DeviceManager.getInstance().isDeviceAvailable()) {
				String s = DeviceManager.getInstance().getCurrentDevice().mCurrentProgramInfo.stationName;
				if (s != null)
					remoteViews.setTextViewText(R.id.channelHeader, s);
			}

			// The numbers in the "KEY" extras are the codes onReceive hands to sendKey or, for 2,
			// to switchTVOnOff.
			Intent muteintent = new Intent(context, GarlelinWidgetProvider.class);
			muteintent.setAction(ACTION_MUTE);
			muteintent.putExtra("KEY", 15);

			Intent voldnintent = new Intent(context, GarlelinWidgetProvider.class);
			voldnintent.setAction(ACTION_MUTE);
			voldnintent.putExtra("KEY", 11);

			Intent volupintent = new Intent(context, GarlelinWidgetProvider.class);
			volupintent.setAction(ACTION_MUTE);
			volupintent.putExtra("KEY", 7);

			Intent chdnintent = new Intent(context, GarlelinWidgetProvider.class);
			chdnintent.setAction(ACTION_CHDN);
			chdnintent.putExtra("KEY", 16);

			Intent chupintent = new Intent(context, GarlelinWidgetProvider.class);
			chupintent.setAction(ACTION_CHUP);
			chupintent.putExtra("KEY", 18);

			Intent onintent = new Intent(context, GarlelinWidgetProvider.class);
			onintent.setAction(ACTION_POWER_ON);
			onintent.putExtra("KEY", 2);

			// Mute, volume down and volume up share ACTION_MUTE, and PendingIntent matching
			// ignores extras, so the distinct request codes 18, 11 and 7 keep three separate
			// PendingIntents; with one shared code all three buttons would deliver the same KEY.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 18, muteintent, 0);
			remoteViews.setOnClickPendingIntent(R.id.btn_mute, pendingIntent);

			PendingIntent voldnIntent = PendingIntent.getBroadcast(context, 11, voldnintent, 0);
			remoteViews.setOnClickPendingIntent(R.id.btn_voldn, voldnIntent);

			PendingIntent volupIntent = PendingIntent.getBroadcast(context, 7, volupintent, 0);
			remoteViews.setOnClickPendingIntent(R.id.btn_volup, volupIntent);

			PendingIntent onIntent = PendingIntent.getBroadcast(context, 2, onintent, 0);
			remoteViews.setOnClickPendingIntent(R.id.btn_pwr_off, onIntent);

			// Channel down and up both use request code 0 but differ in action, so they still map
			// to separate PendingIntents.
			PendingIntent chdnIntent = PendingIntent.getBroadcast(context, 0, chdnintent, 0);
			remoteViews.setOnClickPendingIntent(R.id.btn_chdn, chdnIntent);

			PendingIntent chupIntent = PendingIntent.getBroadcast(context, 0, chupintent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.btn_chup, chupIntent);

			// Tell the AppWidgetManager to perform an update on the current
			// widget
			appWidgetManager.updateAppWidget(widgetId, remoteViews);

		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts, such as updates, to onUpdate;
		// only the button actions matter in the check below.
		super.onReceive(context, intent);

		if (intent.getAction().equals(ACTION_CLICK)
				|| intent.getAction().equals(ACTION_CHDN)
				|| intent.getAction().equals(ACTION_CHUP)
				|| intent.getAction().equals(ACTION_MUTE)
				|| intent.getAction().equals(ACTION_POWER_ON)
				) {

			// A missing extra gives 0, which takes the default branch.
			int extra = intent.getIntExtra("KEY", 0);
			// A process the widget starts has no device yet: connect the stored one as the main screen does.
			if (DeviceManager.getInstance().getCurrentDevice() == null)
				DeviceManager.getInstance().connectTV(context);
			// Only 2 takes a different path; 15, 16, 18 and any other code, such as the volume
			// codes 11 and 7, go straight to the device with a null context.
			switch(extra)
			{
				case (2) : {
					switchTVOnOff(context);
				}
				break;
				case(15) : {
					DeviceManager.getInstance().getCurrentDevice().sendKey(extra, null);
				}
				break;
				case(16) :
				case(18) : {
					DeviceManager.getInstance().getCurrentDevice().sendKey(extra, null);
				}
				break;
				default : {
					DeviceManager.getInstance().getCurrentDevice().sendKey(extra, null);
				}
			}

			// The event label is the name CSeriesButtons.MAPPINGS holds for the sent key code,
			// tagged with the "Widget" screen dimension.
			GoogleAnalytics.getInstance(null).getDefaultTracker()
					.send(MapBuilder
							.createEvent("ui_action",
									"widget_button", CSeriesButtons.MAPPINGS.get(extra).name(),
									null).set("&cd", "Widget").build());
		}
	}

	/**
	 * Tries infrared first: when IRSender initialises, code 2 goes out over IR, send failures are
	 * only printed, and an "infrared" event is logged; otherwise key 2 goes to the current device,
	 * this time with the context.
	 */
	protected void switchTVOnOff(Context context)
	{
		IRSender irsender = new IRSender();
		if (irsender != null && irsender.Initialise(context)) {
			try {
				irsender.sendCode(2);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			GoogleAnalytics.getInstance(null).getDefaultTracker()
					.send(MapBuilder
							.createEvent("ui_action",
									"widget_button", "infrared",
									null).set("&cd", "Widget").build());

		} else {
			DeviceManager
					.getInstance()
					.getCurrentDevice()
					.sendKey(
							2,
							context);
		}
	}

	/**
	 * Picks a favorite channel relative to the station now showing: with a null or empty station
	 * name it takes the first favorite, otherwise the previous or next one according to bUp, and
	 * switches only when the channel map returns an entry, logging an error otherwise.
	 */
	protected void switchChannel(boolean bUp) {
		String current = DeviceManager.getInstance().getCurrentDevice().mCurrentProgramInfo.stationName;
		ChannelDisplay ni;
		if (current == null || current.isEmpty()) {
			current = ContentManager.getInstance().getChannelMap()
					.getFavoriteChannelList().get(0);
			ni = ContentManager.getInstance().getChannelMap().get(current);
		} else {
			if (!bUp) {
				ni = ContentManager.getInstance().getChannelMap()
						.getPreviousFavoriteChannel(current);
			} else {
				ni = ContentManager.getInstance().getChannelMap()
						.getNextFavoriteChannel(current);
			}
		}
		if (ni != null) {
			DeviceManager.getInstance().getCurrentDevice()
					.switchChannelTo(ni, THelper.RefContext);
		} else Log.e("switchChannel: ChannelInfo not found");
	}

}
