/*
 * Turns gestures into remote-control keys: a swipe or tap on the activity becomes one key code
 * sent to DeviceManager's current device. When the volumeKeys preference is on, the hardware
 * volume keys are forwarded the same way. Gestures and forwarded keys flash a feedback drawable in
 * the indicator view for one second. A local broadcast receiver, registered in onCreate and
 * removed in onDestroy, shows toasts for message or error extras sent by other components.
 */
package com.garlelin.tremotephilips;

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
import com.garlelin.devices.DeviceManager;
import com.garlelin.remote.Sender;

import de.quist.app.errorreporter.ReportingActivity;

public class ZapActivity extends ReportingActivity {
	private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    
	private Sender mSender;
	private PointF mPoint = new PointF();
	float startX = 0;
	float startY = 0;
	/**
	 * Touch slop in pixels, read lazily on the first touch; -1 means it has not been read yet.
	 */
	int mSwipeSlop = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zap);

		ImageView imageView = (ImageView) findViewById(R.id.indicator);
		if (imageView != null)
			imageView.setVisibility(View.INVISIBLE);
		
		// Listens on the same "garlelin" local action the wizard broadcasts on.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("garlelin"));

		mGaTracker = GoogleAnalytics.getInstance(this).getDefaultTracker();
		mGaTracker.send(MapBuilder.createAppView()
	            .set("&cd", "Zap").build());
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		private Intent mIntent;

		@Override
		public void onReceive(Context context, Intent intent) {
			  // Get extra data included in the Intent

			  String message = intent.getStringExtra("message");
			  Log.d("receiver", "Got message: " + message);
			  // A non-empty "message" wins. "error" is checked only when message is null or empty.
			  if (message != null && !message.isEmpty()) {
				  showToast(message, true);
			  } else {
				  //Handle error only when message is empty
				  String error = intent.getStringExtra("error");
				  String command = intent.getStringExtra("command");
				  if (error != null) {
					  showToast(error, true);
				  } else {
					  //where error is null, work on command (if used) to see if there is any default processing
					  if (command != null && command.contentEquals("wait_start")) {
						  CharSequence c1 = getResources().getText(R.string.wait_header);
						  CharSequence c2 = getResources().getText(R.string.wait_send_command);
					  }
				  }
			  }
		  }
	};

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean bUp = false;
		boolean bRight = false;
		float eventX = e.getX();
		float eventY = e.getY();
		int keyCode = -1;
		
		// Any touch event hides the hints view.
		findViewById(R.id.hints).setVisibility(View.GONE);
		
		if (mSwipeSlop < 0) {
			mSwipeSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		}

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setIndicator(-1);
			// ACTION_UP measures the gesture against the start point saved here; points from
			// ACTION_MOVE play no part in that.
			startX = eventX;
			startY = eventY;
			return true;
		case MotionEvent.ACTION_UP:
			if (startY > eventY) {
				bUp = true;
			}
			if (startX < eventX) {
				bRight = true;
			}
			
			// The larger axis wins. For example, from (100,200) to (110,100) the vertical distance
			// 100 beats the horizontal 10, and bUp and bRight are both true, so volume up (7) is
			// sent. Equal distances choose the channel branch.
			boolean bVolume = (bUp ? startY - eventY :
				eventY - startY) > (bRight ? eventX - startX :
					startX - eventX);
			// A tap is a gesture shorter than the slop on both axes; with a slop of 8, a 3 px
			// drift counts as a tap.
			boolean bKeypress = (bUp ? startY - eventY :
				eventY - startY) < mSwipeSlop &&
				(bRight ? eventX - startX :
					startX - eventX) < mSwipeSlop;

			// Device key codes: 7/11 volume up/down, 18/16 channel up/down, 15 select
			Integer drawableId = 0;
			if (bVolume) {
				keyCode = bUp ? 7
						: 11;

				drawableId = bUp ? R.drawable.zapview_feedback_up
						: R.drawable.zapview_feedback_down;
				setIndicator(drawableId);
				
				mGaTracker.send(MapBuilder
                        .createEvent("ui_action",     // Event category (required)
                                     "swipe",  // Event action (required)
                                     "volume",   // Event label
                                     null)            // Event value
                        .build());
				
			} else {
				keyCode = bRight ? 18
						: 16;

				drawableId = bRight ? R.drawable.zapview_feedback_right
						: R.drawable.zapview_feedback_left;
				setIndicator(drawableId);
				
				mGaTracker.send(MapBuilder
                        .createEvent("ui_action",     // Event category (required)
                                     "swipe",  // Event action (required)
                                     "channel",   // Event label
                                     null)            // Event value
                        .build());
			}
			
			// This check runs after the swipe branch, so a tap replaces the key and indicator set
			// there with select (15). The swipe analytics event has already been sent by then.
			if (bKeypress) {
				keyCode = 15;
				drawableId = R.drawable.zapview_feedback_longpress;
				setIndicator(drawableId);
			}
			
			// The key goes only to a current device; without one, the gesture shows its indicator
			// but sends nothing.
			if (DeviceManager.getInstance().getCurrentDevice() != null)
				DeviceManager.getInstance().getCurrentDevice().sendKey(keyCode, this);
			
			return false;
		case MotionEvent.ACTION_MOVE:
			mPoint.x = eventX;
			mPoint.y = eventY;
			break;

		default:
			return false;
		}

		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		Integer drawableId = 0;
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		
		// Read on every key event, so a change to the volumeKeys preference applies immediately.
		boolean reflectVolumeKeys = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("volumeKeys", false);
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (reflectVolumeKeys) {
				drawableId = R.drawable.button_volup;
				// Only ACTION_DOWN sends, and only to a current device, so each auto-repeat sends
				// again. Otherwise these keys return false without reaching super.
				if (action == KeyEvent.ACTION_DOWN && DeviceManager.getInstance().getCurrentDevice() != null) {
					setIndicator(drawableId);
					DeviceManager.getInstance().getCurrentDevice().
					sendKey(7, this);
					return ret;
				}
			}
			ret = false;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (reflectVolumeKeys) {
				drawableId = R.drawable.button_voldn;
				if (action == KeyEvent.ACTION_DOWN && DeviceManager.getInstance().getCurrentDevice() != null) {
					setIndicator(drawableId);
					DeviceManager.getInstance().getCurrentDevice().
					sendKey(11, this);
					return ret;
				}
			}
			ret = false;
			break;
		default:
			// All other keys keep the normal activity handling.
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// Unregistering pairs with the registration in onCreate, so the destroyed activity stops
		// receiving garlelin broadcasts.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	public void setIndicator(int drawableId) {
		final ImageView imageView = (ImageView) findViewById(R.id.indicator);
		if (imageView != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(drawableId);
			// The view is made visible now and hidden again 1000 ms later from the view's message
			// queue.
			imageView.postDelayed(new Runnable() {
				public void run() {
					imageView.setVisibility(View.INVISIBLE);
				}
			}, 1000);
		}
	}

	public void showToast(final String msg, final boolean longLength) {
		// Posting through runOnUiThread lets the broadcast receiver or any background thread call
		// this.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ZapActivity.this,
						msg, longLength ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}
}
