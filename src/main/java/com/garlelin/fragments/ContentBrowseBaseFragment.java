/*
 * Shows a list of content items and lets the user open them on the phone or on the current TV.
 * onCreateView inflates the layout, attaches a ContentItemArrayAdapter and registers a local
 * broadcast receiver for the "garlelin" action; onDestroyView unregisters it. The receiver refills
 * the adapter from getItemList on a "newitems" command and hides the progress bar on
 * "wait_finished". Row clicks are routed to the subclass hooks depending on whether the item
 * represents a collection. Each row's menu icon offers playback on the phone or on the TV, and
 * both choices send an analytics event.
 */
package com.garlelin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlelin.common.R;
import com.garlelin.datasources.ContentItem;
import com.garlelin.datasources.ContentItemList;
import com.garlelin.datasources.DlnaContentItem;
import com.garlelin.datasources.youtube.YouTubeUtility;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;
import com.garlelin.devices.SamsungInteractiveTV;
import com.garlelin.player.OpenYouTubePlayerActivity;

/**
 * Base fragment for browsing content items in a list. Subclasses fill in prepareDefaults,
 * collectionItemClicked, singleItemClicked and getItemList; the list is refreshed through local
 * broadcasts with the action "garlelin".
 */
public class ContentBrowseBaseFragment extends Fragment {

	protected boolean bSearchStarted = false;
	protected Button mSearchBtn;
	/**
	 * Created in onCreateView and refilled by the broadcast receiver; onBack clears it.
	 */
	protected ContentItemArrayAdapter mContentItemAdapter;
	protected View mSearchbar;
	protected ProgressBar mProgressBar;
	protected ListView mListView;
	/**
	 * Root of the inflated layout; the receiver and startSearch look up the progress bar and the
	 * next button through it.
	 */
	protected ViewGroup mViewGroup;

	/**Listen for and process local broadcast messages */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Commands are acted on only when the "message" extra is absent or empty; a broadcast
			// carrying a non-empty message is just logged.
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
			if (message == null || message.isEmpty()) {
				String command = intent.getStringExtra("command");
				if ("newitems".equals(command)) {
					// Clearing first makes "newitems" replace the list rather than append to it; a
					// null list from getItemList leaves the list empty.
					mContentItemAdapter.clear();
					ContentItemList list = getItemList();
					if (list != null) {
						for (int index = 0, count = list.size(); index < count; ++index) {
							mContentItemAdapter.add(list.get(index));
						}
					}
				}
				else if ("wait_finished".equals(command)) {
					
					// The views are looked up again by id and null-checked, so a layout without
					// them does not cause a crash.
					ProgressBar lProgressBar = (ProgressBar) mViewGroup.findViewById(R.id.searchProgressBar);
					
					if (lProgressBar != null)
					{
						lProgressBar.setVisibility(View.GONE);
					}
					
					// Re-enables the next button once waiting has finished.
					Button lActionNext = (Button) mViewGroup.findViewById(R.id.action_next);
					if (lActionNext != null)
						lActionNext.setEnabled(true);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.content_browse_vod, container, false);
		mSearchBtn = (Button) rootView.findViewById(R.id.action_next);
		mSearchbar = rootView.findViewById(R.id.searchbar);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.searchProgressBar);
		ListView listview = (ListView) rootView.findViewById(R.id.devicelist);
		//create the custom adapter object ...
		mContentItemAdapter = new ContentItemArrayAdapter(
				this.getActivity().getApplicationContext(), R.layout.li_device);
		listview.setAdapter(mContentItemAdapter);
		// Single choice mode lets the list keep one row marked as selected.
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView = listview;
		// Subclass hook, called after the views and adapter exist but before the click listeners
		// are set and the first search starts.
		prepareDefaults();
		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}

		});

		mListView
				.setOnItemClickListener(new ListView.OnItemClickListener() {
					public void onItemClick(
							AdapterView<?> parentView, View v, int position, long arg3) {
						// Clicks are handled only while this adapter is attached; onBack uses the
						// same test.
						if (mListView.getAdapter() instanceof ContentItemArrayAdapter) {
							ContentItem lSelectedItem = mContentItemAdapter.getItem(position);
							// Collection items call collectionItemClicked with no arguments, while
							// other items get the full click arguments.
							if (lSelectedItem.getRepresentsCollection())
							{
								collectionItemClicked();
							}
							else
							{
								singleItemClicked(parentView, v, position, arg3);
							}
						}
					}

				});		
		// A new registration is made on each onCreateView and is matched by the unregister in
		// onDestroyView.
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("garlelin"));
		
		// Must be assigned before startSearch on the next line, which reads the progress bar
		// through mViewGroup.
		mViewGroup = rootView;
		// startSearch does not load items itself; the list fills only when a "newitems" broadcast
		// arrives.
		startSearch();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Returns false while the content adapter is attached, leaving back handling to the caller.
	 * Otherwise it clears the list, asks DeviceManager to move up one level, starts a DLNA content
	 * search for the item it gets back, and returns true.
	 */
	public boolean onBack() {
		boolean bRetval = true; //indicate we already handled the back event, no change to fragment ...
		if (mListView != null && mListView.getAdapter() instanceof ContentItemArrayAdapter) {
			bRetval = false;
		} else {
			if (mContentItemAdapter != null) {
				mContentItemAdapter.clear();
			}
			String previousItem = DeviceManager.getInstance().moveUp();
			if (previousItem != "") {
		        DeviceManager.getInstance().searchDlnaContentItems(previousItem);
			}
		}
		return bRetval;
	}
	
	/**
	 * Shows the progress bar and sends a "Search Dlna" analytics event with the label "Start" and
	 * the screen name parameter "&cd".
	 */
	private void startSearch()
	{
		ProgressBar lProgressBar = (ProgressBar) mViewGroup.findViewById(R.id.searchProgressBar);
		if (lProgressBar != null)
		{
			lProgressBar.setVisibility(View.VISIBLE);
		}
        GoogleAnalytics.getInstance(this.getActivity()).getDefaultTracker().send(MapBuilder
                .createEvent("DLNA",     // Event category (required)
                             "Search Dlna",  // Event action (required)
                             "Start",   // Event label
                             null)            // Event value
                .set("&cd", "DLNA Search")
                .build()
                );
	}

	//overridables, potentially not providing much functionality ...........................................................
	void prepareDefaults() {
	}

	/**
	 * Default hooks do nothing; being package-private, they can be overridden only by subclasses
	 * in this package.
	 */
	void collectionItemClicked() {
	}
	
	void singleItemClicked(AdapterView<?> parentView, View v, int position, long arg3) {
	}

	//custom array adapter showing content items with a context menu for playback ...
	protected class ContentItemArrayAdapter extends ArrayAdapter<ContentItem> {

		/**
		 * Used to get the layout inflater for new rows.
		 */
		private Context context;

		public ContentItemArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Recycled row views are reused; a new row is inflated from list_item_content only
	        // when none is passed in.
	        View view = convertView;
	        if (view == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(R.layout.list_item_content, null);
	        }
	        //Fetch UI elements
	        ImageView imageContent = (ImageView)view.findViewById(R.id.imageContent);
	        TextView textTitle = (TextView)view.findViewById(R.id.title);
	        TextView textSubtitle = (TextView)view.findViewById(R.id.subtitle);
	        //fill UI elements from model
	        final ContentItem contentItem = this.getItem(position);
	        if (textTitle != null)
	        {
	        	textTitle.setText(contentItem.getTitle());
	        }
	        if (textSubtitle != null)
	        {
	        	// The subtitle shows the item's duration.
	        	textSubtitle.setText(this.getItem(position).getDuration());
	        }
	        if (imageContent != null)
	        {
	        	// A non-empty image URI is handed to ImageLoader for display; otherwise a built-in
	        	// icon is chosen.
	        	if (contentItem.getImageURI() != null && !contentItem.getImageURI().isEmpty()) {
					ImageLoader.getInstance().displayImage(contentItem.getImageURI(), imageContent);
	        	}
	        	else {
		    		// Collections keep the folder icon. Other items map by content type: IMAGE
		    		// gets the photo icon, AUDIO_TRACK the music icon, and any other type the
		    		// video icon.
		    		int iconId = R.drawable.fe_folder;
					if (contentItem.getRepresentsCollection()) {
						;
					}
					else {
						switch (contentItem.getContentType()) {
							case IMAGE: {
								iconId = R.drawable.fe_item_photo;
								break;
							}
							case AUDIO_TRACK: {
								iconId = R.drawable.fe_item_music;
								break;
							}
							default: {
								iconId = R.drawable.fe_item_video;
								break;
							}
						}
					}
					imageContent.setImageResource(iconId);
				}
	        }	
	        
	        // The listener is set again on every getView call because rows are recycled; it
	        // captures the final contentItem, so the menu acts on the item currently shown in that
	        // row.
	        ImageView imageContextMenu = (ImageView)view.findViewById(R.id.itemMenu);
	        
	        imageContextMenu.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					
					//add menu item 'Play on Mobile'
					menu.add("Play on Mobile")
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							
							String lEventTitle = "DLNA";
							String vPath = "";
							if (contentItem
									.getContentSource() == ContentItem.ContentSource.YOUTUBE) {
								vPath = "ytv://" + contentItem.getId();
								YouTubeUtility.markVideoAsViewed(ContentBrowseBaseFragment.this.getActivity(), contentItem.getId());
								lEventTitle = "YouTube";
							} else {
								vPath = contentItem.getURL();
							}

							Intent lVideoIntent = new Intent(null, Uri.parse(vPath),
									ContentBrowseBaseFragment.this.getActivity(),
									OpenYouTubePlayerActivity.class);
							
							ContentBrowseBaseFragment.this.startActivity(lVideoIntent);
						      GoogleAnalytics.getInstance(null).getDefaultTracker().send(MapBuilder
						                  .createEvent("ui_action",     // Event category (required)
						                               "player",  // Event action (required)
						                               lEventTitle,   // Event label
						                               null)            // Event value
						                  .set("&cd", "Player")
						                  .build()
						                  );
							
							// Returning true marks the menu click as consumed.
							return true;
						}
					});
					
					//add menu item 'Play on TV'
					menu.add("Play on TV")
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							String lEventTitle = "DLNA";
							// A YouTube video is started by its id, a DLNA item through the TV's AV transport
							InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
							// If neither branch applies, for example when no device is current or
							// the item is not a DlnaContentItem, nothing is played but the
							// analytics event is still sent.
							if (contentItem.getContentSource() == ContentItem.ContentSource.YOUTUBE) {
								if (iTV != null)
									iTV.showVideo("YouTube", contentItem.getId());
							} else if (iTV instanceof SamsungInteractiveTV && contentItem instanceof DlnaContentItem) {
								try {
									((SamsungInteractiveTV) iTV).playVideoDLNA((DlnaContentItem) contentItem);
								} catch (Exception e) {
									// Playback failures are printed and not rethrown, so the menu
									// click still completes.
									e.printStackTrace();
								}
							}

						      GoogleAnalytics.getInstance(null).getDefaultTracker().send(MapBuilder
					                  .createEvent("ui_action",     // Event category (required)
					                               "player TV",  // Event action (required)
					                               lEventTitle,   // Event label
					                               null)            // Event value
					                  .set("&cd", "Player TV")
					                  .build()
					                  );
							
							return true;
						}
					});										
				}
			});
	        
	        return view;
		}
	}
	
	/**
	 * Default returns null, which makes a "newitems" broadcast leave the list empty; subclasses
	 * supply the real list.
	 */
	protected ContentItemList getItemList() {
		return null;
	}
	
	/**
	 * Returns false without adding any menu items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}    
}
