/*
 * Shows the channels of the shared channel map, filtered by type into trending, favorite or all,
 * and lets a row be dragged sideways to step through that channel's broadcast items. When the map
 * is empty, LoadChannelList downloads a channel XML document in the background, fills the map and
 * its favorites, saves it to preferences, and then calls itself again to fill the adapter.
 * onResume registers a local broadcast receiver that reloads or reselects rows, and onPause
 * unregisters it. The touch listener, setSwipePosition and animateSwipe share plain boolean fields
 * that block touches while a row animates.
 */
package com.garlelin.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelin.activities.ChannelDetailActivity;
import com.garlelin.adapters.ChannelArrayAdapter;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.model.THelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

@SuppressLint("NewApi")
public class ChannelListFragment extends ListFragment {

	public boolean showMyChannelsOnly = false;
	
	private ChannelArrayAdapter listAdapter;   
	public static final ArrayList<String> myChannels = new ArrayList<String>();
	/**
	 * Only ever compared with null here: when it is set, a row click opens the edit dialog instead
	 * of the detail screen, and channel-switch broadcasts move the selection.
	 */
	protected Object mActionMode;
	private static final int REQUEST_CODE_SETTINGS = 0;
	private int type = 2; // 1 == Trending; 2 == MyChannels; otherwise: ALL        
	
	/**
	 * Timeslot passed to every reload. Stale broadcast data is refreshed automatically only while
	 * it is 0, and updateList(long) is the only place that changes it.
	 */
	private long mTimeslot = 0;
	
	/**
	 * Parses the XML at the first URL on a background thread. It yields null when parsing throws.
	 * Its own onPostExecute does nothing, so a caller subclasses it to use the result, as
	 * LoadChannelList does.
	 */
	public class LoadChannels extends AsyncTask<URL, String, Node>
	 {
	     
	     @Override
	     protected Node doInBackground(URL... urls)
	     {  
	         Node  rootNode = null;
	         Parser parser = UPnP.getXMLParser();
	         try {
				rootNode = parser.parse(urls[0]);
			} catch (ParserException e) {
				
				e.printStackTrace();
			}
	         
	         return rootNode;
	     }
	    
	     @Override
	     protected void onPostExecute(Node result) {
	        
	     }
	      
	     
	 }
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mTouchListener is a field initializer, so it already exists here and every row view the
		// adapter builds gets the swipe handling.
		listAdapter = new ChannelArrayAdapter(this, android.R.layout.simple_list_item_1, mTouchListener);
		setListAdapter(listAdapter);	
			
     	// The first load starts before the list view exists. It only fills the adapter, or starts
     	// the download when the map is empty.
     	LoadChannelList( mTimeslot );
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
	    super.onActivityCreated(savedState);
	    // Single choice mode lets setItemChecked highlight exactly one row.
	    getListView().setChoiceMode (ListView.CHOICE_MODE_SINGLE);
	}
	 
	  @Override
	  public void onPause() {
	    super.onPause();
	    // Pairs with the registration in onResume, so broadcasts are handled only while the
	    // fragment is in the foreground.
	    LocalBroadcastManager
	      .getInstance(getActivity())
	        .unregisterReceiver(mMessageReceiver);
	  }

	/**
	 * The type is read only by LoadChannelList, so a new value shows up at the next load.
	 */
	public void setType( int nType )
	{
		type = nType;
	}
	
	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
				
		// In edit mode the clicked row is selected and checked, and an edit dialog is opened for
		// its channel.
		if( mActionMode != null )
		{
			setSelectedItem(position);
			l.setItemChecked(position, true);
			ChannelEditDialogFragment dialog = new ChannelEditDialogFragment();
			dialog.setChannelDisplay(listAdapter.getItem(position));
			dialog.show(this.getFragmentManager(), "Channel");
		}
		else
		{
			// When the id passed in for the row equals the imageChannel view id, the channel name
			// is sent as a "message" broadcast instead of opening the detail screen.
			if(id != R.id.imageChannel) {
				initChannelDetails(position);
			}
			else {
				THelper.sendBroadcast("message", listAdapter.getItem(position).getChannelName(), getActivity());
			}
		}		
	}
	
	protected void initChannelDetails(int position)
	{
		Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
		intent.putExtra("channel", listAdapter.getItem(position).getChannelName());
		// The "singleitem" extra is added only when the row has been swiped past its first
		// broadcast item, that is, its position is above 0.
		if(listAdapter.getItem(position).getPosBroadcastItem() > 0) {
			intent.putExtra("singleitem","true");
		}
		startActivity(intent);
	}
	
	/**
	 * Receives intents with the action "garlelin". A "command" containing "update" runs
	 * updateList, and a non-empty "channel switched" name selects the matching row, but only in
	 * edit mode.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      // Extract data included in the Intent
	      String message = intent.getStringExtra("message");
	      Log.d("receiver", "Got message: " + message);
	      // refresh list
	      String command = intent.getStringExtra("command");
	      
	      if(command != null &&  command.contains("update")) {
	    	 
	    	  updateList();
	      }
	      
	      String channelswitch = intent.getStringExtra("channel switched");
	      
	      if(channelswitch != null && !channelswitch.isEmpty() && mActionMode != null)
	      {
	    	  final int count = listAdapter.getCount();
	    	  
	    	  // Names are compared without regard to case. Every match is selected and triggers
	    	  // updateList, so if several rows share a name, the last one stays selected.
	    	  for(int i=0; i<count;i++)
	    	  {
	    		  ChannelDisplay channel = listAdapter.getItem(i);
	    		  if(channel.getChannelName().equalsIgnoreCase(channelswitch))
	    		  {
	    			  setSelectedItem(i);
	    			  getListView().setItemChecked(i, true);
	    			  updateList();
	    		  }
	    	  }	    	  
	      }
	    }
	};

	@Override
	public void onResume()
	{
		super.onResume();
		LocalBroadcastManager
		  .getInstance(getActivity())
		  .registerReceiver
		    (mMessageReceiver, new IntentFilter("garlelin"));
		// bReturn is set back to true only here, so the touch listener consumes events again after
		// a tap or an unhandled action set it to false.
		bReturn = true;
		updateList();		
	}
	
	public void setSelectedItem( int pos )
	{
		// Scrolls the list to the row and tells the adapter which row to draw as highlighted.
		getListView().setSelection(pos);
		listAdapter.setSelectedItem(pos);
	}
	
	public int getSelectedItem()
	{
		return listAdapter.getSelectedItem();
	}
        
	private void updateList()
	{
		ChannelMap map = ContentManager.getInstance().getChannelMap();
		
		// A dirty map means the channels changed elsewhere, so the adapter is rebuilt and the flag
		// cleared so the next resume does not rebuild again.
		if(map.getStatusDirty() == true){
			LoadChannelList( mTimeslot );
			map.setStatusDirty(false);  // reset it!
		}
		Date update = new Date(map.getLastUpdate());
		Date current = new Date(System.currentTimeMillis()); 
		// For example, a last update 11 minutes ago gives rest = 660000, which is above 600000, so
		// the data is refreshed. A last update of 0 means there was never one and is skipped by
		// the check below.
		long rest = current.getTime() - update.getTime(); // in ms
		
		// refresh the broadcast data when it is older than 10 minutes
		if(mTimeslot == 0 && map.getLastUpdate() > 0 && rest > 600 * 1000) 
		{
			map.updateBroadcastData(mTimeslot, "", getActivity() );
		}
		
		// invalidate all item views so the ListView redraws them
		listAdapter.notifyDataSetInvalidated();
	}
	
	public void updateList( long timeslot )
	{
		// The timeslot is stored so that later resumes and dirty reloads keep using it, and the
		// adapter is then rebuilt for it.
		mTimeslot = timeslot;
		ContentManager.getInstance().getChannelMap();
		LoadChannelList( timeslot );
	}
	
	/**
	 * Reads the FLAG_DEBUGGABLE bit of this package's ApplicationInfo. It returns false if the
	 * package cannot be found. It is used only to leave out the progress dialog in debuggable
	 * builds.
	 */
	private boolean isDebuggable(Context ctx)
	{
	    boolean debuggable = false;
	    PackageManager pm = ctx.getPackageManager();
	    try
	    {
	        ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(),0);
	        debuggable =  (0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE));
	    }
	    catch(android.content.pm.PackageManager.NameNotFoundException e)
	    {
	    	
	    }

	    return debuggable;
	}
	
	private boolean isRuntimePostGingerbread(){
		// True on API 11 and above, where View has translationX, alpha and animate(). Older
		// devices take the view-animation branches instead.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}
	
	private static final int MOVE_DURATION = 150; 
	
	@SuppressLint("NewApi")
	private void setSwipePosition(View view, float deltaX) {
		final float deltaXAbs = Math.abs(deltaX);
		float fractionCovered;
		fractionCovered = deltaXAbs / view.getWidth();
		
		if (isRuntimePostGingerbread()) {
			view.setTranslationX(deltaX);
			view.setAlpha(1 - fractionCovered);
		} else {
			// use standard animation framework
			TranslateAnimation swipeAnim = new TranslateAnimation(deltaX, deltaX, 0, 0);
			// The older path keeps the row in place with a zero-length fill-after animation, so
			// the offset and alpha are stored for animateSwipe to start from.
			mCurrentX = deltaX;
			mCurrentAlpha = 1 - fractionCovered;
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, mCurrentAlpha); 
			
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(swipeAnim);
			set.addAnimation(alphaAnim);
			set.setFillAfter(true);
			set.setFillEnabled(true);
			
			view.startAnimation(set);
		}
	
	}
	
	@SuppressLint("NewApi")
	private void animateSwipe(final View view, final float endX, long duration, final boolean remove) {
		mAnimating = true;
				
		if(bMoveToNext) {
			// The imageChannel tag holds the row position as an Integer. Because ACTION_UP has
			// already changed the channel's broadcast position, this redraws the row with the new
			// item before it slides.
			ChannelDisplay channel = listAdapter.getItem((Integer)view.findViewById(R.id.imageChannel).getTag());
			listAdapter.updateView(view, channel, (Integer)view.findViewById(R.id.imageChannel).getTag());
		}
				
		getListView().setEnabled(false);
		
		// check if Honeycomb or later version...
		if (isRuntimePostGingerbread()) {
			view.animate()
				.setDuration(duration)
				.alpha(remove ? 0 : 1)
				.translationX(endX)
				.setListener(new AnimatorListenerAdapter() {
					 public void onAnimationEnd(Animator animation) {
						view.setAlpha(1.0f);
				        view.setTranslationX(-endX);
				        
				        if(!bAbortedMove)
				        {
				        }
				        
				        // The listener on the return slide only resets the translation. Unlocking
				        // happens right after this slide starts, not when it ends.
				        view.animate()
				        	.setDuration(SWIPE_DURATION)
				 			.alpha(remove ? 0 : 1)
							.translationX(0)
							.setListener(new AnimatorListenerAdapter() {
								 public void onAnimationEnd(Animator animation) {
								        view.setTranslationX(0);
								    }
							});
			        
						// remove is false at the only call site, so this branch always unlocks the
						// list.
						if (!remove) {						
							mSwiping = false;
							mAnimating = false;
							getListView().setEnabled(true);
						}
						
						mItemPressed = false;
					    }
					}
			);
		} else {
			// use standard animation framework
			TranslateAnimation swipeAnim = new TranslateAnimation(mCurrentX, endX, 0, 0);
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, remove?0:1); 
			
			AnimationSet set = new AnimationSet(true);
			
			set.addAnimation(swipeAnim);
			set.addAnimation(alphaAnim);
			set.setDuration(duration);
			
			view.startAnimation(set);
			
			setAnimationEndAction(set, new Runnable() {
				@Override
				public void run() {
					if (!remove) {
						mSwiping = false;
						mAnimating = false;
						getListView().setEnabled(true);
					}
					
					mItemPressed = false;
				}
			});
		}
	}
	
	@SuppressLint("NewApi")
	private void setAnimatorEndAction(Animator animator, final Runnable endAction) {
		if (endAction != null) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					endAction.run();
				}
			});
		}
	}
	
	/**
	 * Wraps the runnable in an Animation listener. A null action leaves the animation without a
	 * listener.
	 */
	private void setAnimationEndAction(Animation animation, final Runnable endAction) {
		if (endAction != null) {
			animation.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					endAction.run();
				}
			});
		}
	} 
	 
	/**
	 * Empty implementations, so callers override only onAnimationEnd.
	 */
	static class AnimationListenerAdapter implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	  private static final int SWIPE_DURATION = 350;
	  /**
	   * Becomes true once a drag passes the touch slop and false when the swipe animation ends.
	   */
	  boolean mSwiping = false;
	  boolean mItemPressed = false;
	  /**
	   * While true, onTouch consumes and ignores down, move and up events.
	   */
	  boolean mAnimating = false;
	  float mCurrentX = 0;
	  float mCurrentAlpha = 1;
	  /**
	   * The value onTouch returns for events that do not return early. It is false after a tap
	   * release or an unhandled action until onResume resets it.
	   */
	  boolean bReturn = true;
	  /**
	   * Set during a move when no neighbouring broadcast item exists and the drag reached a fifth
	   * of the row width. It makes ACTION_UP send the row back to 0.
	   */
	  boolean bAbortedMove = false;
	  /**
	   * Set by ACTION_UP when a drag passed a quarter of the width. animateSwipe then redraws the
	   * row with the changed item.
	   */
	  boolean bMoveToNext = false;
	  
	 protected View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		float mDownX;
		// Read lazily on the first touch, because the touch slop needs the activity's
		// ViewConfiguration.
		private int mSwipeSlop = -1;
		
		@Override
		@SuppressLint("NewApi")
		public boolean onTouch(View v, MotionEvent event) {
			if (mSwipeSlop < 0) {
				mSwipeSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
			}
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (mAnimating) {
					return true;
				}
				
				mItemPressed = true;
				mDownX = event.getX();													
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				{
					// A cancelled gesture snaps the row back with full alpha.
					setSwipePosition(v, 0 );
					mItemPressed = false;
					
					break;
				}
			case MotionEvent.ACTION_UP: {
				if (mAnimating) {
					return true;
				}
				
				if (mSwiping) {
					float x = event.getX();
					if(isRuntimePostGingerbread()) {
						// Event x is local to the translated view, so adding the translation
						// measures the drag from the row's resting place.
						x+= v.getTranslationX();
					}
					
					float deltaX = x - mDownX;
					final float deltaXAbs = Math.abs(deltaX); 
					float fractionCovered;
					float endX;
					final boolean remove;
					// The width is divided as an integer. For example, width 400 and deltaX -150
					// pass 100, so endX is -400 and the position rises by 1: a left drag shows the
					// next item and a right drag the previous one.
					if (deltaXAbs > v.getWidth() / 4 ) {
						fractionCovered = deltaXAbs / v.getWidth();
						endX = deltaX < 0 ? -v.getWidth() : v.getWidth();
						remove = false;
						bMoveToNext = true;							
						ChannelDisplay channel = listAdapter.getItem((Integer)v.findViewById(R.id.imageChannel).getTag());
						int pos = deltaX < 0 ? channel.getPosBroadcastItem() + 1 : channel.getPosBroadcastItem() - 1;							
						channel.setPosBroadcastItem(pos);
					} else {
						// With the committed drag above, (1 - 0.375) * 350 gives 218 ms, halved to
						// 109. A 60 px drag that springs back gives 1 - 0.15 = 0.85, so 52 ms,
						// halved to 26.
						fractionCovered = 1 - (deltaXAbs / v.getWidth());
						endX = 0;
					    remove = false;
					    
					    bMoveToNext = false;
					}
					long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);				
					// A drag held at the limit because no neighbour exists always springs back to
					// 0.
					if(bAbortedMove) {
						endX = 0;
					}
					duration = duration / 2;
					animateSwipe(v, endX, duration, remove );							
				}
				else
				{
					// A release without a swipe is a tap. Returning false leaves the event
					// unconsumed.
					mItemPressed = false;
					bReturn = false;
				}
				
				break;
			}	
			case MotionEvent.ACTION_MOVE:{
				if (mAnimating) {
					return true;
				}
				
				float x = event.getX();
				if(isRuntimePostGingerbread()) {
					x+= v.getTranslationX();
				}
				
				float deltaX = x - mDownX;
				float deltaXAbs = Math.abs(deltaX);
				// The gesture becomes a swipe only past the touch slop. From then on the ListView
				// is told not to intercept, so vertical scrolling cannot take it over.
				if (!mSwiping && deltaXAbs > mSwipeSlop ) {
					mSwiping = true;
					getListView().requestDisallowInterceptTouchEvent(true);
				}
				if (mSwiping) {									
					 
					// Is it allowed to move to the next item?
					boolean bAllowed = listAdapter.isNextBroadcastItemAvailable(v, (deltaX < 0)?true:false );
					
					if(!bAllowed && deltaXAbs >= (v.getWidth() / 5))
					{
						// Without a neighbour the row stops at a fifth of its width, for example
						// 80 px for a 400 px row, keeping the sign of the drag.
						deltaX = deltaX > 0 ? (v.getWidth() / 5) : -(v.getWidth() / 5);
						bAbortedMove = true;																				
					}	
					else
						bAbortedMove = false;
						
				    setSwipePosition(v, deltaX);
				}
				break;
			}
			default:
				// Other actions set bReturn to false, and it stays false until onResume.
				bReturn = false;
			}
			
			return bReturn;
		}
	};
	
	void LoadChannelList( long timeslot )
	{	
		// With channels already in the map, the adapter is rebuilt directly. With an empty map,
		// the channel document is downloaded first and this method runs again once it is stored.
		ChannelMap map = ContentManager.getInstance().getChannelMap();
		
		if(map.size() > 0)
		{
			// Broadcast data for the timeslot is refreshed before the rows are added, so the
			// adapter shows the current items.
			map.updateBroadcastData(timeslot,"",getActivity());
			listAdapter.clear();
			listAdapter.setTimeslot(timeslot);
									
			ArrayList<String> list; 
			
			switch(type)
			{
				case 1: list = map.getTrendingChannelList();
						break;
				case 2: list = map.getFavoriteChannelList();
						break;
				default:
						list = map.getAllChannelsList();
						break;
			}
						
			int count = list.size();
			
			for(int n = 0; n < count; n++)
			{
				// The chosen list holds channel names, and each one is looked up in the map to get
				// its ChannelDisplay.
				listAdapter.add(map.get(list.get(n)));
			}
		}
		else
		{		
			LoadChannels l = new LoadChannels() {
			    // Stays null in debuggable builds, where no progress dialog is shown.
			    private ProgressDialog progress = null;
				
			 @Override
			    protected void onPreExecute() 
			    {	CharSequence title = "";
			    	CharSequence message = getResources().getText(R.string.wait_channels_description);
			    	
			    	if (!isDebuggable(getActivity()))
			    		progress = ProgressDialog.show(getActivity(), title,	message);
			    }
			        
			 @Override
			    protected void onPostExecute(Node result) {
			        
			        // A null result means parsing failed. Then only the progress dialog is
			        // dismissed.
			        if(result != null)
			        {
			        	ChannelMap map = ContentManager.getInstance().getChannelMap();
			    		
			    		Boolean	bFillMap = false;
			    		
			    		// The map is filled only if it is still empty when the download ends, so a
			    		// fill from elsewhere is not duplicated.
			    		if(map.size() == 0 )
			    		{	
			    			bFillMap = true;
			    		}
			    		
			    		listAdapter.clear(); // reset adapter!
			    		
			    		int nNode = result.getNNodes();
			    		for (int n=0; n<nNode; n++) {
			    			Node node = result.getNode(n);
			    			
			    			// ProgramInfo children are skipped, and every other child is read as a
			    			// channel.
			    			if(!"ProgramInfo".equals(node.getName()))
			    			{
			    				final ChannelDisplay channel = new ChannelDisplay(node);    			
			    				channel.readNode(node);
			    				
			    				// skip channels without a name
			    				if(bFillMap && !channel.getChannelName().isEmpty())
			    				{
			    					// Radio channels are left out of the map.
			    					if(!"radio".equals(channel.getType()))
			    					{
				    					map.put(channel.getChannelName(), channel);
					    				// Is channel a "Default" (favorite?)
				    					String default_ = node.getNodeValue("IsDefault");			
				    					// A node whose IsDefault value is "true" is also added to
				    					// the favorites, which is the list type 2 shows.
				    					if(default_.contentEquals("true"))
				    					{
				    						map.addToFavorites(channel);
				    					}				    					
			    					}
			    				}
			    			}		
			    		}
			    		
			        	// A screen left during the download shows nothing, but the list is still saved
			        	if(isAdded())
			        		map.updateBroadcastData(timeslot,"",getActivity());
			            // Save it
			            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(THelper.RefContext);
			            // The preferences come from THelper.RefContext rather than the activity,
			            // so saving still works after the fragment has been detached.
			            map.save(prefs);
			            
			            // A list with no usable channel leaves the map empty: loading again would download again
			            if(map.size() > 0 && isAdded())
			            	LoadChannelList( timeslot );
			        }
			    
			    	// The dialog is dismissed on both the success and the failure path.
			    	if(progress != null)
			    		progress.dismiss();
			    }
			};
			
			// The device's country code selects the channel list, and "DE" is used when the locale
			// has no country.
			String locale = getActivity().getResources().getConfiguration().locale.getCountry();
			
			if(locale.isEmpty())
				locale = "DE";
			
			URL locationURL = null;
			try {
				locationURL = new URL("http://api.channels.example/get/channels/country?code="+locale);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} 
			
			l.execute(locationURL);
		}		
	}
	
	/**
	 * The class is static, so the framework can recreate it. When that happens, mChannel is null
	 * and the channel is looked up again by the name stored in the arguments.
	 */
	@SuppressLint("ValidFragment")
	public static class ChannelEditDialogFragment extends DialogFragment {
		ChannelDisplay mChannel = null;
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	    	if (mChannel == null && getArguments() != null)
	    		mChannel = ContentManager.getInstance().getChannelMap().get(getArguments().getString("channel"));
	    	
	    	AlertDialog dialog = null;
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	
			LayoutInflater inflater = getActivity().getLayoutInflater();
			if (mChannel != null)
			{
				final View textEntryView = inflater.inflate(R.layout.dialog_channeledit, null);
				TextView ctrlChannelName = (TextView)textEntryView.findViewById(R.id.channelname);
				ctrlChannelName.setText(mChannel.getChannelName());
				EditText textCtl = (EditText)textEntryView.findViewById(R.id.channelnumber);
				if(mChannel != null)
				{
					textCtl.setText(mChannel.getChannelNumber());
				}
		        			        
			    builder.setView(textEntryView)
			           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   
			            	   EditText text = (EditText)textEntryView.findViewById(R.id.channelnumber);
			            	   // OK stores the edited number, switches the current device to this
			            	   // channel, and saves the whole channel map to preferences.
			            	   mChannel.setChannelNumber(text.getText().toString());
			                   DeviceManager.getInstance().getCurrentDevice().switchChannelTo(mChannel, getActivity());
			                   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			           	       ContentManager.getInstance().getChannelMap().save( prefs );
			                   
			               }
			           })
			           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			               @SuppressLint("NewApi")
						public void onClick(DialogInterface dialog, int id) {
			            	   
							ChannelEditDialogFragment.this.getDialog().cancel();
			               }
			           });
				// Create the AlertDialog object and return it
			       dialog = builder.create();
			}
		    
	        return dialog;
	    }
	    
	    /**
	     * This must be called before show. The name is the map key that onCreateDialog falls back
	     * to.
	     */
	    public void setChannelDisplay(ChannelDisplay channel) {
	    	mChannel = channel;
	    	// Kept by name, so a dialog restored after a rotation edits the same channel
	    	Bundle args = new Bundle();
	    	args.putString("channel", channel.getChannelName());
	    	setArguments(args);
	    }
	}
	
	/**
	 * Opens the same edit dialog as a click in edit mode, but without selecting or checking a row.
	 */
	public void showChannelEditDlg(ChannelDisplay channel)
	{
		// Create an instance of the dialog fragment and show it
	    DialogFragment dialog = new ChannelEditDialogFragment();
	    
	    ((ChannelEditDialogFragment) dialog).setChannelDisplay(channel);		    
	    dialog.show(getFragmentManager(), "Channel");
	}
}
