/*
 * Full-screen gesture remote: swipes and taps on the activity become key numbers sent to
 * DeviceManager's current device, if there is one, with a short image on the indicator view as
 * feedback and an analytics event for each completed gesture. Hardware volume keys can also be
 * redirected to the device when the "volumeKeys" preference is on. A local "garlelin" broadcast
 * receiver, registered in onCreate and removed in onDestroy, shows incoming messages and errors as
 * long toasts.
 */
package com.garlelin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.remote.Sender;

import de.quist.app.errorreporter.ReportingActivity;

public class ZapActivity extends ReportingActivity {
	private PointF mPoint = new PointF();
	/**
	 * Touch-down coordinates are kept until ACTION_UP so the whole swipe vector can be measured.
	 */
	float startX = 0;
	float startY = 0;
	private Sender mSender;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_zap);
		
		// The indicator starts hidden and appears only through setIndicator.
		ImageView lImageView = ((ImageView) findViewById(R.id.indicator));
		if (lImageView != null) lImageView.setVisibility(View.INVISIBLE);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
		          new IntentFilter("garlelin"));
		
		mGaTracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
		
		mGaTracker.send(MapBuilder.createAppView()
			    .set("&cd", "Zap")
			    .build());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();
		
		//the left/right/top/down demo will be removed as soon as a left/right/up/down action ends
		findViewById(R.id.hints).setVisibility(View.GONE);
		
		// -1 marks the slop as not yet loaded; the device's scaled touch slop is read once, on the
		// first touch.
		if (mSwipeSlop < 0)
			mSwipeSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setIndicator(-1);
			startX = eventX;
			startY = eventY;
			return true;
		case MotionEvent.ACTION_MOVE:
			mPoint.x = eventX;
			mPoint.y = eventY;
			break;
		case MotionEvent.ACTION_UP:
			Integer i = 0;
			// The direction flags compare the end point to the start point; screen y grows
			// downward, so a smaller end y means an upward swipe.
			boolean bUp   = startY > eventY;
			boolean bRight= startX < eventX;//swipe to right side
			float h = bUp ? startY - eventY : eventY - startY;
			float w = bRight ? eventX - startX : startX - eventX;
			
			// The larger of the vertical and horizontal distances picks the axis, and a tie (h ==
			// w) counts as horizontal. Example: start (100, 300) and end (110, 150) give h = 150
			// and w = 10, so the swipe is vertical and upward and sends key 7.
			boolean bH    = h > w;
			// A movement shorter than the touch slop on both axes counts as a tap.
			boolean bClick= (h < mSwipeSlop && w < mSwipeSlop);
			
			if (bH) {// volume
				i = bUp ? 7 : 11;
				setIndicator(bUp ? R.drawable.zapview_feedback_up : R.drawable.zapview_feedback_down);
				mGaTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "swipe",  // Event action (required)
					                 "volume",     // Event label
					                 null)            // Event value
					    .build());
			} else {// channel
				i = bRight ? 18 : 16;
				setIndicator(bRight ? R.drawable.zapview_feedback_right : R.drawable.zapview_feedback_left);
				mGaTracker.send(MapBuilder
					    .createEvent("ui_action",     // Event category (required)
					                 "swipe",  // Event action (required)
					                 "channel",     // Event label
					                 null)            // Event value
					    .build());
			}
			// The tap case overrides the key and image chosen above, after the analytics event for
			// that axis has already been sent. Example: with a slop of 16, a movement of 3 right
			// and 2 down gives h = 2 and w = 3, so a channel event is sent, then key 15.
			if (bClick) {// click indicator
				i = 15;
				setIndicator(R.drawable.zapview_feedback_longpress);
			}
			
			// With no current device the gesture still shows feedback but nothing is sent.
			if (DeviceManager.getInstance().getCurrentDevice() != null)
				DeviceManager.getInstance().getCurrentDevice().sendKey(i, this);
			return false;
		default:
			return false;
		}

		return false;
	}

	private int mSwipeSlop = -1;

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		private Intent mIntent;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("message");
			Log.d("receiver", "Got message: " + message);
			
			// A non-empty "message" extra takes priority, and the error and command extras are
			// then not read.
			if (message != null && !message.isEmpty()) {
				showToast(message, true);
				return;
			}
			
			String error = intent.getStringExtra("error");
			String lastCommand = intent.getStringExtra("command");

			if (error != null) {
				showToast(error, true);
			} else {
				if ((lastCommand != null) && (lastCommand.contentEquals("wait_start"))) {
					getResources().getText(R.string.wait_header);
					getResources().getText(R.string.wait_send_command);
				}
			}
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		// Volume keys are redirected only when the "volumeKeys" preference is on (default off) and
		// a current device exists. Otherwise, and on key up, the method returns false without
		// calling super.dispatchKeyEvent.
		boolean bVolume = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("volumeKeys", false);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (bVolume) {
				if (action == KeyEvent.ACTION_DOWN && DeviceManager.getInstance().getCurrentDevice() != null) {
					setIndicator(R.drawable.button_volup);
					DeviceManager.getInstance().getCurrentDevice().sendKey(7, this);
					return true;
				}
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (bVolume) {
				if (action == KeyEvent.ACTION_DOWN && DeviceManager.getInstance().getCurrentDevice() != null) {
					setIndicator(R.drawable.button_voldn);
					DeviceManager.getInstance().getCurrentDevice().sendKey(11, this);
					return true;
				}
			}
			break;
		default:
			// Keys other than the two volume keys take the normal dispatch path.
			return super.dispatchKeyEvent(event);
		}
		return false;
	}
	
	/** Feedback for user to be showed of what her/his action accomplished...*/
	public void setIndicator(int resId) {
		final ImageView view = ((ImageView) findViewById(R.id.indicator));
		
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			view.setImageResource(resId);
			// The image is hidden again 1000 ms after this call.
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(View.INVISIBLE);
				}
			}, 1000);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removes the receiver registered in onCreate so it stops receiving after the activity is
		// gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	public void showToast(final String msg, final boolean longLength) {
	    // Posting to the UI thread lets showToast be called from any thread.
	    runOnUiThread(new Runnable() {
	        public void run() {
	        	Toast.makeText(ZapActivity.this, msg, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	        }
	    });
	}
}
