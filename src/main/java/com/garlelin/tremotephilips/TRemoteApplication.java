/*
 * Application object that owns the connection to the TV. initializeConnection replaces the
 * key-code sender kept in the DeviceManager singleton, and connectTV and detectTV create and probe
 * one SamsungInteractiveTV instance. onStartServices and onStopServices schedule and cancel a
 * repeating DeviceControlService call. Connection errors are reported as toasts posted through a
 * handler created with the application, so they reach the main thread.
 */
package com.garlelin.tremotephilips;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.garlelin.application.GarlelinApplication;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;
import com.garlelin.devices.SamsungInteractiveTV;
import com.garlelin.epg.ContentManager;
import com.garlelin.remote.KeyCodeSender;
import com.garlelin.remote.Sender;
import com.garlelin.remote.SenderFactory;
import com.garlelin.remote.TextSender;
import com.garlelin.service.DeviceControlService;
import com.garlelin.view.SendGlow;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;

public class TRemoteApplication extends GarlelinApplication {
	
	private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
	
	/**
	 * Created while the application object is constructed on the main thread, so Runnables posted
	 * here can show toasts.
	 */
	private Handler mHandler = new Handler();
	protected SamsungInteractiveTV mSS = null;
	
	DeviceManager deviceManager = null;
	ContentManager contentManager = null;
	
	protected AlarmManager mAlarm = null;
	PendingIntent pintent = null;

	@Override
	public void onCreate() {
		// GarlelinApplication.onCreate runs initSingletons once, this class's version.
		super.onCreate();
	}

	protected void initSingletons() {
		// The shared set-up: THelper.RefContext, SendGlow, the one DeviceManager and ContentManager,
		// the channel map and the image loader.
		super.initSingletons();
		mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
		
		deviceManager = DeviceManager.getInstance();
		contentManager = ContentManager.getInstance();
	}
	
	public Sender getSender() {
		return DeviceManager.getInstance().getSender();
	}
	
	public void setSender(Sender sender) {
		DeviceManager.getInstance().setSender(sender);
	}
	
	public boolean initializeConnection() {
		// The old sender is uninitialized and cleared before a new one is built, so the previous
		// connection is closed even if the rebuild fails.
		if (getSender() != null) {
			getSender().uninitialize();
		}
		setSender(null);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


		setSender(SenderFactory.createKeyCodeSender(this, prefs, null));

		try {
			// On an IOException the new sender stays set but uninitialized. The message is toasted
			// on the main thread, and the method returns false without calling InitialiseDevice.
			getSender().initialize();
		} catch (IOException e) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							e.getMessage(), Toast.LENGTH_LONG)
							.show();
				}
			});
			return false;
		}
		
		// deviceManager is the field filled by initSingletons, which must have run before this
		// call.
		deviceManager.InitialiseDevice();
		
		return true;
	}
	
	public boolean IsTVDeviceAvailable() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A TV counts as configured when the urlBase preference is non-empty; a missing key reads
		// as empty.
		String url = prefs.getString("urlBase", "");
		return !url.isEmpty();
	}

	public boolean connectTV(Context context) {
		// The single SamsungInteractiveTV is created on the first call and then reused. Every call
		// reloads its settings from the default preferences and returns true.
		if (mSS == null) {
			mSS = new SamsungInteractiveTV();
		}
		
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		mSS.LoadPreferences(settings);
		
		return true;
	}
	
	
	public boolean isTVConnected() {
		return (mSS!=null && mSS.isConnected());
	}
	
	public boolean detectTV(Context context) {
		deviceManager.setContext(context);
		// mSS is whatever connectTV created, and is null if connectTV has not yet run.
		deviceManager.DetectTV(mSS, false);
		
		return true;
	}
	
	public InteractiveTV getTVDevice() {
		return mSS;
	}
	
	public void onStartServices() {
		// Guarded by mAlarm, so repeated calls schedule only one alarm. The first run is about
		// 6000 ms from now, then roughly every 60000 ms. The alarm is inexact and wakes the
		// device, and each firing starts DeviceControlService with ACTION_ACTIVECHANNEL.
		if (mAlarm == null) {
	    	Calendar cal = Calendar.getInstance();
	        Intent nintent = new Intent(this, DeviceControlService.class);
	        nintent.putExtra(DeviceControlService.COMMAND_ACTION, DeviceControlService.ACTION_ACTIVECHANNEL);
	        pintent = PendingIntent.getService(this, 0, nintent, 0);
	        mAlarm = (AlarmManager)this.getSystemService(ALARM_SERVICE);
	        mAlarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis()+6000,1000*60, pintent);
		}
    }
    public void onStopServices() {
    	// Expects a prior onStartServices, since mAlarm is dereferenced here. Clearing it lets the
    	// next start schedule again.
    	mAlarm.cancel(pintent);
    	mAlarm = null;
    }

	private class SendTextTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... codes) {
			try {
				// If no sender is available, reconnect
				if (getSender() == null) {
					initializeConnection();
				}
				
				// Only codes[0] is sent, and only when the current sender is a KeyCodeSender.
				if (getSender() != null && getSender() instanceof KeyCodeSender) {
					TextSender textSender = (TextSender)getSender();
					textSender.sendText(codes[0]);
				}			    
				
			} catch (InterruptedException e) {

			} catch (UnknownHostException e) {
				// Network errors rebuild the connection for the next attempt and toast the message
				// on the main thread; the failed text is not resent.
				initializeConnection();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			} catch (IOException e) {
				initializeConnection();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}
	}
	
}
