/*
 * Drives the setup wizard's device-search page. Creating the view starts a detection through
 * DeviceManager, shows a progress bar and sends an analytics event. A local receiver on the
 * "garlelin" action refills the single-choice list when a broadcast carries the command
 * "newdevice" or "wait_finished". The receiver is registered in onCreateView and removed in
 * onDestroyView, and onPause saves the checked row as the active device. Rows are drawn by the
 * nested adapter below, not the package class of the same name.
 */
package com.garlelin.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;

/**
 * Implements the automatic UPnP detection functionality.
 */
public class SearchFragment extends WizardFragmentBase 
{
	protected boolean bSearchStarted = false;
	/**
	 * Refers to the nested DeviceArrayAdapter, which in this file shadows the package-level class
	 * of that name.
	 */
	protected DeviceArrayAdapter mAdapter;
    protected ViewGroup mViewGroup;
    protected ListView mListView;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(
							LayoutInflater inflater, 
							ViewGroup container,
				            Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Create ViewGroup
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wizard_detect_tv, container, false);
        
        // Pressing this button starts the search again; the receiver enables it when
        // "wait_finished" arrives.
        Button search = (Button) rootView.findViewById(R.id.action_next);
        
        ListView listview = (ListView)rootView.findViewById(R.id.devicelist);
        // The layout id goes to ArrayAdapter, but the nested getView inflates its own two-line
        // layout instead.
        mAdapter = new DeviceArrayAdapter(getActivity().getApplicationContext(), android.R.layout.simple_list_item_single_choice);
        listview.setAdapter(mAdapter);
        // Single-choice mode is what gives onPause a checked position to read.
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView = listview;

        // Add listener which is triggered when the search button is pressed
        search.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				startSearch();
			}
        });
        
        // This is the same local "garlelin" action the service uses for errors; this receiver reads
        // only "message" and "command", so an "error" extra is ignored. onDestroyView releases it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReceiver, new IntentFilter("garlelin"));
        // Must be set before startSearch below, which reads mViewGroup to find the progress bar.
        mViewGroup = rootView;
        
        // A search begins as soon as the page is built, without a button press.
        startSearch();
        
        return rootView;
	}

    @Override
	public void onDestroyView()
    {
    	// Unregistering here, as the partner of the registration in onCreateView, stops broadcasts
    	// from reaching views of a destroyed layout.
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    	super.onDestroyView();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
	public void onPause()
    {
    	// With no row checked the position is -1, and getItemAtPosition returns null for it, so
    	// the active device is left unchanged.
    	int pos = mListView.getCheckedItemPosition();
    	
    	// Validate result
    	Device dev = (Device)mListView.getItemAtPosition(pos);
    	
    	if (dev != null)
    	{
    		DeviceManager.getInstance().setActiveDevice(dev);
    	}
    	
    	super.onPause();
    }
	
	// Handler for received Intents for the NewDevice or wait_finished event.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(
        					Context context, 
        					Intent intent) 
        {
        	// Extract data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            // A non-empty "message" extra skips command handling entirely; only broadcasts without
            // one are read as commands.
            if (message == null || message.isEmpty())
            {
	            String command = intent.getStringExtra("command"); 
	            // Comparing from the literal side keeps a missing "command" extra from throwing.
	            if ("newdevice".equals(command))
	            {
	            	// New device has been added, add to the list.
	            	int i;
	            	int count = 0;
	            	// The list is rebuilt from scratch on each event, so repeated "newdevice"
	            	// broadcasts add no duplicate rows.
	            	mAdapter.clear();
	            	DeviceList list = DeviceManager.getInstance().getTVDeviceList(false);

	            	if (list != null)
	            	{
	            		if (list.size() <= 0)
	            		{
	            			// If the list returned for false is empty, the one returned for true
	            			// is used instead.
	            			list = DeviceManager.getInstance().getTVDeviceList(true);
	            		}
	            		count = list.size();
		            	// Each row is checked and scrolled to as it is added, so the last row ends
		            	// up checked. With three devices, row 2 stays checked, and onPause saves
		            	// that device.
		            	for(i = 0; i < list.size(); ++i)
		            	{
		            		mAdapter.add(list.getDevice(i));
		            		// Check and select the added entry
		            		mListView.setItemChecked(i, true);
		            		mListView.setSelection(i);
			        		
		            		// Shown once at least one device is listed; it stays hidden when the
		            		// list is null or empty.
		            		TextView textReminder = (TextView) mViewGroup.findViewById(R.id.acknoledgereminder);
				            if (textReminder != null)
				            {
				        		textReminder.setVisibility(View.VISIBLE);
				            }
		            	}
	            	}
	            	
	            	// The label is the device count as text: "0" when the list was null, otherwise
	            	// the size of the list used.
	            	Tracker defaultTracker = GoogleAnalytics.getInstance(getActivity()).getDefaultTracker();
	            	defaultTracker.send(MapBuilder
	            		    .createEvent("Setup",     // Event category (required)
	            		                 "TVs found",  // Event action (required)
	            		                 Integer.toString(count),   // Event label
	            		                 null)            // Event value (number)
	            		    .build());
	            	
	            	list = DeviceManager.getInstance().getUPnPDeviceList();
	            	if (list != null)
	            	{
	            		count = list.size();
	            	}
	            } 
	            else if ("wait_finished".equals(command))
	            {
	            	// Unlike "newdevice", this refill checks no row. It ends the search display by
	            	// hiding the progress bar and enabling the button.
	            	mAdapter.clear();
	            	DeviceList list = DeviceManager.getInstance().getTVDeviceList(true);
	            	if (list != null)
	            	{
	            		if (list.size() <= 0)
	            		{
	            			list = DeviceManager.getInstance().getTVDeviceList(true);
	            		}
		            	for(int i = 0; i < list.size(); ++i)
		            	{
		            		mAdapter.add(list.getDevice(i));
		            	}
	            	}
	            	
	                ProgressBar progressBar = (ProgressBar)mViewGroup.findViewById(R.id.searchProgressBar);
	                if (progressBar != null)
	                	progressBar.setVisibility(View.GONE);

	                Button search = (Button) mViewGroup.findViewById(R.id.action_next);
	                if (search != null)
	                {
		                // Enable the next button
		                search.setEnabled(true);
	                }
	            }
            }
        }
    };

	/**
	 * Start the search procedure.
	 */
	private void startSearch() 
	{
        ProgressBar progressBar = (ProgressBar)mViewGroup.findViewById(R.id.searchProgressBar);
        if (progressBar != null)		
        	progressBar.setVisibility(View.VISIBLE);
    	
		// The page learns of results through the "newdevice" and "wait_finished" broadcasts
		// handled above.
		DeviceManager.getInstance().DetectTV(null, false);
		
    	Tracker defaultTracker = GoogleAnalytics.getInstance(getActivity()).getDefaultTracker();
    	// The "&cd" field attaches the screen name "Wizard Search" to this event.
    	defaultTracker.send(MapBuilder
    		    .createEvent("Setup",     // Event category (required)
    		                 "Search",  // Event action (required)
    		                 "Start",   // Event label
    		                 null)            // Event value (number)
    		    .set("&cd", "Wizard Search")
    		    .build());
		
    	// Hide the progress bar after a fixed time
    	final Handler handler = new Handler(); 
    	// Runs 12000 ms later on the UI looper and hides the bar even if "wait_finished" never
    	// arrived. A later startSearch posts another runnable without cancelling this one.
    	handler.postDelayed(new Runnable() {

    	    @Override 
    	    public void run() 
    	    {
    	        ProgressBar progressBar = (ProgressBar)mViewGroup.findViewById(R.id.searchProgressBar);
    	        if (progressBar != null)
    	        	progressBar.setVisibility(View.GONE);
    	    } 
    	}, 12000);
	}
	
	/**
	 * An adapter for displaying discovered devices in our custom layout.
	 */
	private class DeviceArrayAdapter extends ArrayAdapter<Device> 
	{
		private Context context;

		public DeviceArrayAdapter(
							Context context, 
							int textViewResourceId) 
		{
			// ArrayAdapter keeps textViewResourceId, but getView below inflates its own layout.
			super(context, textViewResourceId);
	    	this.context = context;
		}
		
		@Override
		public View getView(
							int position, 
							View convertView, 
							ViewGroup parent) 
		{
			// A recycled row is reused, and only new rows are inflated. The null root means the
			// row takes no layout parameters from the parent.
			View rowView = convertView;
			if (convertView == null)
			{
			    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    rowView = inflater.inflate(android.R.layout.simple_list_item_activated_2, null);
			}
			
		    TextView text1 = (TextView)rowView.findViewById(android.R.id.text1);
		    TextView text2 = (TextView)rowView.findViewById(android.R.id.text2);
		    
		    if (text1 != null)
		    	text1.setText (this.getItem(position).getFriendlyName());
		    // The second line reads "model, manufacturer", so a model "X1" from "Acme" shows as
		    // "X1, Acme".
		    if (text2 != null)
		    	text2.setText (this.getItem(position).getModelName() + ", " +
					    		this.getItem(position).getManufacture());

		    return rowView;
		}
	}	
}
