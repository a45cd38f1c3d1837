/*
 * Builds process-wide state when the application starts, and runs a repeating service request on
 * demand. onCreate calls initSingletons, which sets up analytics, the device and content managers,
 * the channel map and the shared image loader. onStartServices and onStopServices share mAlarm and
 * pintent: a start schedules a repeating alarm only while mAlarm is null, and a stop cancels it
 * and clears mAlarm so a later start schedules again.
 */
package com.garlelin.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ContentManager;
import com.garlelin.model.THelper;
import com.garlelin.service.DeviceControlService;
import com.garlelin.view.SendGlow;

import java.util.Calendar;

public class GarlelinApplication extends Application {
	private GoogleAnalytics mGaInstance;

	private Tracker mGaTracker;

	private Handler mHandler = new Handler();

	DeviceManager deviceManager = null;

	ContentManager contentManager = null;

	protected AlarmManager mAlarm = null;

	PendingIntent pintent = null;

	@Override
	public void onCreate() {
		super.onCreate();

		initSingletons();
	}

	protected void initSingletons() {
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker("UA-00000000-1");

		THelper.RefContext = getApplicationContext();

		SendGlow.init(this);
		deviceManager = new DeviceManager(getApplicationContext());
		deviceManager.setContext(this);

		contentManager = new ContentManager(getApplicationContext());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Saved channels are loaded first, so the country default below is used only when the
		// saved map is empty.
		contentManager.getChannelMap().load(prefs);

		// Fall back to the default channel list for the device's country
		if (ContentManager.getInstance().getChannelMap().size() <= 0) {
			final Resources resources = getResources();
			Configuration conf = resources.getConfiguration();
			// The locale's country code, such as "DE", chooses which default list is loaded.
			String country = conf.locale.getCountry();
			ContentManager.getInstance().getChannelMap().loadDefaultChannelList(country, true);
		}

		// universal-image-loader configuration
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).showStubImage(R.drawable.empty).showImageOnFail(R.drawable.empty)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		// Loader threads run below normal priority, memory keeps one size per image, disc cache
		// names are MD5 hashes, and the newest request is served first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).
				defaultDisplayImageOptions(defaultOptions).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		// This must run before any displayImage call, such as the one in the content list adapter.
		ImageLoader.getInstance().init(config);
	}

	public void onStartServices() {
		// The null check keeps a second start call from scheduling a second alarm.
		if (mAlarm == null) {
			Calendar cal = Calendar.getInstance();
			Intent nintent = new Intent(this, DeviceControlService.class);
			nintent.putExtra(DeviceControlService.COMMAND_ACTION, DeviceControlService.ACTION_ACTIVECHANNEL);
			// An equal intent with request code 0 yields the same PendingIntent, so cancel in
			// onStopServices matches the one scheduled here.
			pintent = PendingIntent.getService(this, 0, nintent, 0);
			mAlarm = (AlarmManager) getSystemService(ALARM_SERVICE);

			// first run 6 seconds from now, then roughly every minute
			mAlarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 6000, 1000 * 60, pintent);
		}
	}

	public void onStopServices() {
		if (mAlarm != null) {
			// Clearing mAlarm lets the next onStartServices build and schedule a fresh intent.
			if (pintent != null)
				mAlarm.cancel(pintent);
			mAlarm = null;
		}
	}
}
