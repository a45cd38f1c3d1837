/*
 * Shows one channel's detail screen: the current broadcast's title, times, description, progress
 * and picture, then the next two broadcasts. It also wires buttons to share the channel, switch
 * the TV to it, or play its live stream on the phone. The channel must be handed in through
 * setChannelDisplay before the view is created, because onCreateView reads it at once. onUpdate
 * fills the view from the channel's broadcast items. It runs once during creation and again for
 * every local broadcast with action "garlelin" and command "update". The receiver hears these only
 * between onResume and onPause.
 */
package com.garlelin.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garlelin.adapters.ChannelArrayAdapter;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelBroadcastItem;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ContentManager;
import com.garlelin.model.THelper;
import com.garlelin.player.GPlayer;

public class ChannelDetailFragment extends Fragment {

	protected View mView = null;
	ChannelDisplay mChannelDisplay	= null;
	ImageLoader imageLoader;
	ImageView imageView;
	// Our handler for received Intents. This will be called whenever an Intent
	// with an action named "garlelin" is broadcasted.
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
			String command = intent.getStringExtra("command");
			String params = intent.getStringExtra("error");

			// Only the "command" extra changes anything; the "message" extra is just logged. Any
			// other or missing command leaves the view as it is. The refresh goes through
			// getView(), which is already set by the time onResume registers this receiver.
			if( "update".equals(command)){
				ChannelDetailFragment.this.onUpdate();
			} 
			String channelswitch = intent.getStringExtra("channel switched");
			if( channelswitch != null && !channelswitch.isEmpty()){
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}   

	@Override
	public void onResume() {
		super.onResume();
		// Register to receive messages.
		// We are registering an observer (mMessageReceiver) to receive Intents
		// with actions named "garlelin".
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("garlelin"));
	}

	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		// The view is inflated with attachToRoot false because the fragment manager attaches the
		// returned view itself.
		View view = inflater.inflate(R.layout.fragment_channeldetail_default, container, false);

		ChannelBroadcastItem broadcast = mChannelDisplay.getBroadcastItem(0);

		ImageView imageViewShare = (ImageView) view.findViewById(R.id.share);
		ImageView playButton = (ImageView) view.findViewById(R.id.play);
		TextView description = (TextView) view.findViewById(R.id.description);
		ImageView imageView = (ImageView) view.findViewById(R.id.channelImage);
		TextView playText = (TextView) view.findViewById(R.id.textPlay);
		 View playOnMobile = view.findViewById(R.id.playOnMobile);


		// The fresh view is passed in directly, because getView() only returns it after
		// onCreateView has returned.
		onUpdate(view);
		// The view is kept in mView, but the refresh paths in this class read getView() instead.
		mView = view;
		imageViewShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The shared text is the channel title, a blank line, then the channel
				// description.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = mChannelDisplay.getTitle() + "\n\n" + mChannelDisplay.getDescription();
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Found on TV with Channelmate");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		});

		description.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Exactly five visible lines counts as collapsed: a five-line text grows to at
				// most 100 lines. Any other count sets the limit back to 5. A description shorter
				// than five lines never reaches 5, so tapping it only reapplies the five-line
				// limit.
				int count = ((TextView)v).getLineCount();
				ViewGroup parent = (ViewGroup)v.getParent();
				// The expander icon is looked up in the sibling views and is optional; a layout
				// without it still toggles the text.
				ImageView expander = (ImageView)parent.findViewById(R.id.description_expander);
				if( count == 5){
					((TextView)v).setMaxLines(100);
					if( expander != null) expander.setBackgroundResource(R.drawable.icn_navigation_collapse);

				} else {
					((TextView)v).setMaxLines(5);
					if( expander != null) expander.setBackgroundResource(R.drawable.icn_navigation_expand);


				}

			}
		});

		// Tapping the channel picture and tapping the play text do the same thing: switch the
		// current TV to this channel.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before a TV is chosen there is no device to switch
				if( DeviceManager.getInstance().getCurrentDevice() == null)
					THelper.sendBroadcast("error", "No device", getActivity());
				else
					DeviceManager.getInstance().getCurrentDevice().switchChannelTo(mChannelDisplay, getActivity() );
			}
		});

		playText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before a TV is chosen there is no device to switch
				if( DeviceManager.getInstance().getCurrentDevice() == null)
					THelper.sendBroadcast("error", "No device", getActivity());
				else
					DeviceManager.getInstance().getCurrentDevice().switchChannelTo(mChannelDisplay, getActivity() );
			}
		});


		playOnMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stream address reaches the player activity through the "playURI" extra.
				String stream = mChannelDisplay.getLivestream();
				Intent gintent = new Intent(ChannelDetailFragment.this.getActivity(), GPlayer.class);
				gintent.putExtra("playURI", stream);

				startActivity(gintent);
			}
		});


		return view;
	}


	/**
	 * This only works once the view exists, since it reads getView().
	 */
	public void setText(String item) {
		TextView view = (TextView) getView().findViewById(R.id.showTitle);
		view.setText(item);
	}

	public void updateContent(){

		onUpdate();
		
	}


	/**
	 * This refreshes whatever view the fragment currently shows, for callers that don't hold the
	 * view.
	 */
	public void onUpdate(){
		
		View v = getView();

		onUpdate(v);
	}

	public void onUpdate(View v){

		ChannelBroadcastItem broadcast = null;
		// If the channel map's timeslot is 0 and the channel has no current data, the current show
		// is refreshed first. The item at getPosBroadcastItem is read only after that.
		if( ContentManager.getInstance().getChannelMap().getTimeslot() == 0 && !mChannelDisplay.hasCurrentData()) {
			// Need to update current show data
			mChannelDisplay.updateCurrentShow();
		}
		broadcast = mChannelDisplay.getBroadcastItem(mChannelDisplay.getPosBroadcastItem());


		// Labels are only written when an item exists; with no item, the text already shown stays
		// in place.
		if( broadcast != null){

			TextView title = (TextView) v.findViewById(R.id.showTitle);
			title.setText(broadcast.getTitle());
			TextView subTitle = (TextView) v.findViewById(R.id.subHeadline);
			subTitle.setText(broadcast.getSubtitle());
			TextView timeStart = (TextView) v.findViewById(R.id.timeStart);
			timeStart.setText(broadcast.getStartEndTime());
			TextView timeLeft = (TextView) v.findViewById(R.id.timeRemaining);
			timeLeft.setText(broadcast.getTimeRemaining());
			TextView description = (TextView) v.findViewById(R.id.description);
			description.setText(broadcast.getDescription());

			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBarDetail);
			progressBar.setProgress(broadcast.getTimeElapsed());
		}

		ImageView imageView = (ImageView) v.findViewById(R.id.channelImage);
		
	    View playOnMobile = v.findViewById(R.id.playOnMobile);
	    // The mobile play button is hidden when there is no live stream. Nothing here makes it
	    // visible again, so it stays hidden for this view.
	    if( mChannelDisplay.getLivestream().isEmpty() ){
	    	playOnMobile.setVisibility(View.INVISIBLE);
	    }
	    
	    DisplayImageOptions displayoption = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		// Set the image for the program
		String pathImageShow = "";
		// The path defaults to empty, so a missing broadcast falls through to the channel logo.
		if ( broadcast != null ){ 
			pathImageShow = broadcast.getPicture();
		}
		Intent i = new Intent( "garlelin" );

		// The picture is chosen in this order. The broadcast's own picture comes first. If there
		// is none and no big logo path, a bundled logo is looked up by channel name in
		// ChannelArrayAdapter.mapLogos; its id must be above 0, otherwise the placeholder is used.
		// If a big logo path exists, that remote logo is loaded instead.
		if ( !pathImageShow.isEmpty()){
			ImageLoader.getInstance().displayImage(pathImageShow, imageView);
		} else if(mChannelDisplay.strLogoBigPath.isEmpty() ) {
			Integer id = ChannelArrayAdapter.mapLogos.get( mChannelDisplay.getChannelName() );
			if( id != null && id > 0){
				imageView.setImageResource(id);
			} else {
				imageView.setImageResource(R.drawable.placeholder_image);
			}
		} else {
			ImageLoader.getInstance().displayImage(mChannelDisplay.strLogoBigPath, imageView);
		}

	

		 // The two upcoming items sit right after the current position: for position 3 they are
		 // items 4 and 5. A missing item leaves its block unchanged.
		 broadcast = mChannelDisplay.getBroadcastItem(mChannelDisplay.getPosBroadcastItem()+1);
		ChannelBroadcastItem broadcast2 = mChannelDisplay.getBroadcastItem(mChannelDisplay.getPosBroadcastItem()+2);

		if( broadcast != null){

			TextView title = (TextView) v.findViewById(R.id.showTitleNext1);
			title.setText(broadcast.getTitle());
			TextView subTitle = (TextView) v.findViewById(R.id.subHeadlineNext1);
			subTitle.setText(broadcast.getSubtitle());
			TextView timeStart = (TextView) v.findViewById(R.id.timeStartNext1);
			// The time line is built as "start - end" from the two show times.
			timeStart.setText(broadcast.getShowTime()+ " - " + broadcast.getShowEndTime());
			TextView timeProjected = (TextView) v.findViewById(R.id.timeProjectedNext1);
			timeProjected.setText(broadcast.getTimeToStart());
		}
		if( broadcast2 != null){

			TextView title = (TextView) v.findViewById(R.id.showTitleNext2);
			title.setText(broadcast2.getTitle());
			TextView subTitle = (TextView) v.findViewById(R.id.subHeadlineNext2);
			subTitle.setText(broadcast2.getSubtitle());
			TextView timeStart = (TextView) v.findViewById(R.id.timeStartNext2);
			timeStart.setText(broadcast2.getShowTime()+ " - " + broadcast2.getShowEndTime());
			TextView timeProjected = (TextView) v.findViewById(R.id.timeProjectedNext2);
			timeProjected.setText(broadcast2.getTimeToStart());
		}
	}
	
	  /**
	   * This must be called before the fragment creates its view, because onCreateView and
	   * onUpdate read the channel without a null check.
	   */
	  public void setChannelDisplay(ChannelDisplay channelDisplay){
		  mChannelDisplay = channelDisplay;
	  }
	
}
