/*
 * Builds a setup dialog where the user picks how to reach the TV: a device found by a network
 * search, a manually typed IP address, or an infrared remote. onCreateDialog inflates the layout,
 * prefills the address field, registers mMessageReceiver for "garlelin" local broadcasts and calls
 * startSearch, which asks DeviceManager to detect TVs. Broadcasts with the command "newdevice" or
 * "wait_finished" refill mAdapter from DeviceManager's TV list. The positive button then stores
 * the typed address, opens IR selection, or activates the chosen device through shared preferences
 * and DeviceManager. bErrorChannelLoad carries a channel-load error from the receiver to the
 * positive button, which then offers the channel list editor.
 */
package com.garlelin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.activities.ChannelListEditActivity;
import com.garlelin.activities.IRSelectionActivity;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ContentManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;

/**
 * Dialog for searching hosts
 *
 */
public class TVHostDialog extends DialogFragment {
	
	private static final Pattern PARTIAL_IP_ADDRESS =
			 Pattern.compile("^((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])\\.){0,3}"+
					 ""               + "((25[0-5]|2[0-4][0-9]|[0-1][0-9]{2}|[1-9][0-9]|[0-9])){0,1}$");
	static int counter = 0;
	protected ListView mListView;
	/**
	 * Address shown in the IP field. When it is still empty at dialog creation it is loaded from
	 * the "serverHost" preference; if that is also empty, the field gets the device's Wi-Fi subnet
	 * instead.
	 */
	protected String mDefaultAddress = "";
	protected String mExtra = "";
	protected View mView;
	/**
	 * Set by mMessageReceiver when a broadcast error mentions "No Channels loaded". Nothing in
	 * this class clears it, so every later press of the positive button shows the channel hint.
	 */
	protected boolean bErrorChannelLoad = false;
	/**
	 * Holds the TVs listed in mListView; the receiver refills it, and the positive button reads
	 * the chosen row from it.
	 */
	protected DeviceArrayAdapter mAdapter;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    final View textEntryView = inflater.inflate(R.layout.dialog_search_tvhost, null);
	    final RadioButton manual = (RadioButton)textEntryView.findViewById(R.id.option_manual_ip);
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    
	    if (mDefaultAddress.isEmpty()) {
	    	mDefaultAddress = settings.getString("serverHost", "");
	    }
	    
	    mView = textEntryView;

	    RadioButton ir = (RadioButton)textEntryView.findViewById(R.id.option_use_ir);
	    // Without a stored "irAvailable" flag, the IR option stays visible but disabled, with a
	    // label saying no IR is available.
	    boolean bIRAvailable = settings.getBoolean("irAvailable",false);
	    if (!bIRAvailable) {
	    	ir.setText(R.string.option_no_ir);
	    	ir.setEnabled(false);
	    } 
	    

	    EditText edit = (EditText)mView.findViewById(R.id.editIP);
	    if (edit != null) 
	    {
	    	if (mDefaultAddress.isEmpty() == true) {
	    		// Prefill with local ip subnet
	    		WifiManager wifiMan = (WifiManager) getActivity()
	    				.getSystemService(Context.WIFI_SERVICE);
	    		WifiInfo wifiInf = wifiMan.getConnectionInfo();
	    		int ipAddress = wifiInf.getIpAddress();
	    		String ip = String.format(
	    				"%d.%d.%d.", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
	    				(ipAddress >> 16 & 0xff));
	    		edit.append(ip);
	    	} else {
	    	    // Prefill with old found tv
	    		edit.setText(mDefaultAddress);
	    	}
	    }
	    
	    // Only the manual option toggles the IP field; see CheckedChangeDialog.
	    manual.setOnCheckedChangeListener(new CheckedChangeDialog());

	    edit.addTextChangedListener(new TextWatcher() {
	        /** Cached text before edit. */
	        private String mPreviousText = edit.getText().toString();

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	            /* New text being set for the field. */
	            String newText = s.toString();
	            /* Boolean flag which allows us to decide if to accept all changes or to
	             * reject all changes. */
	            boolean matches = PARTIAL_IP_ADDRESS.matcher(newText).matches();
	            if (matches) {
	                /* Changes are acceptable. Update the cache. */
	                mPreviousText = newText;
	            } else /* Changes are not acceptable. Replace the text with what
	                    * was stored in the cache. */{
	                s.replace(0, s.length(), mPreviousText);
	            }
	        }
	    });
	    
		ListView listview = (ListView) mView.findViewById(R.id.devicelist);

        mAdapter = new DeviceArrayAdapter(getActivity().getApplicationContext(), android.R.layout.simple_list_item_single_choice);
		listview.setAdapter(mAdapter);
		// Single choice lets the positive button fall back to getCheckedItemPosition when no row
		// is selected.
		listview.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
	    
	    mListView = listview;
	    
	    Button searchButton = (Button) mView.findViewById(R.id.action_next);
	    
	    searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    startSearch();
			}
	    });
        
        // Search results arrive as local broadcasts with action "garlelin". This registration
        // happens each time the dialog is created; onDestroy releases it.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mMessageReceiver,
      	      new IntentFilter("garlelin"));
        
	    // A search starts as soon as the dialog is built; the button at action_next repeats it.
	    startSearch();

	    builder
	           .setView(textEntryView)
	           .setTitle(R.string.dlg_title_device)
	           // Add action buttons
	           .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   RadioButton ir = (RadioButton)textEntryView.findViewById(R.id.option_use_ir);
	            	   RadioButton manual = (RadioButton)textEntryView.findViewById(R.id.option_manual_ip);
	            	   EditText edit = (EditText)mView.findViewById(R.id.editIP);
	            	   // The manual path is taken only while the IP field is enabled, that is,
	            	   // while the manual option is checked. A text failing Patterns.IP_ADDRESS,
	            	   // such as the partial "192.168.1.", stores nothing, and the dialog still
	            	   // closes.
	            	   if (manual.isChecked() && edit != null && edit.isEnabled()) {
	            		   String ip = edit.getText().toString();
	            		   Matcher matcher = Patterns.IP_ADDRESS.matcher(ip);
	            		   
	            		   if (matcher.matches()) {
			        		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			            	    SharedPreferences.Editor editor = settings.edit();
			        		    editor.putString("serverHost", ip);
			        		    // A manual address is stored with the default key sender and the
			        		    // Samsung TV type, the same values the device-list path writes
			        		    // below.
			        		    editor.putString("keyCodeSenderFactory", DeviceManager.PREFS_SENDER_FACTORY_DEFAULT);
			        		    editor.putString("TV_TYPE", DeviceManager.TVType.TV_SAMSUNG.toString());
			        		    editor.commit();
			        		    
			        	        Tracker easyTracker = GoogleAnalytics.getInstance(getActivity()).getDefaultTracker();
			        	       
			        	        MapBuilder builder = MapBuilder.createEvent("Setup",
				                        "IP manually added",
				                        null,   // Event label
				                        null);  // Event value
			        	        easyTracker.send(builder.build());  
	            		   }
	            	   } else if (ir.isChecked()) {
	            		   Intent intent = new Intent(getActivity(), IRSelectionActivity.class);
	            		   startActivity(intent);
	            	   } else {
	        		       // Picks the device: the selected row, else the checked row, else row 0
	        		       // when the list is not empty. With three TVs and nothing checked, pos
	        		       // ends at 0 and the first TV is activated. With an empty list, pos
	        		       // stays negative and no device is stored.
	        		       int pos = mListView.getSelectedItemPosition(); 
	        		       Device dev = null;
	        		       if (pos < 0 && mAdapter.getCount() > 0) {
	        		    	   mListView.getSelectedItemPosition();
	        		    	   pos = mListView.getCheckedItemPosition();
	        		    	   if (pos < 0) {
	        		    		   pos = 0;
	        		    	   }
	        		       }
	        		       if (pos >= 0) {
	        		    	   dev = mAdapter.getItem(pos);
	        		       }
	        		       if (dev != null) {
			        		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			            	    SharedPreferences.Editor editor = settings.edit();
			        		    editor.putString("keyCodeSenderFactory", DeviceManager.PREFS_SENDER_FACTORY_DEFAULT);
			        		    editor.putBoolean("irInUse", false);
			        		    editor.putString("TV_TYPE", DeviceManager.TVType.TV_SAMSUNG.toString());
			        		    editor.commit();
			        		    // The device is activated only after the preferences are
			        		    // committed. It receives the Activity as its Context when it has
			        		    // none, before LoadConfigurationFromTV runs.
			        		    DeviceManager.getInstance().setActiveDevice(dev);
			        		    ContentManager.getInstance().getChannelMap().removeXMLHeads();
			        		    if (DeviceManager.getInstance().getCurrentDevice().getContext() == null) {
			        		    	DeviceManager.getInstance().getCurrentDevice().setContext(getActivity());
			        		    }
			        		    DeviceManager.getInstance().getCurrentDevice().LoadConfigurationFromTV();
	        		       }

	        		       
	        		       // Search statistics are sent whether or not a device was chosen: first
	        		       // the number of TVs, then the number of all UPnP devices, each as an
	        		       // event label.
	        		       int countTVs = 0;
	        		       int countUPnPDevices = 0;
	        		       DeviceList devicesTV = DeviceManager.getInstance().getTVDeviceList(false);
	        		       if (devicesTV != null) {
	        		    	   countTVs = devicesTV.size();
	        		       }
			        	   Tracker easyTracker = GoogleAnalytics.getInstance(getActivity()).getDefaultTracker();
			        	   MapBuilder builder = MapBuilder.createEvent("Setup",
			                       "TVs found",
			                       Integer.toString(countTVs),   // Event label
			                       null);  // Event value
	        		       easyTracker.send(builder.build());

	        		       DeviceList devicesUPnP = DeviceManager.getInstance().getUPnPDeviceList();
	        		       if (devicesUPnP != null) {
	        		    	   countUPnPDevices = devicesUPnP.size();
	        		       }
			        	   builder = MapBuilder.createEvent("Setup",
			                       "Search",
			                       Integer.toString(countUPnPDevices),   // Event label
			                       null);  // Event value
			        	   easyTracker.send(builder.build());

		            	   
	            	   }
	            	   // Runs after any of the three paths, including the IR one, once a
	            	   // channel-load error has been reported. OK opens ChannelListEditActivity
	            	   // with launch=add; cancel does nothing.
	            	   if (bErrorChannelLoad) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder
							.setTitle(R.string.dlg_title_channels_not_loaded)
							.setMessage(R.string.dlg_hint_channels_not_loaded)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(getActivity(), ChannelListEditActivity.class);
									intent.putExtra("launch", "add");
									startActivity(intent);
								}
							})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

							builder.create().show();
	            	   }	            		   
	               }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	                   // User cancelled the dialog
	               }
	           });
	    return builder.create();
	}
	
	@Override
	public void onDestroy() {
		// Balances the registration made in onCreateDialog, so broadcasts no longer reach this
		// fragment's views after it is destroyed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Shows the progress bar, starts TV detection through DeviceManager and logs a search-start
	 * event. The bar is hidden again by a "wait_finished" broadcast or after 12000 ms, whichever
	 * comes first.
	 */
	private void startSearch() {
		ProgressBar pb = (ProgressBar) mView.findViewById(R.id.searchProgressBar);
		
		if (pb != null) {
			pb.setVisibility(View.VISIBLE);
		}
 	    DeviceManager.getInstance().DetectTV(null, true);
 	    
  	    Tracker easyTracker = GoogleAnalytics.getInstance(getActivity()).getDefaultTracker();
	   
	    MapBuilder builder = MapBuilder.createEvent("Setup",     // Event category (required)
		           "Search",  // Event action (required)
		           "Start",   // Event label
		           null)            // Event value
		           .set("&cd", "Wizard Search");             // Custom dimension
	    easyTracker.send(builder.build());

	    Handler handler = new Handler();
	    // The Handler is bound to the thread calling startSearch. The delayed hide fires even if
	    // the search is still running.
	    handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
	    		ProgressBar pb = (ProgressBar) mView.findViewById(R.id.searchProgressBar);
	    		
	    		if (pb != null) {
	    			pb.setVisibility(View.GONE);
	    		}
			}
	    }, 12000);

	}
	/**
	 * Only broadcasts without a "message" extra are acted on; these carry an "error" text, a
	 * "command", or both. A non-empty message is only logged.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	   @Override
	   public void onReceive(Context context, Intent intent) {
		   String message = intent.getStringExtra("message");
		   Log.d("receiver", "Got message: " + message);
		   if (message == null || message.isEmpty()) {
			   String error = intent.getStringExtra("error");
			   if (error != null) {
				   if (error.contains("No Channels loaded")) {
					   bErrorChannelLoad = true;
				   }
			   }
			   String command = intent.getStringExtra("command");
			   // "newdevice" rebuilds the list from getTVDeviceList(true), falling back to
			   // getTVDeviceList(false) when that is empty. It checks each row in turn, so in
			   // single-choice mode the last row ends up checked.
			   if ("newdevice".equals(command)) {
				   mAdapter.clear();
				   DeviceList devices = DeviceManager.getInstance().getTVDeviceList(true);
				   if (devices != null) {
					   if (devices.size() <= 0) {
						   devices = DeviceManager.getInstance().getTVDeviceList(false);
					   }
				   int countTVs = devices.size();
	        	   mAdapter.clear();
				   for (int i =0; i < countTVs; i++) {
	        		   mAdapter.add(devices.getDevice(i));
					   mListView.setItemChecked(i, true);
					   mListView.setSelection(i);
	        	   }
	        	   TextView tview = (TextView)mView.findViewById(R.id.searchhead);
	        	   if (tview != null && countTVs > 0) {
	        		   // The heading switches to searchhead only when at least one TV is listed.
	        		   tview.setText(countTVs > 0 ? R.string.searchhead : 0);
	        	   }
				   }
			   } else {
	                	// "wait_finished" ends the search. The list is rebuilt as for "newdevice"
	                	// but without checking rows, the progress bar is hidden, and the search
	                	// button is enabled again.
	                	if ("wait_finished".equals(command)) {
	                		mAdapter.clear();
	                		

	               		DeviceList devices = DeviceManager.getInstance().getTVDeviceList(true);
	               		if (devices != null) {
	               			if (devices.size() <= 0) {
	               				devices = DeviceManager.getInstance().getTVDeviceList(false);
	               			}

	               			for (int i = 0; i < devices.size(); i++) {
	               				mAdapter.add(devices.getDevice(i));
	               				mListView.setSelection(i);
	               			}

	               			TextView tview = (TextView)mView.findViewById(R.id.searchhead);
	               			// With no TVs, the heading distinguishes an empty UPnP list (noupnp)
	               			// from UPnP devices that are not TVs (tv_no_connect).
	               			if (devices.size() <= 0) {
	               				devices = DeviceManager.getInstance().getUPnPDeviceList();
	               				if (tview != null) {
		               				tview.setText(devices.size() <= 0 ? R.string.wizardwelcome_noupnp : R.string.wizardwelcome_tv_no_connect);	               					
	               				}
	               			} else {
	               				tview.setText(R.string.searchhead);
	               			}
	               		}
	                		
	                		ProgressBar pb = (ProgressBar)mView.findViewById(R.id.searchProgressBar);
	                		if (pb != null) {
	                			pb.setVisibility(View.GONE);
	                		}
	                		Button butnext = (Button)mView.findViewById(R.id.action_next);
	                		if (butnext != null) {
	                			butnext.setEnabled(true);
	                		}
	               	}			   
			   }
		   }

	   }
	};

	/**
	 * Shows and enables the IP field only while the manual option is checked. The enabled state is
	 * what the positive button tests before using the typed address.
	 */
	class CheckedChangeDialog implements CompoundButton.OnCheckedChangeListener {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView,
	                boolean isChecked) {
				EditText edit = (EditText)mView.findViewById(R.id.editIP);
				if (edit != null) {
					edit.setEnabled(isChecked);
					edit.setVisibility((isChecked ? View.VISIBLE : View.GONE));
				}
	        }
	    }
    /**
     * Array adapter to view devices in a ListView
     */
    private class DeviceArrayAdapter extends ArrayAdapter<Device> {
    	
        /**
         * Context passed to the constructor, here the application context, used only to reach the
         * layout inflater.
         */
        private Context context;

        public DeviceArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;

        }

        /**
         * Rows use the two-line activated layout rather than the layout given to the constructor,
         * reusing convertView when one is passed. The first line shows the device's friendly name
         * and the second shows "model, manufacturer".
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(android.R.layout.simple_list_item_activated_2, null);
            }


            TextView t1 = (TextView) row.findViewById(android.R.id.text1);
            TextView t2 = (TextView) row.findViewById(android.R.id.text2);
            
            if (t1 != null) {
            	t1.setText(getItem(position).getFriendlyName());
            }
            if (t2 != null) {
            	t2.setText(getItem(position).getModelName() + ", " + getItem(position).getManufacture());
            }

            return row;
        }

    }

}
