/*
 * Shows the favourite channels as a grid and handles taps on them. When the view is created, the
 * column count is set from the screen width in dp. The adapter is then filled from the shared
 * ChannelMap, loaded from preferences if it is empty. If the map is still empty, the channel list
 * for the device's country is fetched as XML by LoadChannels. That task parses in the background,
 * then fills the map, favourites and preferences on the main thread before filling the grid.
 * Tapping a channel switches the current TV to it, or opens the edit dialog when the channel has
 * no number.
 */
package com.garlelin.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.adapters.ChannelGridArrayAdapter;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.dialogs.ChannelEditDialog;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.model.THelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class ChannelGridFragment extends Fragment { 

	// EditText for search 
	private AutoCompleteTextView mActvSearch; 
	// GridView  
	protected GridView gridView; 
	// ListAdapter 
	private ChannelGridArrayAdapter mChannelAdapter;
	// variable that will check Broadcast Receiver state 
	// for restoring searchView visibility on device rotation  
	private boolean mSearchWasVisible = false;
	private Tracker mGaTracker;
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// Inflate layout file 
		View v = inflater.inflate(R.layout.fragment_channelgrid, null);  
		// init gridView 
		gridView = (GridView) v.findViewById(R.id.gv_channellist); 
		// init actvSearch 
		mActvSearch = (AutoCompleteTextView) v.findViewById(R.id.actv_search); 
		// create Adapter instance 
		mChannelAdapter = new ChannelGridArrayAdapter(this, android.R.layout.simple_list_item_1, null); 
		// The search field starts hidden unless mSearchWasVisible is set.
		if (!mSearchWasVisible) { 
			mActvSearch.setVisibility(View.GONE); 
			}

		gridView.setAdapter(mChannelAdapter); 
		
		// Columns follow the width in dp: widthPixels / density, so 1080 px at density 3.0 gives
		// 360 dp and 3 columns. Widths of 320 dp or less, or exactly 500 dp, match no branch and
		// keep the layout's column count.
		float density = getResources().getDisplayMetrics().density;
		
		int width = getResources().getDisplayMetrics().widthPixels;
		float dpw = width / density;
		if( dpw > 320 && dpw < 500){
			gridView.setNumColumns(3);
		} else if( dpw > 500 && dpw < 601){
			gridView.setNumColumns(4);
		} else if( dpw > 600 && dpw < 720){
			gridView.setNumColumns(5);
		} else if( dpw >= 720){
			gridView.setNumColumns(5);
		}
		
		v.getWidth();
		
		// First retrieve the most recent channel list
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		ChannelMap map = ContentManager.getInstance().getChannelMap();
		// Preferences are read only when the in-memory map is empty, so a map already filled is
		// never overwritten.
		if( map.size() <= 0){
			map.load(settings);
		}
		
		// An empty map even after loading means no saved list exists yet, so the list comes from
		// the network.
		if( map.size() <= 0){

			// 1st parse and load the channels for the preferred country
			loadDefaultChannelList();

		} else {
			loadChannelList();	
		}
	    
		// Handle all click events on this grid view
	    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position,  long id) {
	        	
	        	ChannelDisplay channel = mChannelAdapter.getItem(position);
				// An empty channel number means the channel is not yet mapped to a TV slot, so it
				// goes to the edit dialog instead of being switched.
				if( !channel.getChannelNumber().isEmpty()){
					// Before a TV is chosen there is no device to switch
					if( DeviceManager.getInstance().getCurrentDevice() == null)
						THelper.sendBroadcast("error", "No device", parent.getContext());
					else
						DeviceManager.getInstance().getCurrentDevice().switchChannelTo(channel, parent.getContext() );
				} else {
					// Channel is not mapped yet
				        showChannelEditDlg(channel);
				}
				// The analytics event uses the locale's country code as action and the channel
				// name as label. The tracker is assigned at the end of onCreateView, before any
				// tap can arrive.
				String countrycode = getResources().getConfiguration().locale.getCountry();
		        mGaTracker.send(MapBuilder
					     .createEvent("channel_switch",     // Event category (required)
					                  countrycode,  // Event action (required)
					                  channel.getChannelName(),   // Event label
					                  null)            // Event value
					     .build());
	        }
	    });
	    
	    gridView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Only a cell's image carries a position; the grid itself has none
				if( v.getTag() == null) return false;
				// The tag carries the adapter position as an Integer.
				ChannelDisplay channel = mChannelAdapter.getItem((Integer) v.getTag());
				showChannelEditDlg( channel );
				return true;
			}
		});
	    
	    
	    mGaTracker = GoogleAnalytics.getInstance(getActivity()).getDefaultTracker();
	    
		return v;
	} 
	
	@Override
	public void onResume(){
		super.onResume();
		// Favorites edited in another screen leave the map dirty: show them again.
		ChannelMap map = ContentManager.getInstance().getChannelMap();
		// The dirty flag is cleared only after the grid has been rebuilt, so one change causes one
		// reload.
		if( map.getStatusDirty() ){
			mChannelAdapter.clear();
			loadChannelList();
			map.setStatusDirty(false);
		}
	}
	
	/**
	 * Favourites are appended in list order without clearing the adapter, so callers that reload
	 * clear it first.
	 */
	protected void loadChannelList(){
		ChannelMap map = ContentManager.getInstance().getChannelMap();
		ArrayList<String> list = map.getFavoriteChannelList();
		
		
		int count = list.size();
		for( int n = 0; n < count; n++)
		{
			String channelName  = list.get(n);
			ChannelDisplay display = map.get(channelName);
			mChannelAdapter.add( map.get(list.get(n)) );
		
		
		}
	}
	
	/**
	 * The edit dialog is shown under the fragment tag "Channel".
	 */
	public void showChannelEditDlg( ChannelDisplay channel ){
    	ChannelEditDialog newFragment = new ChannelEditDialog();
        newFragment.setChannelDisplay(channel);
        newFragment.show(getFragmentManager(), "Channel");
	}
	
	boolean bReturn = true;
    boolean bAbortedMove = false;
	boolean bMoveToNext = false;

	
	/**
	 * onTouch always returns bReturn, which starts true, so any view using this listener reports
	 * every touch as consumed.
	 */
	protected View.OnTouchListener mTouchListener = new View.OnTouchListener(){

		private float mDownX;
		private int mSwipeSlop = -1;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return bReturn;
		} 
		
    };

	
	private static final int SWIPE_DURATION = 350;
 private static final int MOVE_DURATION = 150;
	
	protected void loadDefaultChannelList(){
		LoadChannels loadChannels = new LoadChannels(){
			private ProgressDialog progress = null;
			
			protected void onPreExecute(){
				CharSequence title = getResources().getText(R.string.wait_channels_description);
			}
			
			@Override
		    protected void onPostExecute(Node result){
				// Fill the rootNode in the XMLReader
				if( result != null){
					ChannelMap map = ContentManager.getInstance().getChannelMap();
					// The map is filled only if it is still empty when the result arrives, so
					// entries are never added twice. The grid is rebuilt either way.
					Boolean bFillMap = false;
					if( map.size() == 0){
						bFillMap = true;
					}
					mChannelAdapter.clear();
					int nNode = result.getNNodes();
					for( int n = 0; n < nNode; n++){
						Node node = result.getNode(n);
			        	// "ProgramInfo" nodes are skipped. Channels with no name or of type
			        	// "radio" are parsed but not stored. An "IsDefault" value of "true" makes
			        	// a channel a favourite.
			        	if( !"ProgramInfo".equals(node.getName())){
			        		ChannelDisplay channelDisplay = new ChannelDisplay(node);
			        		channelDisplay.readNode(node);
			        		if( bFillMap && !channelDisplay.getChannelName().isEmpty() && !"radio".equals(channelDisplay.getType())){
			        			map.put(channelDisplay.getChannelName(), channelDisplay);
			        			if( node.getNodeValue("IsDefault").contentEquals("true")){
			        				// This is a favorite
			        				map.addToFavorites(channelDisplay);
			        			}
			        		}
			        	}
					}
					
					// Save the channels to the settings
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(THelper.RefContext);
					// Saving here lets the next start find the list in preferences and skip the
					// network fetch.
					map.save(settings);
					loadChannelList();
					
		        }
				// A null result, meaning the fetch or parse failed, leaves the grid and map
				// untouched.
				if( progress != null ) progress.dismiss();
			}
		};
		
		URL recurso = null;
		
		String country = getActivity().getResources().getConfiguration().locale.getCountry();
		// Debuggable builds always ask for the "DE" list, whatever the device locale.
		if( DeviceManager.isDebuggable(getActivity()) )  country = "DE";
		try {
			recurso = new URL( "http://api.channels.example/get/channels/country?code=" + country );
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		loadChannels.execute(recurso);
		
	}
	
    /**
     * Parses the first URL into an XML root node off the main thread. A ParserException yields
     * null, which onPostExecute ignores.
     */
    public class LoadChannels extends AsyncTask<URL, String, Node> {  
    	   
    	@Override 
    	protected Node doInBackground(URL ... f_url) {  
    		
    		Node rootNode = null;
            Parser parser = UPnP.getXMLParser();
		    try{
		        rootNode = parser.parse(f_url[0]);
		    }
		    catch (ParserException e) {
		    	e.printStackTrace(); 
		        rootNode = null;
		    }
		    return rootNode;
    	}  
    	
    	
    	
    }
	
}
