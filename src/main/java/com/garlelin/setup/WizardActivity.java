package com.garlelin.setup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;

/**
 * Hosts the setup wizard as a two-step pager. The options menu drives every page change, and the
 * last step, or any step flagged through setCurrentPageAsLast, finishes the wizard.
 */
public class WizardActivity extends FragmentActivity {
	/**
	 * The number of pages (wizard steps) to show.
	 */
	private static final int NUM_PAGES = 2;

	/**
	 * The pager widget, which shows the previous and next wizard steps.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;
	
	/**
	 * When true, Next acts as Finish on whatever page is current. It is set only through
	 * setCurrentPageAsLast.
	 */
	private boolean bFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.wizard_pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
	        @Override
	        public void onPageSelected(int position) {
	        	// Rebuilds the menu so the Previous enabled state and the Next/Finish label follow
	        	// the selected page.
	        	invalidateOptionsMenu();
	        }
		});
		
		// Swiping is disabled; pages change only through the menu actions.
		mPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the pager's own drag handling never
				// runs.
				return true;
			}
		});

		GoogleAnalytics gainstance = GoogleAnalytics.getInstance(this);
	    Tracker tracker = gainstance.getDefaultTracker();
	    
	    tracker.send(MapBuilder.createEvent("Setup", "Wizard_start", null, null)
	    		.set("&sc", "start")
	    		.build());
	}

	@Override
	public void onBackPressed() {
		if (mPager.getCurrentItem() == 0) {
			// If the user is currently looking at the first step, allow the system to handle the
			// Back button. This calls finish() on this activity and pops the back stack.
			super.onBackPressed();
			
			GoogleAnalytics gainstance = GoogleAnalytics.getInstance(this);
		    Tracker tracker = gainstance.getDefaultTracker();
		    
		    tracker.send(MapBuilder
	                    .createEvent("Setup", "Wizard", "Abort", null)
	                    .build());
			
		} else {
			// Otherwise, select the previous step.
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.wizard_setup, menu);
		// Previous is disabled on page 0, where Back leaves the wizard instead.
		menu.findItem(R.id.action_previous).setEnabled(mPager.getCurrentItem() > 0);
		
		getSupportFragmentManager().findFragmentById(R.id.wizard_welcome);
		findFragmentByPosition(mPager.getCurrentItem());
		// The label is Finish on the last index (NUM_PAGES - 1 = 1) or when bFinish is set. This
		// matches the test in nextPage, so the label and the action agree.
		MenuItem item = menu.add(0, R.id.action_next, 0, (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) || bFinish ? R.string.action_finish : R.string.action_next);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		if (item.getItemId() == android.R.id.home) {
		} else if (item.getItemId() == R.id.action_previous) {
			mPager.setCurrentItem(mPager.getCurrentItem()-1);
		} else if (item.getItemId() == R.id.action_next) {
			nextPage();
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}
	
	public void nextPage() {
		boolean bLast = bFinish;
		
		// Finishing broadcasts the "updatechannels" command on the local "garlelin" action and
		// reloads the device configuration before the activity closes.
		if (bLast || (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1)) {
			Intent intent = new Intent("garlelin");
  		  	intent.putExtra("command", "updatechannels");
  		  	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  		  	
  		  	DeviceManager.getInstance().getCurrentDevice().LoadConfigurationFromTV();
  		  	
  		  	GoogleAnalytics gainstance = GoogleAnalytics.getInstance(this);
		    Tracker tracker = gainstance.getDefaultTracker();
		    
		    tracker.send(MapBuilder
	                    .createEvent("Setup", "Wizard_end", "Finish", null)
	                    .build());
			
			finish();
		}
		
		// finish() does not return early, so this still runs. ViewPager clamps a position past the
		// last page.
		mPager.setCurrentItem(mPager.getCurrentItem() + 1);
	}
	
	/**
	 * Lets a page make Next act as Finish. The menu is invalidated so the label updates at once.
	 */
	public void setCurrentPageAsLast(boolean _bFinish) {
		bFinish = _bFinish;
		supportInvalidateOptionsMenu();	
	}
	
	/**
	 * A simple pager adapter that represents the 2 wizard steps (welcome and
	 * search), in sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		Boolean enabled = false;
		
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment newFragment = null;
			switch (position) {
			case 0:
				newFragment = new WelcomeFragment();
				// HOSTADDRESS and CONTEXT come from the launching intent. Without extras the
				// welcome step gets neither; a missing one is passed as empty.
				Bundle _b = getIntent().getExtras();
				if (_b != null) {
					//default address/host name
					String hostDefaultAddress = _b.getString("HOSTADDRESS", "");
					((WelcomeFragment)newFragment).setDefaultAddress(hostDefaultAddress);
					
					String strContext = _b.getString("CONTEXT", "");
					((WelcomeFragment)newFragment).setExtra(strContext);
				}
				break;

			// Every position other than 0 yields the search step.
			default:
				newFragment = new SearchFragment();
				break;
			}
			return newFragment;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
		
		public void setPagingEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
	
	/**
	 * Gets the specified fragment
	 * 
	 * @param position
	 *            the position to be retrieved
	 * @return the fragment if present otherwise null
	 */
	public Fragment findFragmentByPosition(int position) {
		// The tag has the form "android:switcher:<pager id>:<position>", for example
		// "android:switcher:" + id + ":1" for the second step. Returns null when no fragment
		// carries it.
		String tag = "android:switcher:" + mPager.getId() + ":"
				+ position;
		return getSupportFragmentManager().findFragmentByTag(tag);
	}
}
