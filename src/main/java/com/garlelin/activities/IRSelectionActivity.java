/*
 * Screen for choosing an infrared device: on creation it shows a one-button hint dialog, puts a
 * FragmentIRDeviceList into the frame_content container, and records an "IR Selection" page view
 * with Google Analytics. It stays open until a local "garlelin" broadcast with the
 * "selection_finished" command arrives, then navigates up to its parent. The receiver is
 * registered in onCreate and unregistered in onDestroy, so broadcasts reach it only while the
 * activity exists.
 */
package com.garlelin.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.garlelin.common.R;
import com.garlelin.fragments.FragmentIRDeviceList;

public class IRSelectionActivity extends FragmentActivity {
	
	/**
	 * Listens for local broadcasts with action "garlelin". A "selection_finished" command closes
	 * this screen by navigating up to its parent activity.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		private Intent mIntent;

		@Override
		public void onReceive(Context context, Intent intent) {

			String command = intent.getStringExtra("command");
			
			// The null check comes first because getStringExtra returns null when the intent has
			// no "command" extra; any other command is ignored.
			if (command != null && command.contentEquals("selection_finished"))
			    NavUtils.navigateUpFromSameTask(IRSelectionActivity.this);
			    };
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_irselect);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dlg_hint_test_ir_feature)
			   .setTitle(R.string.dlg_title_test_ir_feature)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User clicked OK button
		           }
		       });
		AlertDialog alertdialog = builder.create();
		alertdialog.show();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
		          new IntentFilter("garlelin"));
		
		this.getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, new FragmentIRDeviceList()).commit();
	    GoogleAnalytics.getInstance(this).getDefaultTracker()
            .send(MapBuilder.createAppView().set("&dp", "IR Selection").build());
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it LocalBroadcastManager keeps a
		// reference to this receiver after the activity is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
}
