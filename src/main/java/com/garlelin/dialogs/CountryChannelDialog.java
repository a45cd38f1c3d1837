package com.garlelin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garlelin.common.R;
import com.garlelin.epg.ContentManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user pick a country and load its default channel list into the channel map.
 */
public class CountryChannelDialog extends DialogFragment {

	ArrayAdapter<String> mAdapter;
	
	/**
	 * The country list arrives after the adapter is built: sort it the same way and show it.
	 */
	private BroadcastReceiver mCountryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("updatecountries".equals(intent.getStringExtra("command"))) {
				mAdapter.sort(String.CASE_INSENSITIVE_ORDER);
			}
		}
	};
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCountryReceiver);
		super.onDestroy();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final View textEntryView = inflater.inflate(R.layout.dialog_channelload, null);
        
        // Asks for the country list; it is filled later, and mCountryReceiver then shows it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCountryReceiver, new IntentFilter("garlelin"));
        ContentManager.getInstance().getChannelMap().updateCountryList(getActivity());
        
        ListView listView = (ListView) textEntryView.findViewById(R.id.countrylist);

        ArrayList<String> countries = ContentManager.getInstance().getChannelMap().getCountryList();
        
        // Case-insensitive sort. The checked position is mapped back through mAdapter, so the
        // adapter must keep this same order.
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, countries);
        listView.setAdapter(mAdapter);
        // Single choice, so getCheckedItemPosition gives at most one position.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        builder.setView(textEntryView) 
		// Add action buttons
		    		.setTitle(R.string.dlg_title_loadchannels)
		               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   ListView listView = (ListView) textEntryView.findViewById(R.id.countrylist);
		                       CheckBox checkBoxDelete = (CheckBox) textEntryView.findViewById(R.id.checkBoxDelete);
				
		            		   // Pressing OK with no country selected just closes the dialog
		            		   // without loading anything.
		            		   int pos = listView.getCheckedItemPosition();
		            		   // nothing selected
		            		   if ( pos == ListView.INVALID_POSITION ) {
		            			   return;
		            		   }
		            		   
		            		   String locale = mAdapter.getItem(pos);
		            		   
		            		   // The second argument is the negation of the delete box: true when
		            		   // it is unchecked.
		            		   ContentManager.getInstance().getChannelMap().loadDefaultChannelList(locale, !checkBoxDelete.isChecked());            		   
		                   }
		               })
		               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		        	           // User cancelled the dialog
		                   }
		               });
	    
	    // Create the AlertDialog object and return it
	    return builder.create();		
	}		
}
