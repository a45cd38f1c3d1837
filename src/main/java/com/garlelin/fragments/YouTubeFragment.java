/*
 * Browses YouTube content through the hooks of ContentBrowseBaseFragment. prepareDefaults creates
 * a YouTubeManager and searches with the current term, getItemList hands the base class that
 * manager's current list, and a tapped item is opened in OpenYouTubePlayerActivity. setSearchTerm
 * must be called before prepareDefaults runs for the term to affect both the search and the action
 * bar title.
 */
package com.garlelin.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SearchView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.garlelin.common.R;
import com.garlelin.datasources.ContentItem;
import com.garlelin.datasources.ContentItemList;
import com.garlelin.datasources.YouTubeManager;
import com.garlelin.datasources.youtube.YouTubeUtility;
import com.garlelin.player.OpenYouTubePlayerActivity;

public class YouTubeFragment extends ContentBrowseBaseFragment {

	YouTubeManager mYouTubeManager;
	
	/**
	 * The empty default selects the fixed title, and the term is also passed unchanged to
	 * searchChannels.
	 */
	String mSearchterm = "";
	
	@Override
	void prepareDefaults() {
		mYouTubeManager = new YouTubeManager(getActivity());
		mYouTubeManager.searchChannels(mSearchterm);
		mProgressBar.setVisibility(View.GONE);
                // The title shows the search term, or fixed default text when the term is empty.
                getActivity().getActionBar().setTitle(mSearchterm.isEmpty()?"YouTube: Meist gespielt":"YouTube: "+mSearchterm);
	}
    
    /**
     * Binds the search view to the activity's searchable configuration, so submitted queries go to
     * the activity's own search handling.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true);
        return true;
    }
	
	@Override
	void singleItemClicked(final AdapterView<?> parentView, View v, int position, long id) {
		String event = "DLNA";
		ContentItem contentItem = mContentItemAdapter.getItem(position);
		String vPath;
		
		if(contentItem.getContentSource() == ContentItem.ContentSource.YOUTUBE) {
			vPath = "ytv://" + contentItem.getId();
			YouTubeUtility.markVideoAsViewed(getActivity(), contentItem.getId());
			event = "YouTube";
		} else {
			vPath = contentItem.getURL();
		}
		 
		// The action is null and the class is explicit, so the path reaches the player activity as
		// the intent's data.
		Intent lVideoIntent = new Intent(null, Uri.parse(vPath),
				getActivity(),OpenYouTubePlayerActivity.class);
		startActivity(lVideoIntent);
		GoogleAnalytics.getInstance(null).getDefaultTracker().send(MapBuilder
			    .createEvent("ui_action",     // Event category (required)
			                 "player",  // Event action (required)
			        		 event,   // Event label
			                 null)            // Event value
			    .set("&cd", "Player")
			    .build()
			    );
	}

	/**
	 * Collection taps need no handling in this fragment.
	 */
	@Override
	void collectionItemClicked() {		
	}
	
	@Override
	protected ContentItemList getItemList() {
		// Relies on prepareDefaults having created mYouTubeManager; a call before that finds the
		// field null.
		return mYouTubeManager.getCurrentList();
	}
	
	
	public void setSearchTerm(String term) {
		mSearchterm = term;
	}

}
