/*
 * Runs the main screen of a TV remote control. It fixes the TV type and key sender factory in
 * shared preferences, binds the app's background service, checks Wi-Fi and the stored TV host, and
 * shows a channel grid next to a two-page pager of keypad and navigation fragments. displayPager
 * switches between the grid and the pager, while onClick, the options menu and the volume keys
 * send keys or channel switches to the current device held by DeviceManager. Status and errors
 * from other code arrive as local broadcasts on the "garlelin" action and are shown through
 * showToast. Most user actions are also reported to Google Analytics through the one tracker
 * created in onCreate.
 */
package com.garlelin.tremotephilips;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Log;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.activities.ChannelListEditActivity;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.SamsungInteractiveTV;
import com.garlelin.dialogs.TVHostDialog;
import com.garlelin.dialogs.VolumeDialog;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ContentManager;
import com.garlelin.fragments.ChannelGridFragment;
import com.garlelin.fragments.DlnaDeviceFragment;
import com.garlelin.fragments.RCKeypadFragment;
import com.garlelin.fragments.RCNavpadFragment;
import com.garlelin.player.GPlayer;
import com.garlelin.remote.IRSender;
import com.garlelin.service.GarlelinService;

import de.quist.app.errorreporter.ReportingFragmentActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PhilipsMainActivity extends ReportingFragmentActivity 
    implements ActionBar.OnNavigationListener {
	
	private static final String TAG = PhilipsMainActivity.class.getSimpleName();
	
	/**
	 * Set to true by the private onServiceConnected helper and back to false in
	 * onServiceDisconnected; nothing else changes it.
	 */
	private boolean mServiceBound;
    private boolean mInitDone;

    private GoogleAnalytics mGaInstance;
    
	private Tracker mGaTracker;

	/**
	 * Dismissed by mMessageReceiver on every error and on every command other than wait_start; it
	 * is null-checked there because it may not be set.
	 */
	private ProgressDialog progress;
	
	private static boolean mIRSwitchDlgShown = false;

    ProgressBar mProgressBar;
    ViewPager mViewPager;
    MainAdapter mDemoCollectionPagerAdapter;
    /**
     * Added once in onCreate and afterwards only hidden or shown by displayPager; onBackPressed
     * checks its visibility and onClick opens its channel edit dialog.
     */
    ChannelGridFragment mChannelGrid;
    private boolean initialized;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_philips_main);
		
		final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name_actionbar);
        actionBar.setSubtitle("for Philips TV");
        
        // force Phone Devices into portrait mode
        if(!DeviceManager.isTabletDevice(this)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        // Register preference defaults
        PreferenceManager.setDefaultValues(this, R.xml.preference_main, false);
        
		// setDefaultValues with readAgain false writes the defaults from preference_main only on
		// the first run, so values the user has changed are kept on later starts.
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(this);
		
		// define the correct protocol factory for this controller type
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("keyCodeSenderFactory", DeviceManager.PREFS_SENDER_FACTORY_PHILIPS);
		editor.putString("TV_TYPE", DeviceManager.TVType.TV_PHILIPS.toString());
		// commit stores the sender factory and this screen's TV type synchronously, before
		// DeviceManager is set up and before ValidateTVConnection reads the same preferences.
		editor.commit();
		
		// Init manager
		DeviceManager.getInstance().setType(DeviceManager.TVType.TV_PHILIPS);
        
        // Bind to the service
        Intent bindServiceIntent = new Intent(getApplicationContext(), GarlelinService.class);
        // Binding goes through the application context and is released in onDestroy;
        // mServiceBound is set once the connection callback arrives.
        getApplicationContext().bindService(bindServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        
        // All status from the service and device code arrives on the "garlelin" action; onClick
        // also posts its own errors here so they share one display path.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
        	      new IntentFilter("garlelin"));
        
        // remote control pager
        mDemoCollectionPagerAdapter = new MainAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        // ZoomOutPageTransformer shrinks and fades pages during a swipe; the true argument asks
        // the pager to draw its pages in reverse order.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        // Each page change reports that page's title as the Analytics screen name.
        mViewPager.setOnPageChangeListener(new PageChangeListener());
        
        // ensure a valid Wifi connection exists
        ValidateTVConnection();

        // channelgrid stuff
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        // The grid fragment is added to gv_fragment each time the activity is created, and
        // mChannelGrid keeps the instance added here for displayPager and onClick.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        // Add the channel grid fragment to this activity.
        mChannelGrid = new ChannelGridFragment();
        fragmentTransaction.add(R.id.gv_fragment, mChannelGrid);
        
        // Commit changes
        fragmentTransaction.commit();
        
        // The tracker is kept in mGaTracker and reused by onResume, the pager listener, the
        // receiver and the dialogs, so it has to be set here before any of them run.
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getDefaultTracker();
        // The "&sc" parameter set to "start" marks this event as the start of a new Analytics
        // session.
        mGaTracker.send(MapBuilder.createEvent("UX", "appstart", null, null)
        		.set("&sc", "start")
        		.build());
        
        
        // Report app view in Google Analytics.
        mGaTracker.set(Fields.SCREEN_NAME, "Home");
        mGaTracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Backward-compatible version of {@link ActionBar#getThemedContext()} that
	 * simply returns the {@link android.app.Activity} if
	 * <code>getThemedContext</code> is unavailable.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private Context getActionBarThemedContextCompat()
	{
		// getThemedContext only exists from this API level on; older versions fall back to the
		// activity itself as the context.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return getActionBar().getThemedContext();
		}
		else
		{
			return this;
		}
	}
	
	/**
	 * The key is checked first because the bundle may not contain a navigation position.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore the previously serialized current dropdown position.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM))
		{
			getActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// the dropdown position is not saved
	}
	
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

	private Handler mHandler = new Handler();
	
	TextView contentView = null;
	
	@Override
	protected void onResume()
	{
		super.onResume();

        // With a stored host this reconnects every time the activity comes to the front; on a
        // fresh start onCreate has already reached connectTV through ValidateTVConnection, so
        // connectTV runs again here.
        SharedPreferences srvr = PreferenceManager.getDefaultSharedPreferences(this);
        String serverHost = srvr.getString("serverHost", "");
        // An empty "serverHost" means no TV has been chosen yet; nothing connects here, and the
        // host prompt comes from ValidateTVConnection.
        if (!serverHost.isEmpty())
        {
        	// valid server IP address stored
        	DeviceManager.getInstance().connectTV(this);
        }
        
        // Report app view in Google Analytics.
        mGaTracker.set(Fields.SCREEN_NAME, "Home");
        mGaTracker.send(MapBuilder.createAppView().build());
        // The same Home view is sent a second time as a raw parameter map, with the hit type and
        // screen name filled in by hand.
        HashMap<String, String> hitParameters = new HashMap<String, String>();
        hitParameters.put(Fields.HIT_TYPE, "appview");
        hitParameters.put(Fields.SCREEN_NAME, "Home");
        
        mGaTracker.send(hitParameters);
        
        ((TRemoteApplication)getApplication()).onStartServices();
	}
	
	private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	    @Override
	    public void onPageSelected(int position) {
	    	// Titles come from MainAdapter.getPageTitle, so position 0 reports "Number Pad" and
	    	// position 1 reports "Media & Navigation".
	    	mGaTracker.set(Fields.SCREEN_NAME, String.valueOf(mDemoCollectionPagerAdapter.getPageTitle(position)));
	        mGaTracker.send(MapBuilder.createAppView().build());

	    }
	}
	
	/**
	 * Each selection replaces R.id.container with a new DummySectionFragment numbered from one, so
	 * position 0 shows "1".
	 */
	@Override
	public boolean onNavigationItemSelected(int position, long id)
	{
		// When the given dropdown item is selected, show its contents in the
		// container view.
		Fragment fragment = new DummySectionFragment();
		Bundle args = new Bundle();
		args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.container, fragment)
		.commit();
		
		return true;
	}
	
	/**
	 * There are three outcomes: a DLNA fragment handles the press itself; in portrait with the
	 * grid visible the default back handling leaves the screen; in every other case the pager is
	 * hidden and the grid shown, which in landscape happens on every back press.
	 */
	@Override
    public void onBackPressed()
	{
		// a DLNA device fragment absorbs the back event
        Fragment f = mDemoCollectionPagerAdapter.getItem(mViewPager.getCurrentItem());
        // The check uses the fragment that MainAdapter.getItem returns for the current pager
        // index.
        if (f instanceof DlnaDeviceFragment)
        {
        	((DlnaDeviceFragment)f).onBack();
        }
        else if (mChannelGrid.isVisible() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            // back press from channels view in portrait: exit the app
        	super.onBackPressed();
        }
        else
        {
        	// back press: return to channels view
        	displayPager(false);
        }
    }
	
	
	/**
	 * Only volume keys are handled here; every other key goes to the default dispatch. Volume keys
	 * never reach super.dispatchKeyEvent, and returning true on ACTION_DOWN consumes the press
	 * when the "volumeKeys" preference is on and a current device exists.
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	    boolean enabled = false;
	    // The preference is read on every key event, so switching "volumeKeys" in the settings
	    // takes effect without a restart.
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    enabled = prefs.getBoolean("volumeKeys", false);
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            if (enabled && action == KeyEvent.ACTION_DOWN && DeviceManager.getInstance().getCurrentDevice() != null) {
	            	// forward volume up to the TV
	            	DeviceManager.getInstance().getCurrentDevice().sendKey(Integer.valueOf(7), this);
	            	return true;
	            }
	            break;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            if (enabled && action == KeyEvent.ACTION_DOWN && DeviceManager.getInstance().getCurrentDevice() != null) {
	            	// forward volume down to the TV
	            	DeviceManager.getInstance().getCurrentDevice().sendKey(Integer.valueOf(11), this);
	            	return true;
	            }
	            break;

	        default:
	            return super.dispatchKeyEvent(event);

	    }
	    // Volume keys end up here when the preference is off, when no device is current, or when
	    // the action is not ACTION_DOWN, such as the key-up that follows a forwarded press.
	    return false;
	}
	
	/**
	 * bShow true slides the pager in and hides the action bar; in portrait it also hides the menu
	 * bar and the channel grid, while in landscape both stay and the pager enters from the right.
	 * bShow false undoes this in either orientation: the pager goes, and the menu bar, action bar
	 * and grid are shown.
	 */
	@SuppressLint("NewApi")
	void displayPager(boolean bShow)
	{
		boolean bLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		if (bShow)
		{
			// in portrait the menu bar gives way to the pager
			if (!bLandscape)
			{
				View view = findViewById(R.id.menubar_tv);
				Animation animationMenubar = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
				// menubar_tv is looked up on each call and may be absent from the current layout,
				// hence the null check before animating it.
				if (view != null)
				{
					view.startAnimation(animationMenubar);
					view.setVisibility(View.GONE);
				}
			}
			
			Animation animation = AnimationUtils.loadAnimation(this,
					bLandscape ? R.anim.slide_in_right : R.anim.slide_in_bottom);
			mViewPager.startAnimation(animation);
			mViewPager.setVisibility(View.VISIBLE);
			
			// Hiding and showing the action bar is guarded by the same API level check in both
			// branches.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				getActionBar().hide();
			}
			
			// in portrait the pager replaces the channel grid
			if (!bLandscape)
			{
				// Hiding the grid is its own transaction, committed straight away.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.hide(mChannelGrid);
				ft.commit();
			}
		}
		else
		{
			Animation animation = AnimationUtils.loadAnimation(this,
					bLandscape ? R.anim.slide_out_right : R.anim.slide_out_bottom);
			mViewPager.startAnimation(animation);
			mViewPager.setVisibility(View.GONE);
			
			View view = findViewById(R.id.menubar_tv);
			Animation animationMenubar = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
			if (view != null)
			{
				view.startAnimation(animationMenubar);
				view.setVisibility(View.VISIBLE);
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				getActionBar().show();
			}
			
			// The grid is shown in landscape too, where showing the pager never hid it; showing a
			// fragment that is already visible leaves it as it is.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.show(mChannelGrid);
			ft.commit();
		}
	}
	
	/**
	 * Handles the buttons wired to this method: expand and collapse toggle the pager, the volume
	 * button opens VolumeDialog, and every other id counts as a channel step, with btn_chdn going
	 * back and all other ids going forward.
	 */
	public void onClick(View view)
	{
		if (view.getId() == R.id.btn_menu_expand || view.getId() == R.id.btn_menu_collapse)
		{
			// toggle the remote control pager
			displayPager(mViewPager.getVisibility() != View.VISIBLE);
		}
		else if (view.getId() == R.id.btn_volume)
		{
			VolumeDialog dlg = new VolumeDialog();
			dlg.show(getSupportFragmentManager(), "Hello");
		}
		else
		{
			// channel up / down through the favorites
			ChannelDisplay channel = null;
			// The station name comes from the current device's program info, or is null when no
			// device is current.
			String current = DeviceManager.getInstance().getCurrentDevice() != null ? DeviceManager.getInstance().getCurrentDevice().mCurrentProgramInfo.stationName : null;
			// Trace: with no current station and favorites "A" then "B", "A" is chosen whichever
			// button was pressed; with current station "A", btn_chdn asks for the favorite before
			// "A" and any other button for the one after it.
			if ((current == null || current.isEmpty()) && ContentManager.getInstance().getChannelMap().getFavoriteChannelList().size() > 0)
			{
				// no current station known: start with the first favorite
				current = ContentManager.getInstance().getChannelMap().getFavoriteChannelList().get(0);
				channel = ContentManager.getInstance().getChannelMap().get(current);
			}
			else if (current != null && !current.isEmpty())
			{
				if (view.getId() == R.id.btn_chdn)
				{
					channel = ContentManager.getInstance().getChannelMap().getPreviousFavoriteChannel(current);
				}
				else
				{
					channel = ContentManager.getInstance().getChannelMap().getNextFavoriteChannel(current);
				}
			}
			else
			{
				// When no station is known and the favorites list is empty, this toast appears and
				// channel stays null, so the error broadcast below is sent as well.
				showToast("No favorite channel available", false);
			}
			
			if (channel != null)
			{
				// without a channel number the user has to complete the channel first
				if (channel.getChannelNumber().isEmpty())
				{
					mChannelGrid.showChannelEditDlg(channel);
				}
				else if (DeviceManager.getInstance().getCurrentDevice() != null)
				{
					DeviceManager.getInstance().getCurrentDevice().switchChannelTo(channel, this);
				}
				// The event uses the locale's country code as its action and the channel name as
				// its label, and is sent even when only the edit dialog was opened.
				String locale = getResources().getConfiguration().locale.getCountry();
				mGaTracker.send(MapBuilder.createEvent("channel_switch", locale, channel.getChannelName(), null).build());
			}
			else
			{
				// mMessageReceiver picks this up; the text contains none of the connection error
				// codes it looks for, so it ends as the default error toast.
				Intent intent = new Intent("garlelin");
				intent.putExtra("error", "Channelinfo not found or incomplete");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Shows the number from its ARG_SECTION_NUMBER argument as centered text, so that argument
	 * must be set, as onNavigationItemSelected does.
	 */
	public static class DummySectionFragment extends Fragment
	{
		public static final String ARG_SECTION_NUMBER = "section_number";
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
			return textView;
		}
	}
	
    /**
     * Posts its first argument on the AsyncTask background thread to a fixed HTTP endpoint as a
     * form field named "interfaces", URL-encoded as UTF-8. Exceptions are logged or printed and
     * never rethrown, the result is 1 in every case, and onPostExecute does nothing with it.
     */
    public static class UploadInfo extends AsyncTask<String, Void, Long> {

        @Override
        protected Long doInBackground(String... arg0) {

	        // At least one argument is required; only the first is sent.
	        String value = arg0[0];

	        Uri server = Uri.parse("http://api.remote-vendor.example/post/device/interfaces");
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	params.add(new BasicNameValuePair("interfaces", value));
	    	HttpClient httpClient = new DefaultHttpClient(); 
	        HttpPost post = new HttpPost(server.toString());
	        try {
				post.setEntity(new UrlEncodedFormEntity(params,
				        org.apache.http.protocol.HTTP.UTF_8));
	        } catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}
			try {
				httpClient.execute(post);
			} catch (ClientProtocolException e1) {
				Log.e(e1.getMessage());
			} catch (SSLException e1) {
				Log.e(e1.getMessage());
			} catch (IOException e1) {
				// The Upload failed
				if (e1 instanceof SocketException && e1.getMessage().contains("Permission denied"))
				{
					Log.e(e1.getMessage());
				}
				else
				{
					int n = 5;
					if (n > 2) n = 2; 
					long sleepTime = (1 << n) * 1000;
				}
			}

            return 1L;
        }

        @Override
        protected void onPostExecute(Long result) {
        }
    }
	
	/**
	 * Returns true for every item, ids it does not know included, so no selection falls through to
	 * the default menu handling.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Item id 0 shows a toast and then opens the app's store listing through an
			// ACTION_VIEW intent on a market URI.
			case 0:
				showToast("Menu Item 1 selected", true);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.jooma.garlelin"));
				startActivity(intent);
				
				break;
			case R.id.menu_edit_channellist:
				Intent intent2 = new Intent(this, ChannelListEditActivity.class);
				startActivity(intent2);
				break;
			case R.id.menu_select_tv:
				TVHostDialog dlg = new TVHostDialog();
				dlg.show(getSupportFragmentManager(), "");
				break;
			// Same toggle as the expand and collapse buttons in onClick.
			case R.id.menu_keypad:
				displayPager(mViewPager.getVisibility() != View.VISIBLE);
				break;
			case R.id.menu_zap:
				startActivity(new Intent(this, ZapActivity.class));
				break;
			case R.id.menu_settings:
	            Intent startPreferenceActivity = new Intent(this, PreferencesMainActivity.class);
	            
	            startActivity(startPreferenceActivity);
				break;
			case R.id.menu_item_feedback:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://remote-vendor.example/support/?id=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
				startActivity(browserIntent);
				break;
			// The infrared sender is tried first and sends code 2; only when Initialise fails is
			// key 2 sent over the network to the current device. Exceptions from sendCode are
			// printed, and the Analytics event is sent whenever Initialise succeeded.
			case R.id.menu_tv_off:
				IRSender irsender = new IRSender();
				if (irsender != null)
				{
					if (irsender.Initialise(this))
					{
						try {
							irsender.sendCode(2);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mGaTracker.send(MapBuilder.createEvent("ui_action", "infrared", "off", null).build());        
						
					}
					else if (DeviceManager.getInstance().getCurrentDevice() != null)
					{
						DeviceManager.getInstance().getCurrentDevice().sendKey(Integer.valueOf(2), this);
					}
				}
				break;
				
			// Starts GPlayer with a fixed media address in its "playURI" extra; any exception from
			// starting it is printed and the menu still returns true.
			case R.id.menu_startvideo:
				SamsungInteractiveTV samsungTV = (SamsungInteractiveTV) 
						((TRemoteApplication)getApplication()).getTVDevice();
				
				try {
					Intent gintent = new Intent(this, GPlayer.class);
					gintent.putExtra("playURI", "http://media.remote-vendor.example:7320/disk/Video/O96$1632$2577291924.mp4");
					startActivity(gintent);
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
				
			default:
				break;
		}
		
		return true;
	}
	
	/**
	 * The receiver is unregistered and the service unbound through the application context, since
	 * unbindService has to use the same context that bindService used in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		getApplicationContext().unbindService(mConnection);
		super.onDestroy();
	}
	
	/**
	 * The binder is cast to GarlelinService.RCSendBinder, so this connection only works with the
	 * binder that service returns; the service object goes to the private onServiceConnected,
	 * which only sets mServiceBound.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	GarlelinService.RCSendBinder b = (GarlelinService.RCSendBinder) binder;
            GarlelinService tvistedservice = (GarlelinService) b.getService();

            PhilipsMainActivity.this.onServiceConnected(tvistedservice);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service's process stops unexpectedly, not when
            // unbindService runs.
            mServiceBound = false;
        }
    };
	
	/**
	 * Three independent checks run in order: Wi-Fi, the stored host, and a one-time infrared
	 * probe. The Retry button of InfoDialogFragment calls this again, which repeats the Wi-Fi and
	 * host steps, while the probe is skipped after its first run.
	 */
	private void ValidateTVConnection()
	{
		// Check if the phone is connected to a Wi-fi network
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi counts as missing when it is switched off or has no IPv4 address, for which
		// getIpAddress returns 0; below Honeycomb a long toast takes the place of the dialog.
		if (!wifiManager.isWifiEnabled() || wifiManager.getConnectionInfo().getIpAddress() == 0)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				DialogFragment newFragment = new InfoDialogFragment();
			    newFragment.show(getSupportFragmentManager(), "wifi");
			}
			else
			{
				showToast(getString(R.string.preference_enable_wifi), true);
			}
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String ip = prefs.getString("serverHost", "");

		// A host equal to DeviceManager.PREFS_SENDER_FACTORY_DEFAULT is treated like no host, and
		// the address dialog is shown.
		if (ip.isEmpty() || ip.equals(DeviceManager.PREFS_SENDER_FACTORY_DEFAULT)) {
			// Prompt for TV IP address
			IPDialogFragment dlg = new IPDialogFragment();
			dlg.show(getSupportFragmentManager(), "");
		}
		else
		{
			// connect to known device
			DeviceManager.getInstance().connectTV(this);
		}
		
		
		// check the IR availability once
		if (!prefs.getBoolean("irAvailabilityChecked", false))
		{
			// "irAvailabilityChecked" is set whether the probe succeeds or not, so each install
			// probes only once; on success "irAvailable" and "irOnStart" become true, on failure
			// both keep their earlier values.
			SharedPreferences.Editor editor = prefs.edit();
			IRSender irsender = new IRSender();
			if (irsender.Initialise(this))
			{
				editor.putBoolean("irAvailable", true);
				editor.putBoolean("irOnStart", true);
			}
			editor.putBoolean("irAvailabilityChecked", true);
			editor.commit();
		}
	}
	
	/**
	 * A dialog built on the dialog_feedback layout, with its description text changed to the host
	 * label; it reads and writes the outer activity's default preferences and starts the
	 * connection when the user confirms.
	 */
	@SuppressLint({ "ValidFragment", "NewApi" })
	public class IPDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Get the layout inflater
			// Pass null as the parent view because its going in the dialog layout
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View textEntryView = inflater.inflate(R.layout.dialog_feedback, null);
			
			((TextView)textEntryView.findViewById(R.id.description)).setText(R.string.preference_host);
			EditText textCtl = (EditText) textEntryView.findViewById(R.id.feedbackText);
		    String str = PreferenceManager.getDefaultSharedPreferences(PhilipsMainActivity.this).getString("serverHost", "");
		    if (str.isEmpty())
		    {
		    	// prefill with the network part of the own Wifi address
		    	WifiManager wifiMan = (WifiManager) getActivity().getSystemService(
		    	      Context.WIFI_SERVICE);
		    	    
		    	WifiInfo wifiInf = wifiMan.getConnectionInfo();
		    	int ipAddress = wifiInf.getIpAddress();
		    	// getIpAddress puts the first octet in the lowest byte, so masking from the low
		    	// end yields dotted order: 0x0101A8C0 gives "192.168.1.", leaving the last octet
		    	// for the user to type.
		    	str = String.format("%d.%d.%d.", 
		    			(ipAddress & 0xff),
		    	(ipAddress >> 8 & 0xff),
		    	(ipAddress >> 16 & 0xff));
		    }
		   	// append puts the prefix into the empty field and leaves the cursor after it.
		   	textCtl.append(str);

		    builder
		    .setView(textEntryView)			    
		    .setTitle(R.string.preference_device);
			
			// Set up the buttons
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
			           @Override
			           public void onClick(DialogInterface dialog, int id) {
			               // Store the entered host and connect to it
							EditText text = (EditText) textEntryView.findViewById(R.id.feedbackText);
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
									PhilipsMainActivity.this);
							
							SharedPreferences.Editor editor = prefs.edit();

							String temp = text.getText().toString();
							
							// TV_TYPE is written again with the host, and after commit connectTV
							// reads the new "serverHost".
							editor.putString("TV_TYPE", DeviceManager.TVType.TV_PHILIPS.toString());
							editor.putString("serverHost",temp);
							editor.commit();

							DeviceManager.getInstance().connectTV(getActivity());
			           }
			       });
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dlg, int which) {
			    		// Cancel only closes the dialog; no host is stored.
			    		getDialog().cancel();
			    	}
			    }
			);

			return builder.create();
		}
	}
	
	/**
	 * By default it asks to enable Wi-Fi with Retry and Cancel buttons. SetText swaps the three
	 * string resource ids and only matters before the dialog is built, because onCreateDialog
	 * reads them once.
	 */
	@SuppressLint({ "ValidFragment", "NewApi" })
	public class InfoDialogFragment extends DialogFragment {
		
		Integer idMessage = R.string.preference_enable_wifi;
		Integer idPosButton = R.string.retry;
		Integer idNegButton = R.string.cancel;
		
		public void SetText(Integer idNewMessage, Integer idNewPosButton, Integer idNewNegButton)
		{
			idMessage = idNewMessage;
			idNegButton = idNewNegButton;
			idPosButton = idNewPosButton;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			  builder.setMessage(idMessage.intValue())
			         .setPositiveButton(idPosButton.intValue(), new DialogInterface.OnClickListener() {
			             // Retry reruns ValidateTVConnection, which shows this dialog again if
			             // Wi-Fi is still missing and repeats the host step in any case.
			             public void onClick(DialogInterface dialog, int id) {			            	 
			                 // retry to apply changes
			                 ValidateTVConnection();
			             }
			         })
			         .setNegativeButton(idNegButton.intValue(), new DialogInterface.OnClickListener() {
			             // Cancel only records an Analytics event; no further check follows.
			             public void onClick(DialogInterface dialog, int id) {
			               // User cancelled the dialog
			            	   mGaTracker.send(MapBuilder.createEvent("UX", "No Wifi", "off", null).build());        
			             }
			         });
			  // Create the AlertDialog object and return it
			  return builder.create();
			}
	}
	
	private void onServiceConnected(GarlelinService tvistedservice)
	{
        mServiceBound = true;
	}
	
	/**
	 * Holds two pages; getItem builds a new fragment on each call, the keypad for 0, the
	 * navigation pad for 1 and null for any other position. FragmentPagerAdapter itself calls
	 * getItem only for positions it has no fragment for yet.
	 */
	public static class MainAdapter extends FragmentPagerAdapter {
		public MainAdapter(FragmentManager fm) {
			super(fm);
		}
	
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			
			Fragment rc1Fragment = new RCKeypadFragment();
			Fragment rc2Fragment = new RCNavpadFragment();
			
			switch (i) {
			case 0:
				fragment = rc1Fragment;
				break;
			case 1:
				fragment = rc2Fragment;
				break;
			default:
				fragment = null;
				break;
			}
	
			return fragment;
		}
	
		@Override
		public int getCount() {
			return 2;
		}
	
		/**
		 * Only positions 0 and 1 occur with getCount at 2; any other position, including 5, gives
		 * "Empty".
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String title = "Empty";
			switch (position){
				case 5:
					title = "TV";
					break;
				case 0:
					title = "Number Pad";
					break;
				case 1:
					title = "Media & Navigation";
					break;
			}
			return title;
		}
	}
	
	/**
	 * position is a page's offset from the center in page widths: 0 is centered, -1 is one full
	 * page to the left and 1 one full page to the right.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	    private static final float MIN_SCALE = 0.85f;
	    private static final float MIN_ALPHA = 0.5f;

	    @SuppressLint("NewApi")
		public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();
	        int pageHeight = view.getHeight();

	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);

	        } else if (position <= 1) { // [-1,1]
	            // Modify the default slide transition to shrink the page as well
	            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
	            // Example at position 0.1 on a 600 by 1000 page: scale is max(0.85, 0.9) = 0.9,
	            // the vertical margin 50, the horizontal margin 30 and the shift -30 + 25 = -5 px;
	            // alpha is 0.5 + 0.05 / 0.15 * 0.5, about 0.67. From an offset of 0.15 outward the
	            // scale stays at 0.85 and alpha at 0.5.
	            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
	            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
	            if (position < 0) {
	                view.setTranslationX(horzMargin - vertMargin / 2);
	            } else {
	                view.setTranslationX(-horzMargin + vertMargin / 2);
	            }

	            // Scale the page down (between MIN_SCALE and 1)
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);

	            // Fade the page relative to its size.
	            view.setAlpha(MIN_ALPHA +
	                    (scaleFactor - MIN_SCALE) /
	                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));

	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}

	/**
	 * Looks up the string resource and passes it on to the String overload.
	 */
	public void showToast(int msgID, boolean longLength)
	{
		String msg = getResources().getString(msgID);
		showToast(msg, longLength);
	}
	
	/**
	 * runOnUiThread lets any thread call this, such as the receiver or a background task; off the
	 * UI thread the toast is posted to it.
	 */
	public void showToast(final String msg, final boolean longLength)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				Toast.makeText(PhilipsMainActivity.this, msg, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}
	
    /**
     * The extras are read in priority order: a non-empty "message" is shown as a long toast and
     * logged; otherwise "error" is handled before "command". Error texts are matched by substring
     * in a fixed order and the first match wins, so a text holding both ETIMEDOUT and ECONNREFUSED
     * shows the timed-out message.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        private Intent mIntent;

		@Override
        public void onReceive(Context context, Intent intent) {
			String str = intent.getStringExtra("message");
			if (str != null && !str.isEmpty())
			{
				showToast(str, true);
				Log.v(str);
			}
			else
			{	
				// Get extra data included in the Intent
				String error = intent.getStringExtra("error");
				String command = intent.getStringExtra("command");
				
				if (error != null)
				{
					Log.e(error);
					
					if(progress != null)
						progress.dismiss();
					
					if(error.contains("EHOSTUNREACH"))
					{
						showToast(R.string.error_connection_hostunreach, false);
					}
					else if(error.contains("ETIMEDOUT"))
					{
						showToast(R.string.error_connection_timedout, false);
					}
					else if(error.contains("ECONNREFUSED"))
					{
						// A refused connection to the loopback address gets its own long message
						// instead of the general refused one.
						if (error.contains("127.0.0.1"))
							showToast(R.string.error_connection_localhost, true);
						else
							showToast(R.string.error_connection_refused, true);
					}
					else
					{
						showToast(R.string.error_default, false);
					}

					// The raw error text becomes the label of the Analytics event.
					mGaTracker.send(MapBuilder.createEvent("Error", "MainActivity", error, null).build());        
				}
				else if (command != null)
				{
					// Every command other than wait_start dismisses the progress dialog if one is
					// set.
					if(command.contentEquals("wait_start"))
					{
						CharSequence title = getResources().getText(R.string.wait_header);
						CharSequence message = getResources().getText(R.string.wait_send_command);
					}
					else{
						if(progress != null)
							progress.dismiss();
					}
					
				}
			}
        }
	};


	/**
	 * The beta tester entry is removed from the shared menu resource, so this screen never shows
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.activity_main, menu);
	    menu.removeItem(R.id.menu_item_betatester);

	    return true;
	}

}
