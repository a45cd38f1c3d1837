/*
 * Shows the program guide as a channel list fragment, with a time-slot dropdown in the action bar
 * and a swipeable remote-control pager that slides over the list. onCreate loads the shared
 * channel map if it is empty, adds the list fragment, sets up the pager and dropdown, and
 * registers a local receiver for "garlelin" broadcasts. When started through the MAIN action, it
 * also checks WiFi, infrared and the TV host setting. Dropdown picks become a Unix timestamp for
 * the list's updateList; broadcasts from other threads drive toasts, dialog dismissal and a status
 * notification. Buttons, menu items and volume keys send commands to DeviceManager's current
 * device, and onDestroy unregisters the receiver that onCreate registered.
 */
package com.garlelin.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Log;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.adapters.RCPagerAdapter;
import com.garlelin.application.GarlelinApplication;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;
import com.garlelin.dialogs.TVHostDialog;
import com.garlelin.dialogs.VolumeDialog;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.fragments.ChannelListFragment;
import com.garlelin.model.THelper;
import com.garlelin.remote.IRSender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Activity to show the Electronic Program Guide as a channel list */
@SuppressLint("NewApi")	
public class EPGListActivity extends FragmentActivity implements
		ActionBar.OnNavigationListener {

    /**
     * Feeds the remote-control ViewPager; PageChangeListener also asks it for page titles to name
     * analytics screens.
     */
    RCPagerAdapter mDemoCollectionPagerAdapter;
    RCPagerAdapter mListPagerAdapter;
    ViewPager mViewPager;
    
	private static final String TAG = EPGListActivity.class.getSimpleName();

	/**
	 * Dismissed by the receiver when a command fails or finishes, and only after a null check, so
	 * the receiver works whether or not a dialog exists.
	 */
	private ProgressDialog progress;

	/** The currently selected item in the dropdown navigation of the ActionBar */
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	/** Reference to the fragment with the list view of the EPG */
	private ChannelListFragment mList;

	private CharSequence mTitle;
	/**
	 * Filled from R.array.option_array_epg, the same resource the dropdown adapter uses, so a
	 * dropdown position indexes the matching title in selectItem.
	 */
	private String[] mOptionTitles;

	/**
	 * Flag is set to indicate that this is the root Activity on this device.
	 * Is used to detect whether Activity was called from another Activity or not.
	 */
	private static boolean isTopmostActivity = false;
	/**
	 * Static, so the infrared switch-on prompt appears at most once per process, even when the
	 * activity is recreated.
	 */
	private static boolean mIRSwitchDlgShown = false;
	
	/**
	 * Container view of the channel list fragment
	 */
	private View mContentView;

	/**
	 * Handler to update UI via message sent from another threads
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		private Intent mIntent;

		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			// A non-empty "message" extra takes priority: when one is present, "error" and
			// "command" are not examined.
			String message = intent.getStringExtra("message");
			// Any broadcast hides the spinner that onCreate or selectItem turned on.
			setProgressBarIndeterminateVisibility(false);

			if ((message != null) && (!message.isEmpty())) {
				// 1. First check, for any message to be displayed
				THelper.toastOnUiThread(message, Toast.LENGTH_SHORT);
				Log.v(message);
			} else {

				// 2. may be it is an error
				String error = intent.getStringExtra("error");
				String command = intent.getStringExtra("command");

				if (error != null) {
					Log.e(error);

					if (progress != null) {
						progress.dismiss();
					}
					if (error.contains("EHOSTUNREACH")) {
						THelper.toastOnUiThread(R.string.error_connection_hostunreach,Toast.LENGTH_SHORT);
					} else if (error.contains("ETIMEDOUT")) {
						THelper.toastOnUiThread(R.string.error_connection_timedout,Toast.LENGTH_SHORT);
					} else if (error.contains("No Channels loaded")) {
						THelper.toastOnUiThread("Error: No Channels", Toast.LENGTH_SHORT);
					} else if (error.contains("ECONNREFUSED")) {
						if (error.contains("127.0.0.1")) {
							THelper.toastOnUiThread(R.string.error_connection_localhost, Toast.LENGTH_SHORT);
						} else {
							THelper.toastOnUiThread(R.string.error_connection_refused,Toast.LENGTH_SHORT);
						}
					} else {
						THelper.toastOnUiThread(R.string.error_default,Toast.LENGTH_SHORT);
					}
					// Every error, whatever toast it produced, is reported to analytics with the
					// full error text as the event label.
					mGaTracker.send(MapBuilder.createEvent("Error", "MainActivity", error, null).build());
				} else {
					// 3. No error - Server Command was performed successfully
					if (command != null) {
						// "wait_start" leaves any progress dialog open; only the other commands
						// dismiss it.
						if (command.contentEquals("wait_start")) {
							getResources().getText(R.string.wait_header);
							getResources().getText(R.string.wait_send_command);

						} else if (command.contentEquals("update") || command.contentEquals("connect")) {
							// After an update or connect, the dialog is closed before the
							// notification is built from the device's current channel.
							if (progress != null) {
								progress.dismiss();
							}
							// Update or connect finished -> generate notification
							showNotification();
							DeviceManager.getInstance().getCurrentDevice();
						} else {
							// just dismiss the dialog
							if (progress != null) {
								progress.dismiss();
							}
						}
					}
				}
			}
		}
	};
	/**
	 * Assigned in onCreate and used by the receiver, both dialogs and the pager listener, so none
	 * of those may run before onCreate has completed.
	 */
	private Tracker mGaTracker;
	private GoogleAnalytics mGaInstance;
	/**
	 * Platform short animation time in milliseconds, read once in onCreate.
	 */
	private int mShortAnimationDuration;

	/**
	 * Call when the activity is first created.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/**
		 * Detect whether this is the root Activity: only an Intent with the
		 * action "android.intent.action.MAIN" marks it as root, and only the
		 * root Activity sets the default preference values.
		 */
		if (isTopmostActivity == false) {
			// The flag is static, so once a MAIN launch has set it, later instances skip this
			// check and count as root as well.
			String intentStr = getIntent().getAction();
			if (intentStr != null && intentStr.contains("android.intent.action.MAIN")) {
				isTopmostActivity = true;
				/** We're on the root Activity, lets save the Preferences */
				PreferenceManager.setDefaultValues(EPGListActivity.this,R.xml.preference_main, false);
			}
		}

		/**
		 * Get argument passed by the notification.
		 */
		Bundle notifyMessage = getIntent().getExtras();
		// A tap on the notification built in showNotification reopens this activity with this
		// extra.
		if (notifyMessage != null) {
			if (notifyMessage.containsKey("NotificationMessage")) {
				notifyMessage.getString("NotificationMessage");
			}
		}

		/**
		 * Request the progress indicator and load the stored channel list.
		 */
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The channel map belongs to the ContentManager singleton and is shared. It is loaded from
		// preferences only while empty, so recreating the activity keeps the channels already in
		// memory.
		ChannelMap cMap = ContentManager.getInstance().getChannelMap();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (cMap.size() == 0) {
			cMap.load(settings);
		}

		// requestWindowFeature above must come before setContentView, which is why the progress
		// feature is requested first.
		setContentView(R.layout.activity_epg);
		setProgressBarIndeterminateVisibility(true);

		mContentView = findViewById(R.id.gv_fragment);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mShortAnimationDuration= getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Non-root instances get an Up button; onOptionsItemSelected handles it with NavUtils.
		if (isTopmostActivity == false) {
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		getActionBar().setTitle("");

		getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		// Set up the dropdown list navigation in the action bar.
		// Specify a SpinnerAdapter to populate the dropdown list.
		mOptionTitles = getResources().getStringArray(R.array.option_array_epg);
		SpinnerAdapter mSpinnerAdapter = ArrayAdapter
				.createFromResource(this, R.array.option_array_epg,
						android.R.layout.simple_spinner_dropdown_item);

		// Dropdown selections are delivered to onNavigationItemSelected, which passes the position
		// to selectItem.
		getActionBar().setListNavigationCallbacks(mSpinnerAdapter, this);

		/**
		 * Register to local broadcast messages, which will be sent by other
		 * threads (UI updates)
		 */
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("garlelin"));

		// The WiFi, infrared and host checks run only for the root instance, so activities opened
		// from elsewhere do not prompt again.
		if (isTopmostActivity == true) {
			/**
			 * Check WiFi and the TV connection
			 */
			ValidateTVConnection();
		}

		// A fresh ChannelListFragment is added on each onCreate; mList is what selectItem updates
		// and displayPager hides or shows.
		FragmentManager fragmentManager = getSupportFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    mList = new ChannelListFragment();
	    fragmentTransaction.add(R.id.gv_fragment, mList);
	    fragmentTransaction.commit();

        // The pager starts hidden behind the list; displayPager reveals it, and the transformer
        // shrinks and fades pages while they are swiped.
        mDemoCollectionPagerAdapter =
                new RCPagerAdapter(
                        getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        mViewPager.setOnPageChangeListener(new PageChangeListener()); 
        
        // Initialize and capture screen view.
    	mGaInstance = GoogleAnalytics.getInstance(this);
    	// The default tracker is stored before the first screen view, so the later event sends
    	// have a tracker to use.
    	mGaTracker = mGaInstance.getDefaultTracker();
    	mGaTracker.set(Fields.SCREEN_NAME, "EPG List");
        mGaTracker.send(MapBuilder.createAppView().build());
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Context getActionBarThemedContextCompat() {
		// On API 14 and up the action bar's themed context is returned; older versions fall back
		// to the activity itself.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			return getActionBar().getThemedContext();
		} else {
			return this;
		}
	}

	/**
	 * Restore the selected dropdown position
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// The key is optional, so a bundle without it keeps the dropdown's current selection.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			getActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		}
	}

	/** Save current instance state */
	@Override
	@SuppressLint("NewApi")
	public void onSaveInstanceState(Bundle outState) {
		// Serialize the current dropdown position.
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getActionBar().getSelectedNavigationIndex());
	}

	/** Item in actionbar dropdown list was clicked */
	@Override
	public boolean onNavigationItemSelected(int position, long id) {		
		selectItem(position);
		return true;
	}

    /**
     * Turns a dropdown position into a time of day today and reloads the list for it. With
     * position 1, "yyyy-MM-dd 20:15:00" for today is parsed in the default time zone and converted
     * to seconds. Position 0 and unknown positions leave the time empty, so timeslot 0 is passed
     * on. Positions 5 and 6 change neither the list nor the spinner.
     */
    private void selectItem(int position) {
    	// The position must be within mOptionTitles; a larger index throws before any list update.
    	setTitle(mOptionTitles[position]);
    	Calendar today = Calendar.getInstance();
   		SimpleDateFormat yearDay = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
		String timestring="";
		// Today's date comes from Android's DateFormat, and the chosen time is appended as "
		// HH:mm:ss" so the combined string matches the parser pattern below.
		String datestring=(String) DateFormat.format("yyyy-MM-dd", new Date());
		long timeslot=0;
		boolean bChangeTime=true;

    	// pick the time slot for the selected entry
		switch(position) {
    	case(1):
    		timestring = "20:15:00";
    		break;
    	case(2):
    		timestring = "22:00:00";
    		break;
    	case(3):
    		timestring = "16:00:00";
    		break;
    	case(4):
    		timestring = "18:00:00";
    		break;
    	case(5):
    		bChangeTime = false;
    		break;
    	case(6):
    		bChangeTime = false;
    		break;
    	case(0):
    	default:
    		break;
    	}
		
		if (bChangeTime == true) {
			setProgressBarIndeterminateVisibility(true);

			try {
				// An empty time skips parsing, so timeslot stays 0.
				if (!timestring.isEmpty()) {
					datestring += " " + timestring;
					today.setTime(new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
							.parse(datestring));
					today.setTimeZone(TimeZone.getDefault());
					// The value is divided by 1000 because updateList takes seconds. A
					// ParseException also leaves timeslot at 0, so the list is still updated.
					timeslot = today.getTimeInMillis() / 1000;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			 
			if (mList != null) {
				mList.updateList(timeslot);
			}
		}
    }

	public void onClick(View v) {
		// Both expand and collapse toggle on the menubar's visibility: a visible menubar means the
		// pager is shown, and a hidden one means the pager is closed again.
		if ((v.getId() == R.id.btn_menu_expand) || (v.getId() == R.id.btn_menu_collapse)) {
			View mview = findViewById(R.id.menubar_tv);
			displayPager(mview.getVisibility() == View.VISIBLE ? true : false);
		}

		else if (v.getId() == R.id.btn_volume) {
			DialogFragment dlg = new VolumeDialog();
			dlg.show(getSupportFragmentManager(), "Hello");
		} else {
			// Next button for TV interface. If none, start with the first
			// favorite channel
			if (DeviceManager.getInstance().getCurrentDevice() != null) {
				// Channel stepping works from the station name in the device's current program
				// info. btn_chdn steps to the previous favorite; every other button that reaches
				// here steps to the next one.
				String sCurChannel = DeviceManager.getInstance().getCurrentDevice().mCurrentProgramInfo.stationName;
				ChannelDisplay chan = null;
				
				if ((sCurChannel != null) && (!sCurChannel.isEmpty())) {
					if (v.getId() == R.id.btn_chdn) {
						chan = ContentManager.getInstance().getChannelMap().getPreviousFavoriteChannel(sCurChannel);
					} else {
						chan = ContentManager.getInstance().getChannelMap().getNextFavoriteChannel(sCurChannel);
					}
				} else if (!ContentManager.getInstance().getChannelMap().getFavoriteChannelList().isEmpty()) {
					// With no current station, switching starts at the first favorite, if one
					// exists.
					sCurChannel = ContentManager.getInstance().getChannelMap().getFavoriteChannelList().get(0);
					// The first favorite name is looked up in the channel map; a name missing from
					// the map gives null, and nothing is switched.
					chan = ContentManager.getInstance().getChannelMap().get(sCurChannel);
				}
				// No switch happens without a resolved channel, for example when there is no
				// current station and the favorites list is empty.
				if (chan != null)
					DeviceManager.getInstance().getCurrentDevice().switchChannelTo(chan, EPGListActivity.this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * Start the application services
		 */
		((GarlelinApplication) getApplication()).onStartServices();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate, so broadcasts no longer reach a
		// destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	public void showNotification() {

		// The preset channel and description texts are used only when there is no current device.
		// With a device, an exception from getCurrentChannelName keeps the preset name. A null
		// name returns early, and no notification is posted.
		InteractiveTV mTV = DeviceManager.getInstance().getCurrentDevice();
		String curChannel = "Das Erste HD";
		String epgDescription = "G\u00fcnter Jauch";
		
		if (mTV != null) {
			try {
				curChannel = mTV.getCurrentChannelName();
			} catch(Exception e) {
				e.printStackTrace();
			}
			if (curChannel == null) {
				return;
			}
			
			// The description becomes the matched channel's title; if the channel is not in the
			// map, the preset description stays.
			ChannelDisplay mChannel = ContentManager.getInstance().getChannelMap().find(curChannel);
			if (mChannel != null) {
				epgDescription = mChannel.getTitle();
			}
		}
		Intent intent = new Intent(this, EPGListActivity.class);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
		// 0, so a tap always delivers this extra.
		intent.putExtra("NotificationMessage", "Hello");
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// build notification
		Notification mNotification = new Notification.Builder(this)
				.setContentTitle(epgDescription)

				.setContentText(curChannel)

				.setSmallIcon(R.drawable.drw_icn_linear_now_on_tv)
				.setContentIntent(pIntent).build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Notification id 0 is fixed, so each call replaces the previous notification, and
		// FLAG_AUTO_CANCEL removes it when tapped.
		notificationManager.notify(0, mNotification);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		// The preference is read on every key event, so changing "volumeKeys" takes effect without
		// restarting the activity.
		Boolean reflectVolumeKeys = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("volumeKeys", false);

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Only ACTION_DOWN is forwarded and consumed, one key per press, and only to a current
			// device. Volume events that are not forwarded skip super and are reported as unhandled.
			if (reflectVolumeKeys && (action == KeyEvent.ACTION_DOWN) && DeviceManager.getInstance().getCurrentDevice() != null) {
				// forward volume up to the TV
				DeviceManager.getInstance().getCurrentDevice().sendKey(Integer.valueOf(7), this);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (reflectVolumeKeys && (action == KeyEvent.ACTION_DOWN) && DeviceManager.getInstance().getCurrentDevice() != null) {
				// forward volume down to the TV
				DeviceManager.getInstance().getCurrentDevice().sendKey(Integer.valueOf(11), this);
				return true;
			}
			break;
		default:
			// Every key other than the two volume keys gets the default dispatch.
			return super.dispatchKeyEvent(event);
		}
		return false;
	}

	/**
	 * With bShow true, the pager slides in from the right in landscape or from the bottom in
	 * portrait, and the action bar hides; in portrait the menubar and list fragment are hidden
	 * too. With bShow false, the pager slides out and the menubar, action bar and list are shown
	 * again in either orientation.
	 */
	@SuppressLint("NewApi")
	void displayPager(boolean bShow) {
		boolean bLandscape;
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    bLandscape = true;
		} else {
		    bLandscape = false;
		}
        
        if (bShow) {
        	if (!bLandscape) {
				View mview = findViewById(R.id.menubar_tv);
				Animation mAnimationMenubar = AnimationUtils.loadAnimation(this,  R.anim.slide_out_bottom);
				if (mview != null) {
					mview.startAnimation(mAnimationMenubar);
					mview.setVisibility(View.GONE);
				}
        	}

    		// The animation is chosen per orientation, so landscape uses horizontal slides and
    		// portrait uses vertical ones.
    		Animation mAnimationPager = AnimationUtils.loadAnimation(this,  bLandscape ? R.anim.slide_in_right : R.anim.slide_in_bottom);
			mViewPager.startAnimation(mAnimationPager);
        	mViewPager.setVisibility(View.VISIBLE);
    		// ActionBar appeared in API 11, hence the version check before hiding or showing it.
    		if (Build.VERSION.SDK_INT >= 11) {
    			getActionBar().hide();
    		}

			// Only portrait hides the list; in landscape the list fragment stays shown alongside
			// the pager.
			if (!bLandscape) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(mList);
				ft.commit();
			}
        } else {

        	// Hide the remote pager and show the channel list again
    		Animation mAnimationPager = AnimationUtils.loadAnimation(this,  bLandscape ? R.anim.slide_out_right : R.anim.slide_out_bottom);
			mViewPager.startAnimation(mAnimationPager);
        	mViewPager.setVisibility(View.GONE);

			View mview = findViewById(R.id.menubar_tv);
			Animation mAnimationMenubar = AnimationUtils.loadAnimation(this,  R.anim.slide_in_bottom);
			if (mview != null) {
				mview.startAnimation(mAnimationMenubar);
				mview.setVisibility(View.VISIBLE);
			}
    		if (Build.VERSION.SDK_INT >= 11) {
    			getActionBar().show();
    		}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.show(mList);
			ft.commit();
		}

	}

	@Override
	public void onBackPressed() {
    	// Back closes an open remote pager first; only a second press reaches the default back
    	// handling.
    	if (mViewPager.getVisibility() == View.VISIBLE) {
    		displayPager(false);
    	} else {
    		super.onBackPressed();
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_content_vod, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Each branch handles one menu id, and the method returns true for every item, including
		// ones that match no branch.
		if (itemId == R.id.menu_settings) {
			startActivity(new Intent(EPGListActivity.this,
					PreferencesMainActivity.class));

		} else if (itemId == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);

		} else if (itemId == R.id.menu_zap) {
			startActivity(new Intent(EPGListActivity.this, ZapActivity.class));

		} else if (itemId == R.id.menu_edit_channellist) {
			startActivity(new Intent(EPGListActivity.this,ChannelListEditActivity.class));

		} else if (itemId == R.id.menu_detecttv) {
			DialogFragment dlg = new TVHostDialog();
			dlg.show(getSupportFragmentManager(), "");
			
		} else if (itemId == R.id.menu_remote) {
			displayPager(true);
			
		} else if (itemId == R.id.menu_mute) {
			// Mute and TV-off send fixed key codes to the current device and do nothing when no
			// device is set.
			InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
			if (iTV != null)
				iTV.sendKey(Integer.valueOf(15), this);

		} else if (itemId == R.id.menu_tv_off) {
			InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
			if (iTV != null)
				iTV.sendKey(Integer.valueOf(2), this);
			
		} else if (itemId == R.id.menu_startvideo && DeviceManager.getInstance().getCurrentDevice() != null) {
			// Video playback is requested only when a current device exists.
			DeviceManager.getInstance().getCurrentDevice().showVideo("https://www.youtube.com/embed/grvJxoOjuXA?autoplay=1&fs=1");
		}

		return true;
	}


	/**
	 * An inner, non-static fragment, so its buttons can call the activity's ValidateTVConnection
	 * and mGaTracker. By default it asks to enable WiFi, with Retry and Cancel buttons.
	 */
	@SuppressLint("ValidFragment")
	public class InfoDialogFragment extends DialogFragment {

		Integer idMessage = R.string.preference_enable_wifi;
		Integer idPosButton = R.string.retry;
		Integer idNegButton = R.string.cancel;

		/**
		 * The new ids take effect only if this is called before the dialog is created, because
		 * onCreateDialog reads them.
		 */
		public void SetText(Integer idNewMessage, Integer idNewPosButton,
				Integer idNewNegButton) {
			idMessage = idNewMessage;
			idNegButton = idNewNegButton;
			idPosButton = idNewPosButton;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(idMessage)
					.setPositiveButton(idPosButton,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Retry runs the whole validation again, so the infrared
									// prompt and the host check are evaluated once more as well.
									ValidateTVConnection();
								}
							})
					.setNegativeButton(idNegButton,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									 // Cancel only records an analytics event and leaves WiFi as
									 // it is.
									 mGaTracker.send(MapBuilder.createEvent("UX", "No Wifi", "off", null).build());
								}
							});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Check the WiFi state, offer to switch the TV on via infrared, detect
	 * infrared support and ask for the TV host if none is set.
	 */
	private void ValidateTVConnection() {
		// WiFi counts as missing if it is disabled or has IP address 0. The method does not stop
		// there: the infrared and host checks below run in either case.
		WifiManager wmgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if ((!wmgr.isWifiEnabled()) || (wmgr.getConnectionInfo().getIpAddress() == 0)) {
			// Devices below API 11 get a toast instead of the dialog fragment.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				DialogFragment newFragment = new InfoDialogFragment();
				newFragment.show(getSupportFragmentManager(), "wifi");
			} else {
				THelper.toastOnUiThread(R.string.preference_enable_wifi, Toast.LENGTH_SHORT);
			}
		}
		
		/** Offer to switch the TV on via infrared */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		final boolean bIRAvailable = prefs.getBoolean("irAvailable", false);
		final boolean bIRDefault = prefs.getBoolean("irOnStart", false);
		// The prompt needs both saved infrared flags and must not have been shown yet in this
		// process.
		if ((bIRAvailable == true) && (bIRDefault == true) && (mIRSwitchDlgShown == false)) {
			mIRSwitchDlgShown = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dlg_ir_title)
			.setMessage(R.string.dlg_ir_question)
			.setNegativeButton(android.R.string.no, null)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The sender is initialised with the application context before sending code
					// 2. A send failure is only logged, and the analytics event is sent either
					// way.
					IRSender mIr = new IRSender();
					mIr.Initialise(getApplicationContext());
					try{
						mIr.sendCode(2) ;
					} catch(Exception e) {
						e.printStackTrace();
					}
					mGaTracker.send(MapBuilder.createEvent("ui_action", "infrared", "on", null).build());
				}
			});
			AlertDialog d = builder.create();
			d.show();
		}
		
		// Initialize if IR support is available
		if (!prefs.getBoolean("irAvailabilityChecked", false)) {
			// The probe runs once per installation: irAvailabilityChecked is set whatever the
			// result, so a failed Initialise is never retried. On success, both infrared flags are
			// set. Because the prompt above was checked earlier, it first appears on a later
			// validation, not in this call.
			SharedPreferences.Editor edit = prefs.edit();
			IRSender mIr = new IRSender();
			if (mIr != null) {
				if (mIr.Initialise(this)) {
					edit.putBoolean("irAvailable", true);
					edit.putBoolean("irOnStart", true);
				}
			}
			edit.putBoolean("irAvailabilityChecked", true);
			// commit writes synchronously, so the flags are stored before DeviceManager prepares
			// infrared.
			edit.commit();
			DeviceManager.getInstance().prepareIR();
		}
		
		String sendHost = prefs.getString("serverHost", "");
		// An empty host or the factory default sender opens TVHostDialog, so the user is asked to
		// choose a TV.
		if ("".equals(sendHost) || (sendHost != null && sendHost.equals(DeviceManager.PREFS_SENDER_FACTORY_DEFAULT))) {
			DialogFragment dlg = new TVHostDialog();
			dlg.show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * Reports each selected remote page to analytics as a screen view named after the adapter's
	 * page title.
	 */
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

	  @Override
	  public void onPageSelected(int position) {
		mGaTracker.set(Fields.SCREEN_NAME, String.valueOf(mDemoCollectionPagerAdapter.getPageTitle(position)));
	    mGaTracker.send(MapBuilder.createAppView().build());
	  }

	}
	
	/**
	 * Shrinks and fades pages as they move away from the center. For a 1000×1600 page at position
	 * 0.5, scale = max(0.85, 0.5) = 0.85 and alpha = 0.5 + 0/0.15 × 0.5 = 0.5. The margins are 120
	 * vertical and 75 horizontal, so translationX = −75 + 60 = −15. At position 0.1, scale is 0.9
	 * and alpha about 0.67.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	    private static final float MIN_SCALE = 0.85f;
	    private static final float MIN_ALPHA = 0.5f;
	    
		@Override
		@SuppressLint("NewApi")
		public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();
	        int pageHeight = view.getHeight();

	        // Pages more than one width away are fully transparent; only positions within [−1, 1]
	        // get scaled.
	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);

	        } else if (position <= 1) { // [-1,1]
	            // Modify the default slide transition to scale the page (shrink to
	            // center instead of only off to the side).
	            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
	            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
	            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
	            // Pages left of center shift right and pages right of center shift left, pulling
	            // the shrunken pages toward the middle.
	            if (position < 0) {
	                view.setTranslationX(horzMargin - vertMargin / 2);
	            } else {
	                view.setTranslationX(-horzMargin + vertMargin / 2);
	            }

	            // Scale the page down (between MIN_SCALE and 1).
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);

	            // Fade the page (between MIN_ALPHA and 1).
	            view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE)/ (1 - MIN_SCALE) * (1 - MIN_ALPHA));

	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}
}
