/*
 * Base fragment for remote-control keypads. It inflates the layout id given to setLayout and wires
 * each view that matches an entry in ButtonMappings.BUTTONS to trigger SendGlow, send that
 * button's first key code to the current device, and log an analytics event. The four direction
 * buttons go through RepeatListener so holding them sends repeatedly. Other buttons send once per
 * click and, with no current device, broadcast an error locally. setLayout must be called before
 * the view is created, otherwise onCreateView returns null; subclasses may inflate their own
 * layout and call InitButtons directly.
 */
package com.garlelin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.remote.ButtonMappings;
import com.garlelin.remote.CSeriesButtons;
import com.garlelin.remote.RemoteButton;
import com.garlelin.view.SendGlow;

public class KeyboardFragment extends Fragment {
	/**
	 * Zero means no layout has been chosen; any value that is not positive makes onCreateView
	 * return null.
	 */
	protected int mLayout = 0;
	
	private Tracker mGaTracker;
	
	/**
	 * Reads getActivity for the tracker, so it must run while the fragment is attached. Mapped
	 * buttons absent from the given layout are skipped, which lets one mapping table serve several
	 * layouts.
	 */
	public void InitButtons(View view) {
		mGaTracker = GoogleAnalytics.getInstance(getActivity()).getDefaultTracker();

		for (RemoteButton button : ButtonMappings.BUTTONS) {
			View v = view.findViewById(button.resId);
			if (v == null)
				continue;
			
			// Only codes[0] is sent, so each mapping needs at least one code. The analytics label
			// is looked up in CSeriesButtons.MAPPINGS by that same code.
			final int[] codes = button.keyCodes;
			
			 // INVISIBLE keeps the button's space in the layout, and the loop still attaches a
			 // listener to it.
			 if (button.resId == R.id.btn_text && 
                 DeviceManager.getInstance().getTypeCurrentDevice() == DeviceManager.TVType.TV_IR) {
                 v.setVisibility(View.INVISIBLE);
             }
			 
			if (button.resId == R.id.btn_up || button.resId == R.id.btn_down ||
				button.resId == R.id.btn_left || button.resId == R.id.btn_right) {
				// One send happens at touch-down, the first repeat comes after 400 ms, and later
				// repeats every 250 ms. A one-second hold sends at 0, 400, 650 and 900 ms, four
				// sends in all.
				v.setOnTouchListener(new RepeatListener(400, 250, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						SendGlow.sGlowOnce();
						// On this repeating path a missing device only skips the send; the glow
						// and the analytics event still happen and no error is broadcast.
						if (DeviceManager.getInstance().getCurrentDevice() != null)
							DeviceManager.getInstance().getCurrentDevice().sendKey(codes[0], null);

						mGaTracker.send(MapBuilder
							    .createEvent("ui_action",     // Event category (required)
							                 "button_press",  // Event action (required)
							        		 CSeriesButtons.MAPPINGS.get(codes[0]).name(),   // Event label
							                 null)            // Event value
							    .build()
							    );
					}
				}));
			} else {			
				v.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			SendGlow.sGlowOnce();
		    			if (DeviceManager.getInstance().getCurrentDevice() != null)
		    				DeviceManager.getInstance().getCurrentDevice().sendKey(codes[0], null);
		    			else {
		    				// Without a device, the "garlelin" broadcast with an "error" extra
		    				// reports it locally.
		    				Intent intent = new Intent("garlelin");
		        			intent.putExtra("error", "No device");
		                	LocalBroadcastManager.getInstance(KeyboardFragment.this.getActivity()).sendBroadcast(intent);
		    			}
		    			
		    			mGaTracker.send(MapBuilder
						    .createEvent("ui_action",     // Event category (required)
						                 "button_press",  // Event action (required)
						        		 CSeriesButtons.MAPPINGS.get(codes[0]).name(),   // Event label
						                 null)            // Event value
						    .build()
						    );
		    		}
				});
			}
		}	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // A null view leaves the fragment without UI.
        View view = null;
        if (mLayout > 0) {
        	view = inflater.inflate(mLayout, container, false);
			InitButtons(view);
        }
        return view;
	}

    public void setLayout(int layoutId) {
        mLayout = layoutId;
    }
    
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Turns a press-and-hold into repeated clicks; the Handler posts to the looper of the thread
	 * that creates the listener.
	 */
	public class RepeatListener implements View.OnTouchListener {
		private Handler handler = new Handler();
		private int initialInterval;
		private final int normalInterval;
		private final View.OnClickListener clickListener;
		private View downView;

		private Runnable handlerRunnable = new Runnable() {
			@Override
			public void run() {
				// Reposting before the click times the next repeat from now, so the click's own
				// running time does not stretch the interval.
				handler.postDelayed(this, normalInterval);
				clickListener.onClick(downView);
			}
		};

		public RepeatListener(int initialInterval, int normalInterval,
				View.OnClickListener clickListener) {
			if (clickListener == null)
				throw new IllegalArgumentException("null runnable");
			if (initialInterval < 0 || normalInterval < 0)
				throw new IllegalArgumentException("negative interval");

			this.initialInterval = initialInterval;
			this.normalInterval = normalInterval;
			this.clickListener = clickListener;
		}

		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Removing pending callbacks first keeps a second touch-down from starting a
				// second repeating chain.
				handler.removeCallbacks(handlerRunnable);
				handler.postDelayed(handlerRunnable, initialInterval);
				downView = view;
				clickListener.onClick(view);
				break;
			case MotionEvent.ACTION_UP:
				// Up and cancel both stop the repeats, so a drag that the parent intercepts also
				// ends the sending.
				handler.removeCallbacks(handlerRunnable);
				downView = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(handlerRunnable);
				downView = null;
				break;
			}

			// Returning false leaves the event unconsumed, so the view's default touch handling
			// still receives it.
			return false;
		}
	}

}
