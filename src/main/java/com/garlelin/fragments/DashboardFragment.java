/*
 * Builds a dashboard screen with two grids and a spotlight panel: up to four recommended
 * broadcasts, a fixed set of video-on-demand items, and details of the first recommendation, plus
 * buttons that open the EPG list, content browsing and players, or send a video to the current
 * device. onCreateView inflates the layout, wires both adapters, then fills the broadcast grid at
 * once from the channel map's recommended list or asks the map to load it. Loaded results arrive
 * as a local broadcast whose "update" command calls updateItems. The receiver is registered in
 * onCreateView and unregistered in onDestroyView, so it is active only while the view exists, and
 * updateItems depends on mView and the adapters set up there.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlelin.activities.ContentBrowseActivity;
import com.garlelin.activities.EPGListActivity;
import com.garlelin.adapters.ChannelBroadcastItemArrayAdapter;
import com.garlelin.adapters.ContentItemArrayAdapter;
import com.garlelin.common.R;
import com.garlelin.datasources.ContentItem;
import com.garlelin.datasources.ContentItem.ContentType;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;
import com.garlelin.epg.ChannelBroadcastItem;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.player.GPlayer;
import com.garlelin.player.OpenYouTubePlayerActivity;
import com.garlelin.view.GarlelinGridView;

import java.util.ArrayList;

public class DashboardFragment extends Fragment {

	/**
	 * Root of the inflated layout, kept so updateItems can find the spotlight views after
	 * onCreateView has returned.
	 */
	protected  View mView;
	protected GarlelinGridView mGridViewBroadcasts;
	protected GarlelinGridView mGridViewVOD;
	protected ChannelBroadcastItemArrayAdapter mChannelBroadcastItemAdapter;
	/**
	 * Filled only by loadVodItems, which appends and never clears; a fresh adapter is created on
	 * each onCreateView.
	 */
	ContentItemArrayAdapter mVoDItemAdapter;
	
	
    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "garlelin" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Get extra data included in the Intent
        String message = intent.getStringExtra("message");
        Log.d("receiver", "Got message: " + message);
        // Only the "update" command refreshes the screen; any other message on this action is just
        // logged.
        if ("update".equals(intent.getStringExtra("command"))) {
        	updateItems();
           // getActivity() returns null once the fragment is detached, so this call can throw; the
           // catch logs it instead of letting the receiver fail.
           try {
            getActivity().setProgressBarIndeterminateVisibility(false);
           }
           catch (Exception aException) {
        	   Log.e("Dashboard", aException.getMessage());
           }
        }
      }
    };
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Registered before the recommendation load is requested below, so the later "update"
		// broadcast can be received.
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,
				  new IntentFilter("garlelin"));
		// Inflated without a parent, so the root's layout_ attributes are not resolved against a
		// container.
		View v = inflater.inflate(R.layout.fragment_dashboard, null);
		mView = v;

		mGridViewBroadcasts = (GarlelinGridView)v.findViewById(R.id.gv_channellist);
		// This adapter is given the fragment itself, while the VOD adapter below is given the
		// activity.
		mChannelBroadcastItemAdapter = new ChannelBroadcastItemArrayAdapter(this, android.R.layout.simple_list_item_1);
		mGridViewBroadcasts.setAdapter(mChannelBroadcastItemAdapter);
		mGridViewVOD = (GarlelinGridView)v.findViewById(R.id.gv_vod);
		mVoDItemAdapter = new ContentItemArrayAdapter(getActivity(), android.R.layout.simple_list_item_1);
		mGridViewVOD.setAdapter(mVoDItemAdapter);
		
		ChannelMap map = ContentManager.getInstance().getChannelMap(); 
		ArrayList<ChannelBroadcastItem> list = map.getRecommendedList();
		// If the map already holds recommendations, they are shown now and the spinner hidden;
		// otherwise loading is keyed by the locale's country code, e.g. "DE" for a German locale.
		if (list.size() > 0) {
			updateItems();
   			getActivity().setProgressBarIndeterminateVisibility(false);
		}
		else {
			// Recommendations arrive later via the "update" broadcast
			map.loadRecommendationList( this.getResources().getConfiguration().locale.getCountry(), this.getActivity() );
		}
		// The VOD grid is filled whatever the state of the recommendations.
		loadVodItems();
		
		String pathPicture = "https://i1.ytimg.com/vi/FHtvDA0W34I/maxresdefault.jpg";
		 ImageView imageViewYT = (ImageView)v.findViewById(R.id.imageYouTube);
		 ImageLoader.getInstance().displayImage(pathPicture, imageViewYT);
		 
		 imageViewYT.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String vPath = "ytv://FHtvDA0W34I";
					  Intent lVideoIntent = new Intent(null, Uri.parse(vPath), DashboardFragment.this.getActivity(), OpenYouTubePlayerActivity.class);
					DashboardFragment.this.startActivity(lVideoIntent);
				}
			});
			 
		 ImageView imageContextMenuYT = (ImageView)v.findViewById(R.id.imageContextMenuYT);
		 imageContextMenuYT.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
		 Button btnBrowserEPG = (Button)v.findViewById(R.id.buttonEPG);
		 // The EPG button and the "now" and "primetime" areas below all open the same list with no
		 // extras, so they differ only in where the user taps.
		 btnBrowserEPG.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DashboardFragment.this.getActivity(), EPGListActivity.class);
					startActivity(intent);
				}
			});
		 
		 View btnBrowserEPGNow = v.findViewById(R.id.btnAreaNow);
		 btnBrowserEPGNow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DashboardFragment.this.getActivity(), EPGListActivity.class);
					startActivity(intent);
				}
			});
		 
		 View btnBrowserEPGPrimetime = v.findViewById(R.id.btnAreaPrimetime);
		 btnBrowserEPGPrimetime.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DashboardFragment.this.getActivity(), EPGListActivity.class);
					startActivity(intent);
				}
			});
		 
		 
		 View btnBrowserRC = v.findViewById(R.id.btnAreaRemoteControl);
		 btnBrowserRC.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		 Button btnDLNA = (Button)v.findViewById(R.id.buttonDLNA);
		 btnDLNA.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DashboardFragment.this.getActivity(), ContentBrowseActivity.class);
					// ContentBrowseActivity reads its mode from the "ACTION" extra, as a Mode ordinal.
					intent.putExtra("ACTION", ContentBrowseActivity.Mode.MODE_DLNA.ordinal()); 
					startActivity(intent);
				}
			});
		 Button btnBrowserVideo = (Button)v.findViewById(R.id.buttonBrowser);
		 btnBrowserVideo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // The video is sent only when a current device is selected; otherwise the tap
					 // does nothing.
					 InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
						if (iTV!=null) {
							iTV.showVideo("http://media-host.example/video/embed.php");
						}
				}
			});
		 Button btnBrowserYoutube = (Button)v.findViewById(R.id.buttonYT);
		 btnBrowserYoutube.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
						if (iTV!=null) {
							// This overload takes a service name and a video id rather than a URL.
							iTV.showVideo("YouTube", "FHtvDA0W34I");
						}
				}
				
		 });
		 
		 
		 // Plays on the handset itself, the same as tapping the thumbnail at the top.
		 Button btnBrowserYoutubeMobile = (Button)v.findViewById(R.id.buttonYTMobile);
		 btnBrowserYoutubeMobile.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String vPath = "ytv://FHtvDA0W34I";
					  Intent lVideoIntent = new Intent(null, Uri.parse(vPath), DashboardFragment.this.getActivity(), OpenYouTubePlayerActivity.class);
					DashboardFragment.this.startActivity(lVideoIntent);
				}
		 });
		 Button btnBrowserLiveTV = (Button)v.findViewById(R.id.buttonLive);
		 btnBrowserLiveTV.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// GPlayer receives the stream address in the "playURI" extra; tapping the
					// spotlight image below starts the same stream.
					Intent gintent=new Intent(DashboardFragment.this.getActivity(), GPlayer.class);
					gintent.putExtra("playURI", "rtsp://3gp-livestreaming1.zdf.de/liveedge2/de10_v1_710.sdp");
					startActivity(gintent);

				}
			});
		 View imgLiveTV = v.findViewById(R.id.imageChannel);
		 imgLiveTV.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
			
					Intent gintent=new Intent(DashboardFragment.this.getActivity(), GPlayer.class);
					gintent.putExtra("playURI", "rtsp://3gp-livestreaming1.zdf.de/liveedge2/de10_v1_710.sdp");
					startActivity(gintent);

				}
			});
		return v;
	}
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Rebuilds the broadcast grid from the map's current recommended list and fills the spotlight
     * panel from its first entry; on an empty list the grid and the panel stay as they were.
     */
    private void updateItems() {
    	
		ChannelMap map = ContentManager.getInstance().getChannelMap();
		ArrayList<ChannelBroadcastItem> list = map.getRecommendedList();
		if (list.size() > 0) {		
			// Show at most four recommendations
			int max;
			// Caps the grid at four: 7 recommendations give max = 4, 2 give max = 2.
			if (list.size() > 4) {
				max = 4;
			}
			else {
				max = list.size();
			}	
			// Clearing first means a repeated "update" broadcast replaces the grid contents
			// instead of appending to them.
			mChannelBroadcastItemAdapter.clear();
			for (int i=0; i < max; i++) {
				mChannelBroadcastItemAdapter.add(list.get(i));
			}
			
			// Pins the grid's minimum height to its last measured height so refilling does not
			// shrink it; before the first layout pass this is 0.
			int minHeight = mGridViewBroadcasts.getMeasuredHeight();
			mGridViewBroadcasts.setMinimumHeight(minHeight);
			
			  ChannelBroadcastItem item = list.get(0);
			// The channel is looked up by the item's channel name; when the map has no such
			// channel, the grid is refreshed but the spotlight panel is left unchanged.
			ChannelDisplay channel = map.get(item.getChannelName());
			if (channel != null  && item != null)  {
				ImageView imageView = (ImageView)mView.findViewById(R.id.imageChannel);
				String pathPicture = item.getPicture();
				ImageLoader.getInstance().displayImage(pathPicture, imageView);
				
				 	TextView headerView = (TextView)mView.findViewById(R.id.channelHeader);
				    TextView titleView = (TextView)mView.findViewById(R.id.channelCurrentTitle);
				    TextView  infoView = (TextView)mView.findViewById(R.id.channelInfo);
				    TextView  showTime = (TextView)mView.findViewById(R.id.showtime);
				    TextView  showTimeLeft = (TextView)mView.findViewById(R.id.timeleft);
					ImageView image = (ImageView)mView.findViewById(R.id.imageChannel);
					ProgressBar progressBar = (ProgressBar)mView.findViewById(R.id.progressBar);
					ImageView tuneIn = (ImageView)mView.findViewById(R.id.tune_in);
					
					channel.getChannelName();
					
					if (item !=null)
						pathPicture = item.getPicture();
					else
						pathPicture = channel.getPicture();
					// Image fallback: the item's picture if it is non-empty, else the channel's
					// big logo if non-empty, else the image is left as it was.
					if (pathPicture!=null && !pathPicture.isEmpty()) {					
						 ImageLoader.getInstance().displayImage(pathPicture, image);	
					}
					else {
					 if (channel.strLogoBigPath!=null && !channel.strLogoBigPath.isEmpty()) {
							 ImageLoader.getInstance().displayImage(channel.strLogoBigPath, image);	
					 	}
					}
				    
				    // A position of zero or less counts as airing now; it selects the tune-in
				    // overlay and the time remaining, while a positive position selects the
				    // coming-up overlay and the time to start.
				    Boolean bCurrentItem = channel.getPosBroadcastItem()<=0;
				    if (!bCurrentItem) {
				    	tuneIn.setImageResource(R.drawable.tv_listing_overlay_coming_up);
				    }
				    else {
				    	tuneIn.setImageResource(R.drawable.tv_listing_overlay_tune_in);
				    }
				    
				    	
				    // Each text view is null-checked, so a layout without one of these ids still
				    // works.
				    if (headerView != null) {
				    	headerView.setText(channel.getChannelName());
				    }
				    
				    if (item !=null)  {	
				    	if (infoView != null) {
					    	infoView.setText(item.getSubtitle());
					    }
				    	if (titleView != null) {
				    	   titleView.setText(	item.getTitle()); 
				    	}
						if (showTime != null) {
							showTime.setText(item.getShowTime());
						}
						if (showTimeLeft != null) {
							showTimeLeft.setText(bCurrentItem ?  item.getTimeRemaining() : item.getTimeToStart());
						}
						if (tuneIn != null) {
							tuneIn.setVisibility(View.VISIBLE);
						}
													 
						// The bar is set from the elapsed time, so its meaning depends on the
						// maximum defined for the bar in the layout.
						progressBar.setProgress(item.getTimeElapsed());
						progressBar.setVisibility(View.VISIBLE);
				    }
			}
		}
		
    }
    
    /**
     * Adds three fixed video items on every call; ratings are comma-decimal strings and are shown
     * exactly as written.
     */
    void loadVodItems() {
    	ContentItem item1 = new ContentItem("12 Years a Slave", "", "", ContentType.VIDEO_ITEM);
        item1.setImageURI("http://cdn.media-host.example/test_images/12-years-a-slave-deutsches-poster_article.jpg");
        item1.setSubTitle("Mit Michael Fassbender, Brad Pitt, ...");
        item1.setDuration("1 Std. 43 Min.");
        item1.setPublicationDate("2013"); 
        item1.setRating("7,06");
        mVoDItemAdapter.add(item1);
        
        ContentItem item2 = new ContentItem("47 Ronin", "", "", ContentType.VIDEO_ITEM);
        item2.setImageURI("http://cdn.media-host.example/test_images/47-ronin-poster-dt_article.jpg");
        item2.setPublicationDate("2013"); 
        item2.setSubTitle("Mit Keanu Reeves, Rinko Kikuchi, ...");
        item2.setRating("5,76"); 
        mVoDItemAdapter.add(item2);
  
        ContentItem item3 = new ContentItem("The Wolf of Wall Street", "", "", ContentType.VIDEO_ITEM);
        item3.setImageURI("http://cdn.media-host.example/test_images/the-wolf-of-wall-street-poster-2_article.jpg");
        item3.setSubTitle("Mit Leonardo Di Caprio, Matthew McConaughey, ...");
        item3.setPublicationDate("2013"); 
        item3.setRating("7,53"); 
        mVoDItemAdapter.add(item3);

    }
}
