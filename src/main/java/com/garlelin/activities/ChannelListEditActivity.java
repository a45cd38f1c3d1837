/*
 * Edits the order and membership of the favorite channel list, shown as a drag-and-drop list
 * backed by a MatrixCursor. setChannels copies the ChannelMap favorites into rows of id, name and
 * channel-number label. It runs at creation, on each resume, and when a "garlelin" broadcast
 * arrives whose command contains "updatechannels". applyChanges writes the row names back, in the
 * list's current order, into the map's favorite list and saves it. It runs on pause and before
 * leaving through home or the all-channels item. Tapping a row's name opens an edit dialog for
 * that channel, and menu items open dialogs for adding a channel or loading channels.
 */
package com.garlelin.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.dialogs.ChannelEditDialog;
import com.garlelin.dialogs.CountryChannelDialog;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;

import java.util.ArrayList;

import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;

public class ChannelListEditActivity extends FragmentActivity {

	/**
	 * Shared by setChannels, applyChanges and the row click handlers. Its string conversion column
	 * is set to 1 ("name") before rows are converted to channel keys.
	 */
	private SimpleDragSortCursorAdapter adapter;
    private Tracker mGaTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView. The broadcast receiver turns
		// this spinner off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.cursor_main);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
	        ActionBar actionBar = getActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
        }
		
        // The cursor columns "name" and "channel" bind to the row's text and channel-number views.
        // The extra "_id" column is what cursor adapters require.
        String[] cols = new String[] {"name", "channel"};
        int[] ids = new int[] {R.id.text, R.id.channelnumber};

        // Starts with no cursor; setChannels supplies the real one.
        adapter = new MAdapter(this, R.layout.channellist_sort_drag, null, cols, ids, 0);

		
		DragSortListView dslv = (DragSortListView) findViewById(android.R.id.list);
		dslv.setAdapter(adapter);
		setChannels();
        // Registered for the whole life of the activity and unregistered in onDestroy, so list
        // reloads also arrive while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("garlelin"));
		
        // Obtain the shared Tracker instance.
        mGaTracker = GoogleAnalytics.getInstance( this ).getDefaultTracker();
        mGaTracker.send( MapBuilder.createAppView().set( Fields.SCREEN_NAME, "ChannelListEdit" ).build() );
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.channellist_edit, menu);
        return true;
    }

    @SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home saves and navigates up. The later checks still test the same id, and the method
        // returns true for every item.
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	applyChanges();
	            NavUtils.navigateUpFromSameTask(this);
	            break;
	        }
        if (item.getItemId() == R.id.menu_add)
        {
        	showChannelAddDialog();
        } else if (item.getItemId() == R.id.menu_all)
        {
        	// Saves before opening the full channel list, so that screen sees the current order.
        	applyChanges();
            Intent intent = new Intent(this, ChannelListSelectActivity.class);
            startActivity(intent);
        }

        if (item.getItemId() == R.id.menu_load)
        {
        	showLoadChannelsDialog();
        }
        
        return true;
    }
	
	/**
	 * Every time the activity leaves the foreground, the edited order is saved.
	 */
	protected void onPause() {
		applyChanges();
		super.onPause();
	}
    
    /**
     * Clears the list returned by getFavoriteChannelList and refills it from the adapter rows in
     * their current order. For example, rows A, B, C dragged into C, A, B store [C, A, B]. It then
     * saves the map to the default preferences and marks it dirty.
     */
    void applyChanges()
    {
    	ChannelMap map = ContentManager.getInstance().getChannelMap();
    	ArrayList<String> favoriteList = map.getFavoriteChannelList();
    	favoriteList.clear();
        // Column 1 of the cursor is "name", so convertToString yields the channel key rather than
        // the number label.
        adapter.setStringConversionColumn(1);
		for (int i = 0; i < adapter.getCount(); i++)
		{
			MatrixCursor cursor = (MatrixCursor) adapter.getItem(i);
        	String name = (String) adapter.convertToString(cursor);
			favoriteList.add(name);
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		map.save(pref);
		map.setStatusDirty(true);
    }

    void setChannels()
    {
    	ChannelMap map = ContentManager.getInstance().getChannelMap();
    	ArrayList<String> favoriteList = map.getFavoriteChannelList();
    	
		// Drops any reordering held in the adapter, so the rows follow the new cursor's order.
		adapter.reset();
		 MatrixCursor channelsCursor = new MatrixCursor(new String[] {"_id", "name", "channel" });
	     for (int i = 0; i < favoriteList.size(); i++) {
	    	 ChannelDisplay cd = map.get(favoriteList.get(i));
	    	 // The label is the prefix string followed by the channel number when one is known;
	    	 // otherwise it is the prefix alone.
	    	 String channelNumber = getResources().getString(R.string.prefix_channelnumber);
	    	 if (cd != null && cd.getChannelNumber() != null)
	    	 {
	    		 channelNumber += cd.getChannelNumber();
	    	 }
	         // Each row's _id is its index in the favorite list.
	         channelsCursor.newRow().add(i).add(favoriteList.get(i)).add(channelNumber);
	     }
	     // changeCursor also closes the previous cursor.
	     adapter.changeCursor(channelsCursor);
	}
	
	@Override
	public void onResume() {
		// Reloads on every resume, so changes made in dialogs or other activities appear.
		setChannels();
        super.onResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
		/**
	 * drag drop list adapter
	 */
	private class MAdapter extends SimpleDragSortCursorAdapter {

		private Context mContext;

		public MAdapter(Context ctxt, int rmid, Cursor c, String[] cols,
				int[] ids, int something) {
			super(ctxt, rmid, c, cols, ids, something);
			mContext = ctxt;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View v = super.getView(position, convertView, parent);

            // Each row stores its position as a tag so the click handler can find its own row. A
            // new listener is attached on every getView, including recycled views.
            v.findViewById(R.id.text).setTag(position);
            v.findViewById(R.id.text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChannelMap map = ContentManager.getInstance().getChannelMap();
                    setStringConversionColumn(1);
                    MatrixCursor cursor = (MatrixCursor)getItem((Integer) v.getTag());
                    // This MAdapter is the activity's adapter, so the conversion column set just
                    // above applies and the row yields its channel name.
                    String name = (String) adapter.convertToString(cursor);
                    ChannelDisplay channel = map.get(name);
                	showChannelEditDlg(channel);
                }
            });

			
			return v;
		}

	}

	public void showChannelEditDlg(ChannelDisplay channel) {
        // Create an instance of the dialog fragment and show it
    	ChannelEditDialog dialog = new ChannelEditDialog();
        dialog.setChannelDisplay(channel);
        dialog.show(getSupportFragmentManager(), "Channel");
    }
	
	public void showLoadChannelsDialog() {
        // Create an instance of the dialog fragment and show it
    	CountryChannelDialog dialog = new CountryChannelDialog();
        dialog.show(getSupportFragmentManager(), "Channels");
    				
	}

	public void showChannelAddDialog() {
        // Create an instance of the dialog fragment and show it
    	ChannelEditDialog dialog = new ChannelEditDialog();
    	// Puts the shared edit dialog into add mode instead of editing an existing channel.
    	dialog.bModeAdd = true;
        dialog.show(getSupportFragmentManager(), "Channel");
    	
	}
	
	/**
	 * On OK it builds a ChannelDisplay from an empty Channel XML node and fills it with the
	 * entered number, name and logo. It then switches the current device to that channel, stores
	 * it in the map under its name, adds it to favorites, saves, and reloads the rows.
	 */
	@SuppressLint("ValidFragment")
	public class ChannelAddDialogFragment extends DialogFragment {

		ChannelDisplay mChannel = null;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			
			// Pass null as the parent view because its going in the dialog layout
			/* Inflate and set the layout for the dialog */
			final View textEntryView = inflater.inflate(R.layout.dialog_channeledit, null);
			builder.setView(textEntryView)
			// Add action buttons
			.setTitle(R.string.dlg_title_channel_add)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				
					Node node = null;
					try {
						node = UPnP.getXMLParser().parse("<Channel><DispChNum></DispChNum><Name></Name></Channel>");
					} catch (ParserException e) {
						e.printStackTrace();
					}
					mChannel = new ChannelDisplay(node);
					EditText chanView = (EditText) textEntryView.findViewById(R.id.channelnumber);
					mChannel.setChannelNumber(chanView.getText().toString());
					
					EditText text = (EditText) textEntryView.findViewById(R.id.channelname);
					mChannel.setChannelName(text.getText().toString());
					
					EditText logoText = (EditText) textEntryView.findViewById(R.id.channellogo);
					mChannel.setPicture(logoText.getText().toString());
					DeviceManager.getInstance().getCurrentDevice().switchChannelTo(mChannel, getActivity());

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

					ContentManager.getInstance().getChannelMap().put(mChannel.getChannelName(), mChannel);
					ContentManager.getInstance().getChannelMap().addToFavorites(mChannel);
					ContentManager.getInstance().getChannelMap().save(pref);
					// As an inner class, it reloads the list through the enclosing activity.
					setChannels();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int id) {
					ChannelAddDialogFragment.this.getDialog().cancel();
				}
			});
			return builder.create();
		}
	}


    /**
     * Subscribe to data update notifications.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

    	private Intent mIntent;

        @SuppressLint("NewApi")
		@Override
        public void onReceive(Context context, Intent intent) {
    		// Any broadcast on "garlelin" hides the title-bar spinner. Only a command containing
    		// "updatechannels" as a substring reloads the rows.
    		String command = intent.getStringExtra("command");
        	setProgressBarIndeterminateVisibility(false);
            if (command != null && command.contains("updatechannels"))
            {
            	setChannels();
            }
		}
    };


}
