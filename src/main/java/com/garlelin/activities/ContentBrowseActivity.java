/*
 * Hosts a single browsing fragment: either a DLNA device browser or a YouTube list that can be
 * given a search term. onCreate picks the mode from the launching intent, where a search intent
 * overrides the ACTION extra. It then reuses any fragment already restored into the container or
 * creates the one for that mode. The options menu carries a SearchView bound to this activity's
 * searchable configuration, the Up button returns to the parent screen, and Back is offered first
 * to the DLNA fragment.
 */
package com.garlelin.activities;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.common.R;
import com.garlelin.fragments.DlnaDeviceFragment;
import com.garlelin.fragments.YouTubeFragment;

public class ContentBrowseActivity extends FragmentActivity 
{
	public enum Mode { MODE_DLNA, MODE_YOUTUBE, MODE_SEARCH };

	protected Fragment mFragment;
	protected Mode mMode = Mode.MODE_DLNA;
	protected String mSearchTerm = "";

	// GOOGLE ANALYTICS
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		int mode = getIntent().getIntExtra("ACTION", -1);
		// ACTION holds a Mode ordinal; for example, 1 gives MODE_YOUTUBE. When the extra is absent
		// it reads as -1 and the MODE_DLNA default stays.
		if (mode > -1) mMode = Mode.values()[mode];
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			mSearchTerm = getIntent().getStringExtra(SearchManager.QUERY);
			// switch to search mode
			mMode = Mode.MODE_SEARCH;
		}
		
		setContentView(R.layout.activity_content_browse);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// A recreated screen keeps the fragment that the manager restored; only a first start adds one.
		mFragment = fragmentManager.findFragmentById(R.id.fragment);
		if (mMode == Mode.MODE_DLNA) 
		{
			if (mFragment == null) mFragment = new DlnaDeviceFragment();
		} 
		else
		{
			if (mFragment == null) mFragment = new YouTubeFragment();
			// The term is handed to the fragment before the transaction that adds it is committed.
			if (mMode == Mode.MODE_SEARCH) ((YouTubeFragment)mFragment).setSearchTerm(mSearchTerm);
			// Outside search mode the term is still the empty default, so the title reads just
			// "YouTube: ".
			getActionBar().setTitle("YouTube: " + mSearchTerm);
		}		
		// Skipping the add for an already attached fragment keeps a second copy out of the
		// container after recreation; the commit then runs on an empty transaction.
		if (!mFragment.isAdded()) fragmentTransaction.add(R.id.fragment, mFragment);
		fragmentTransaction.commit();

		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// GOOGLE ANALYTICS
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getDefaultTracker();
		// Setting the screen name on the tracker makes it apply to this hit and to later ones, not
		// just to this one view hit.
		mGaTracker.set("&cd", "ContentBrowse");
		mGaTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		}
		// Every item is reported as handled, including ones the switch does not match.
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_content_browse, menu);

		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = null;
		
		menu.findItem(R.id.menu_search);
		searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

		// Binds the search field to the searchable configuration registered for this component, so
		// submitted queries arrive as a search intent.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setIconifiedByDefault(true);
		
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// If the DLNA fragment's onBack returns true, the press is consumed. Otherwise, or when
		// the YouTube fragment is showing, the activity's default Back behaviour runs.
		if (!(mFragment instanceof DlnaDeviceFragment) || !((DlnaDeviceFragment)mFragment).onBack())
		{
			super.onBackPressed();
		}
	}

}
