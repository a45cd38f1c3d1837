/*
 * Shows a swipeable pager of channel detail pages, one per favorite channel, or just one page when
 * the launching intent carries a non-empty "singleitem" extra. A second pager of remote control
 * pages can replace it on demand. onCreate builds both pagers and jumps to the page of the
 * "channel" extra. Each page change records the focused page and refreshes its fragment through
 * updateData, which finds the live fragment by the tag FragmentPagerAdapter gives it. While
 * resumed, a local broadcast receiver on action "garlelin" shows toasts, refreshes the focused
 * page or updates the action bar subtitle. Menu items, button clicks and volume keys send commands
 * to the current device from DeviceManager.
 */
package com.garlelin.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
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
import com.garlelin.fragments.ChannelDetailFragment;

import de.quist.app.errorreporter.ReportingFragmentActivity;

import java.util.ArrayList;

public class ChannelDetailActivity extends ReportingFragmentActivity {

    /**
     * Adapter providing the remote control pages.
     */
    RCPagerAdapter mDemoCollectionPagerAdapter;

    /**
     * Pages of channel details; findFragmentByPosition also uses its item ids to rebuild fragment
     * tags.
     */
    DetailAdapter mListPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    /**
     * Remote control pager. displayPager always shows it and mViewPager opposite each other, and
     * its visibility decides what Back does.
     */
    ViewPager mRCViewPager;

    ChannelMap mChannelMap;
    
    /**
     * Index of the detail page in view. It starts at 0 and is replaced by the start position and
     * by each selected page, so updateData knows which fragment to refresh.
     */
    private int focusPage = 0;
    private Tracker mGaTracker;

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // The screen stays in portrait whatever the device orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
        // The subtitle shows the device's friendly name only when a device is current and
        // connected; otherwise it shows the no-connection string.
        if (iTV == null || iTV.isConnected() == false) {
            actionBar.setSubtitle(R.string.actionbar_no_connection);
        } else {
            actionBar.setSubtitle(DeviceManager.getInstance().getCurrentDevice().getFriendlyName());
        }

        // The launching intent must carry extras. "channel" names the channel to show first, and a
        // non-empty "singleitem" switches the adapter to single-channel mode.
        Bundle extras = getIntent().getExtras();
        String singleitem = extras.getString("singleitem");
        Boolean bSingleItem = false;
        if (singleitem != null && !singleitem.isEmpty())
        {
        	bSingleItem = true;
        }
        String name = extras.getString("channel");

        mListPagerAdapter = new DetailAdapter(
                getSupportFragmentManager(), ContentManager.getInstance().getChannelMap(), name, bSingleItem);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mListPagerAdapter);

        mDemoCollectionPagerAdapter = new RCPagerAdapter(getSupportFragmentManager());
        mRCViewPager = (ViewPager) findViewById(R.id.pagerRC);
        mRCViewPager.setAdapter(mDemoCollectionPagerAdapter);

        // In single mode the list holds only the named channel, so the position is 0. In favorites
        // mode a name missing from the list gives -1, and the pager stays on page 0 with focusPage
        // 0.
        int position = mListPagerAdapter.getChannelPos(name);
        if (position >= 0)
        {
            mViewPager.setCurrentItem(position);
            focusPage = position;
        }
        
        // The listener is attached after setCurrentItem, so the initial jump does not reach
        // onPageSelected; that is why focusPage is set by hand above.
        mViewPager.setOnPageChangeListener(new DetailPageChangeListener());
        
        // Reports one screen view named "ChannelDetail" each time the activity is created.
        mGaTracker = GoogleAnalytics.getInstance( this ).getTracker( "UA-00000000-0" );
        mGaTracker.send( MapBuilder.createAppView().set( Fields.SCREEN_NAME, "ChannelDetail" ).build() );

    }
    
    /**
     * On each selection it records the new page, refreshes that page's fragment and reports a
     * screen view named "ChannelDetail " plus the page title, which is the channel name.
     */
    private class DetailPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    	@Override
    	public void onPageSelected(int position)
    	{
    		focusPage = position;
    		updateData();
            mGaTracker.send( MapBuilder.createAppView().set( Fields.SCREEN_NAME, "ChannelDetail " + mListPagerAdapter.getPageTitle(position)).build() );

    	}
    }
    
/**
 * A {@link FragmentPagerAdapter} that returns a detail fragment for
 * each channel in its list.
 */
public static class DetailAdapter extends FragmentPagerAdapter {
	
	/**
	 * Channel keys in page order. Entry i gives page i both its title and the ChannelMap key for
	 * its fragment.
	 */
	ArrayList<String> mChannelNames;
	ChannelMap mChannelMap; 
	Boolean bSingleItem = false;
	
    public DetailAdapter(FragmentManager fm, ChannelMap map, String singleChannelName, Boolean bSingleItem) {
    	super(fm);
        mChannelMap = map;

		// Favorites mode uses a copy of the map's favorite list in its order, so the page count
		// stays as the pager knows it when the list is edited. Single mode uses a one-entry
		// list, even for a channel that is not a favorite.
		if (bSingleItem == false)
		{
	        mChannelNames = new ArrayList<String>(map.getFavoriteChannelList());
		} else {
			mChannelNames = new ArrayList<String>();
			mChannelNames.add(singleChannelName);
		}
    }

    @Override
    public int getCount() {
        return mChannelNames.size();
    }

    @Override
    public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when no fragment with this position's tag exists
		// yet. The fragment receives whatever mChannelMap.get returns for the key.
		ChannelDetailFragment fragment = new ChannelDetailFragment();
        String key = mChannelNames.get(position);
        ChannelDisplay cd = mChannelMap.get(key);
        fragment.setChannelDisplay(cd);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	return mChannelNames.get(position);
    }
    
    /**
     * Linear search using equals, returning the first matching index or -1. For example, with
     * names [A, B, C], "B" gives 1, and "D" or null gives -1.
     */
    public int getChannelPos(String name)
    {
    	for (int i=0; i < mChannelNames.size(); i++)
    	{
    		if (mChannelNames.get(i).equals(name))
    			return i;
    	}
    	return -1;
    }
}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids that no branch handles.
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, PreferencesMainActivity.class);
            startActivity(intent);
        }
        else if (id == android.R.id.home)
        {
            // Goes to the parent activity declared for this one.
            NavUtils.navigateUpFromSameTask(this);
        }
        else if (id == R.id.menu_zap)
        {
            Intent intent = new Intent(this, ZapActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.menu_edit_channellist)
        {
            Intent intent = new Intent(this, ChannelListEditActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.menu_detecttv)
        {
            TVHostDialog dlg = new TVHostDialog();
            dlg.show(getSupportFragmentManager(), "");
        }
        else if (id == R.id.menu_remote) {
            // Swaps the detail pager out for the remote control pager.
            displayPager(true);
        } else if (id == R.id.menu_mute) {
            InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
            // Sends a fixed key code when a current device exists.
            if (iTV != null)
                iTV.sendKey(15, this);
        } else if (id == R.id.menu_tv_off) {
                // Like the mute item, this sends a fixed key code only when a device is current.
                InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
                if (iTV != null)
                    iTV.sendKey(2, this);
        } else if (id == R.id.menu_startvideo && DeviceManager.getInstance().getCurrentDevice() != null) {    	
            // The device check is part of the else-if condition, so without a current device this
            // item matches no branch and does nothing.
            DeviceManager.getInstance().getCurrentDevice().showVideo("https://www.youtube.com/embed/grvJxoOjuXA?autoplay=1&fs=1");
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // While the remote pager is visible, Back only swaps back to the detail pager and stays in
        // the activity.
        if (mRCViewPager.getVisibility() == View.VISIBLE)
        {
            displayPager(false);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Click handler for the menubar buttons. Expand and collapse toggle the panes, volume opens a
     * dialog, and every other id steps through the favorite channels.
     */
    public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_menu_expand || id == R.id.btn_menu_collapse)
		{
			View v_list = findViewById(R.id.menubar_tv);
			// If the menubar is visible, the remote pager is shown; otherwise the detail pager
			// comes back.
			displayPager(v_list.getVisibility() == View.VISIBLE ? true : false);
                       return;
                }

                if (id == R.id.btn_volume)
                {
                       VolumeDialog dlg = new VolumeDialog();
                       dlg.show(getSupportFragmentManager(), "Hello");
                       return;
               }

                // Stepping is relative to the station name in the device's current program info.
                // btn_chdn picks the previous favorite and any other remaining id picks the next
                // one.
                InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
                String current = iTV != null ? iTV.mCurrentProgramInfo.stationName : null;
                ChannelDisplay cd = null;
                if (current != null && !current.isEmpty()) {
                 if (id == R.id.btn_chdn)
                 {
                       cd = ContentManager.getInstance().getChannelMap().getPreviousFavoriteChannel(current);
                 } else {
                       cd = ContentManager.getInstance().getChannelMap().getNextFavoriteChannel(current);
                 }
                } else if (!ContentManager.getInstance().getChannelMap().getFavoriteChannelList().isEmpty()) {
                 // Empty means none selected
                 current = ContentManager.getInstance().getChannelMap().getFavoriteChannelList().get(0);
                 // With no current station, the first favorite is chosen whatever the direction.
                 // With no favorites, cd stays null and nothing is sent.
                 cd = ContentManager.getInstance().getChannelMap().get(current);
                }
                // The channel switch runs only when a device is current and a target channel was
                // found.
                if (DeviceManager.getInstance().getCurrentDevice() != null && cd != null)
                {
                		DeviceManager.getInstance().getCurrentDevice().switchChannelTo(cd, this);
                }
        }
 

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Starts as true, so a volume key that was sent to the device is reported as consumed.
    	boolean bHandled = true;
       int action = event.getAction();
       // Volume keys go to the TV only when the "volumeKeys" preference is on and a current device
       // exists, and only on ACTION_DOWN, so one press sends one key. In every other case the
       // method returns false without calling super.
       boolean bVolumeKeys = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("volumeKeys", false);
       int keyCode = event.getKeyCode();
              switch (keyCode) {
                     case KeyEvent.KEYCODE_VOLUME_DOWN:
                	if (bVolumeKeys && action == KeyEvent.ACTION_DOWN && DeviceManager.getInstance().getCurrentDevice() != null) 
                	{
					DeviceManager.getInstance().getCurrentDevice().sendKey(11,
							this);
				} else {
					bHandled = false;
				}
                    break;

                     case KeyEvent.KEYCODE_VOLUME_UP:
                	if (bVolumeKeys && action == KeyEvent.ACTION_DOWN && DeviceManager.getInstance().getCurrentDevice() != null) 
                	{
						DeviceManager.getInstance().getCurrentDevice().sendKey(7,
								this);
					} else {
						bHandled = false;
					}
                break;

              default:
                    // Every key other than the two volume keys gets the normal dispatch.
                    return super.dispatchKeyEvent(event);
              }
        return bHandled;  	
    }
    
    /**
     * Swaps the two panes with slide animations. Showing the remote slides the menubar out, hides
     * the detail pager, slides the remote pager in and hides the action bar. Hiding reverses each
     * step. The menubar is null-checked because findViewById may not find it.
     */
    @SuppressLint("NewApi")
	void displayPager(boolean bShow)
    {
        if (bShow)
        {
            View v_list = findViewById(R.id.menubar_tv);

            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            if (v_list != null)
            {
                v_list.startAnimation(anim);
                v_list.setVisibility(View.GONE);
            }

            mViewPager.setVisibility(View.GONE);

            anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            mRCViewPager.startAnimation(anim);
            mRCViewPager.setVisibility(View.VISIBLE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                getActionBar().hide();
        }
        else
        {
            mViewPager.setVisibility(View.VISIBLE);

            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            mRCViewPager.startAnimation(anim);
            mRCViewPager.setVisibility(View.GONE);

            View v_list = findViewById(R.id.menubar_tv);

            anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            if (v_list != null)
            {
                v_list.startAnimation(anim);
                v_list.setVisibility(View.VISIBLE);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                getActionBar().show();
        }
    }

    /**
     * Subscribe to data update notifications.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        // A non-empty "message" extra only raises a long toast, and all other extras are then
        // ignored. Otherwise, a command of exactly "update" refreshes the focused page. Failing
        // that, a non-null "error" shows a short default error toast and reports a screen view
        // named "Error: " plus the error text. A non-empty "connection" extra replaces the action
        // bar subtitle.
        @SuppressLint("NewApi")
		@Override
        public void onReceive(Context context, Intent intent) {
        	String msg = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + msg);

        	if (msg != null && !msg.isEmpty())
        	{
        		showToast(msg, true);
        	} else {
	    		String command = intent.getStringExtra("command");
	    		String error = intent.getStringExtra("error");

	            if ("update".equals(command))
	            {
	            	updateData();
	            } else if (error != null) {
	            	showToast(R.string.error_default, false);
	                mGaTracker.send( MapBuilder.createAppView().set( Fields.SCREEN_NAME, "Error: " + error).build() );
	            }

	    		String channelswitch = intent.getStringExtra("channel switched");
	    		if (channelswitch != null) {
	    			if (!channelswitch.isEmpty())
	    			{
	    			}
	    		}

	    		String connectionInfo = intent.getStringExtra("connection");
	    		if (connectionInfo != null) {
	    			if (!connectionInfo.isEmpty())
	    			{
	            		ActionBar actionBar = getActionBar();
	            		
	            		actionBar.setSubtitle(connectionInfo);
	    			}
	    		}
        	}
        }
    };
    
    /**
     * Refreshes only the focused fragment. If the pager has not created it yet,
     * findFragmentByPosition returns null and nothing happens.
     */
    protected void updateData()
    {
    	if (focusPage >= 0)
    	{
		ChannelDetailFragment fragment = (ChannelDetailFragment) findFragmentByPosition(focusPage);
		if (fragment != null)
			fragment.updateContent();
    	}
    }
    
    /**
     * Rebuilds the tag FragmentPagerAdapter gives its fragments: "android:switcher:", the pager
     * view id, ":", then the item id. getItemId defaults to the position, so for pager id 7 and
     * page 2 the tag is "android:switcher:7:2".
     */
    public Fragment findFragmentByPosition(int position) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag("android:switcher:" + mViewPager.getId() + ":"
                + mListPagerAdapter.getItemId(position));
    }

    @Override
    public void onStart() 
    {
		super.onStart();
		// Paired with activityStop in onStop, so analytics sessions follow the visible lifetime.
		EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() 
    {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() 
    {
    	super.onResume();
    	if (mMessageReceiver != null)
        {
	        // Registered here and unregistered in onPause, so broadcasts arrive only while the
	        // activity is in the foreground.
	        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
	                new IntentFilter("garlelin"));
        }
        // Application services start on each resume and stop on each pause, keeping the two calls
        // paired.
        GarlelinApplication app = (GarlelinApplication)getApplication();
		app.onStartServices();
    }

    @Override
    protected void onPause() 
    {
        // Unregistered before super.onPause, matching the registration made after super.onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);     
        GarlelinApplication app = (GarlelinApplication)getApplication();
		app.onStopServices();
		super.onPause();
    }

    public void showToast(final int msgID, final boolean longLength)
    {
        // Resolves the string resource and then uses the String overload.
        final String msg = getResources().getString(msgID);
        showToast(msg, longLength);
    }


    public void showToast(final String msg, final boolean longLength)
    {
        // Posted to the UI thread so that callers on any thread can show a toast.
        runOnUiThread(new Runnable() {
            public void run() {
				Toast.makeText(ChannelDetailActivity.this, msg, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

	    
}
