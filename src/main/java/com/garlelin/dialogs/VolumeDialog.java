/*
 * Builds a volume dialog whose layout holds a seek bar, a check box and mute, volume-down and
 * volume-up buttons. onCreateDialog inflates the layout. It sets the seek bar to 50 and the check
 * box from the "volumeKeys" preference, then takes both values from the current device when that
 * device reports direct volume capability. Mute sends one key per click, while the two volume
 * buttons use RepeatListener so a held press keeps resending its key. Each press triggers SendGlow
 * and logs an analytics event, and OK writes the check box state back to "volumeKeys".
 */
package com.garlelin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.devices.InteractiveTV;
import com.garlelin.model.THelper;
import com.garlelin.remote.CSeriesButtons;
import com.garlelin.view.SendGlow;

public class VolumeDialog extends DialogFragment {

	public VolumeDialog()
	{	}

	/**
	 * Turns press-and-hold into repeated clicks: ACTION_DOWN fires the click at once and schedules
	 * handlerRunnable, which keeps rescheduling itself until ACTION_UP or ACTION_CANCEL removes
	 * it. With 400 and 250, a press held for one second produces clicks at 0, 400, 650 and 900 ms.
	 */
	public class RepeatListener implements View.OnTouchListener 
	{
		/**
		 * A no-argument Handler binds to the looper of the thread that creates the listener, so
		 * repeated clicks run on that thread.
		 */
		private Handler handler = new Handler();
		
		/**
		 * The view passed to each repeated click; it is set on touch-down and cleared on release.
		 */
		private View downView;
		private int initialInterval;
		private final int normalInterval;
		private final View.OnClickListener clickListener;
		
		private Runnable handlerRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Queues the next repeat before delivering this one, so the chain keeps running
				// every normalInterval until removeCallbacks breaks it.
				handler.postDelayed(this, normalInterval);
				clickListener.onClick(downView);
			}
		};
		
		public RepeatListener(int initialInterval, int normalInterval,
				View.OnClickListener clickListener)
		{
			// Checking here means the runnable never receives a null listener or a negative delay
			// later.
			if (clickListener == null)
				throw new IllegalArgumentException("null runnable");
			if (initialInterval < 0 || normalInterval < 0)
				throw new IllegalArgumentException("negative interval");
			this.initialInterval = initialInterval;
			this.normalInterval = normalInterval;
			this.clickListener = clickListener;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) 
		{
			switch(motionEvent.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// Dropping any pending callback first stops a second touch-down from starting
					// a second, overlapping chain.
					handler.removeCallbacks(handlerRunnable);
					handler.postDelayed(handlerRunnable, initialInterval);
					downView = view;
					// The first click fires immediately; repeats begin only after initialInterval.
					clickListener.onClick(view);
					break;
				case MotionEvent.ACTION_UP:
				// Cancel is handled like release, so an interrupted gesture also stops the
				// repeats.
				case MotionEvent.ACTION_CANCEL:
					handler.removeCallbacks(handlerRunnable);
					downView = null;
					break;
				default:
					break;
			}

			// Returning false leaves the event unconsumed, so the button still handles the touch
			// itself.
			return false;
		}		
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the builder supplies the container through setView;
        // the view is final so the OK handler can find the check box again.
        final View textEntryView = inflater.inflate(R.layout.dialog_volume, null);
        SeekBar seekbar = (SeekBar) textEntryView.findViewById(R.id.seekbarVolume);
        if (seekbar != null)
        	seekbar.setProgress(50);
        
    	CheckBox checkBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxVolumeKeys);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// A missing preference key counts as false.
    	boolean reflectVolumeKeys = prefs.getBoolean("volumeKeys", false);
    	if (checkBox != null)
    		checkBox.setChecked(reflectVolumeKeys);
    	
		InteractiveTV iTV = DeviceManager.getInstance().getCurrentDevice();
    	// Without VOLUME_DIRECT the seek bar keeps 50 and the check box keeps the stored
    	// preference; with it, the device volume replaces 50 and the box is ticked when the device
    	// is muted.
    	if (iTV != null && iTV.isCapabilityAvailable(InteractiveTV.DeviceCapabilities.VOLUME_DIRECT))
    	{
    		seekbar.setProgress(iTV.getVolume());
       		if (iTV.isMute())
       			checkBox.setChecked(iTV.isMute());
    	}    	

		Button btnMute = (Button)textEntryView.findViewById(R.id.btn_mute);
		btnMute.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		        // The glow fires even when no device is connected.
		        SendGlow.sGlowOnce(); 

				// The current device is looked up on every click rather than captured, so a device
				// connected after the dialog opened is used; with none, an "error" broadcast is
				// sent instead of a key.
				if (DeviceManager.getInstance().getCurrentDevice() != null)
					DeviceManager.getInstance().getCurrentDevice().sendKey(15,getActivity());
				else	
					THelper.sendBroadcast("error", "No connection to TV", getActivity());

				// The event is logged whether or not a key was sent; its label is the name of the
				// CSeriesButtons mapping for key 15, and "&cd" tags it with the screen name.
				GoogleAnalytics.getInstance(getActivity())
								.getDefaultTracker()
								.send(MapBuilder.createEvent("ui_action",   	// Event category (required)
						                "play_button",  						// Event action (required)
						                CSeriesButtons.MAPPINGS.get(15).name(), // Event label
						                null)            						// Event value (long)
						          		.set("&cd","VolumeDialog")
						                .build());
			}
		});
		
		Button btnVolDown = (Button)textEntryView.findViewById(R.id.btn_voldn);
		// The first repeat comes 400 ms after touch-down, then one every 250 ms while the button
		// is held.
		btnVolDown.setOnTouchListener(new RepeatListener(400, 250, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
		        SendGlow.sGlowOnce(); 
				
				if (DeviceManager.getInstance().getCurrentDevice() != null)
					DeviceManager.getInstance().getCurrentDevice().sendKey(11,getActivity());
				else	
					THelper.sendBroadcast("error", "No connection to TV", getActivity());

				GoogleAnalytics.getInstance(getActivity())
								.getDefaultTracker()
								.send(MapBuilder.createEvent("ui_action",   	// Event category (required)
						                "play_button",  						// Event action (required)
						                CSeriesButtons.MAPPINGS.get(11).name(), // Event label
						                null)            						// Event value (long)
						          		.set("&cd","VolumeDialog")
						                .build());
			}
		}));
		
		Button btnVolUp = (Button)textEntryView.findViewById(R.id.btn_volup);
		// Same hold timing as volume-down, sending key 7.
		btnVolUp.setOnTouchListener(new RepeatListener(400, 250, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
		        SendGlow.sGlowOnce(); 
		        
				if (DeviceManager.getInstance().getCurrentDevice() != null)
					DeviceManager.getInstance().getCurrentDevice().sendKey(7,getActivity());
				else	
					THelper.sendBroadcast("error", "No connection to TV", getActivity());	
				
				GoogleAnalytics.getInstance(getActivity())
								.getDefaultTracker()
								.send(MapBuilder.createEvent("ui_action",   	// Event category (required)
						                "play_button",  						// Event action (required)
						                CSeriesButtons.MAPPINGS.get(7).name(), 	// Event label
						                null)            						// Event value (long)
						          		.set("&cd","VolumeDialog")
						                .build());
			}
		}));
			    
		builder.setView(textEntryView)
     		   .setTitle(R.string.dlg_title_volume)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		       {
		           // Only OK saves the check box; closing the dialog any other way leaves the
		           // preference unchanged, and commit writes it synchronously.
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	             		CheckBox checkBox = (CheckBox) textEntryView.findViewById(R.id.checkBoxVolumeKeys);
	             		SharedPreferences.Editor editor = prefs.edit();
	            		editor.putBoolean("volumeKeys", checkBox.isChecked());
	            		editor.commit();  
		           }
		       });

		return builder.create();
    }
}
