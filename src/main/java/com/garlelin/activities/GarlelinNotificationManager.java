package com.garlelin.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ContentManager;

/**
 * Activity that posts a notification. Tapping the notification or any of its actions reopens this
 * activity.
 */
public class GarlelinNotificationManager extends Activity {
    
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notification);
  }

  
  /**
   * The single View parameter matches the signature used for layout onClick handlers.
   */
  @SuppressLint("NewApi")
public void createNotification(View view) {
	  
	  // These defaults are kept when there is no current device; a name lookup that throws keeps
	  // the default channel.
	  String lChannelName = "Das Erste HD";
	  String lTitle = "Günter Jauch";
	  
	  if (DeviceManager.getInstance().getCurrentDevice() != null) {
		  // Exceptions from the device are logged, and the default name is kept.
		  try {
			lChannelName = DeviceManager.getInstance().getCurrentDevice().getCurrentChannelName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		  
		  
		  ChannelDisplay lChannel = ContentManager.getInstance().getChannelMap().find(lChannelName);
		  
		  if (lChannel != null) {
			  lTitle = lChannel.getTitle();
		  }
	  }
	  

    // Prepare intent which is triggered if the
    // notification is selected
    Intent intent = new Intent(this, GarlelinNotificationManager.class);
    // With request code 0 and flags 0, one PendingIntent is reused for the content and all three
    // actions.
    PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

    
    // build notification
    // the addAction re-use the same intent to keep the example short
    Notification.Builder mBuilder =
            new Notification.Builder(this)
            .setContentTitle(lTitle)
            .setContentText(lChannelName)
            .setSmallIcon(R.drawable.drw_icn_linear_now_on_tv)
            .setContentIntent(pIntent)
            .addAction(R.drawable.icn_widget_ch_down, "Down", pIntent) 
            .addAction(R.drawable.icn_widget_ch_up, "Up", pIntent)
            .addAction(R.drawable.icn_volume_slider_mute, "Mute", pIntent);
    
    
    // Build notification
    Notification notification = mBuilder.build();

    NotificationManager notificationManager =
      (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


    // Hide the notification after its selected
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    // With the fixed id 10, a later notify replaces this notification instead of adding a second
    // one.
    notificationManager.notify(10, notification);
    
  }
  
}
