/*
 * Checks the notification that GarlelinNotificationManager posts when its button is tapped. It
 * must carry id 10 and three actions, and its Up action must lead back to the same activity. With
 * a Samsung TV and the German channel map set up by EpgListTest.channelsAndTv, its text and title
 * must come from the TV's current channel and that channel's show.
 */
package com.garlelin.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;

import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	/** The sample's button posts the notification with the channel down, up and mute actions. */
	@Test
	public void buttonPostsNotificationWithChannelActions() {
		// The button is the second child of the view group that holds textViewNotification.
		Activity activity = Robolectric.buildActivity(GarlelinNotificationManager.class).setup().get();
		((ViewGroup) activity.findViewById(R.id.textViewNotification).getParent()).getChildAt(1).performClick();

		// The notification is read by its id, 10, from the shadow NotificationManager. Action
		// order matters: Down, Up, Mute.
		Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
		assertEquals(3, n.actions.length);
		assertEquals("Down", n.actions[0].title);
		assertEquals("Up", n.actions[1].title);
		assertEquals("Mute", n.actions[2].title);
		assertEquals(GarlelinNotificationManager.class.getName(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
	}

	/** With a TV the notification shows the channel the TV is on and that channel's current show. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void notificationShowsTheTvsChannelAndShow() throws Exception {
		// The de-rDE qualifier matches the German channel list. The expected channel is read from
		// the TV before the activity starts.
		ChannelMap map = EpgListTest.channelsAndTv("TV_SAMSUNG");
		String onTv = DeviceManager.getInstance().getCurrentDevice().getCurrentChannelName();
		Activity activity = Robolectric.buildActivity(GarlelinNotificationManager.class).setup().get();
		((ViewGroup) activity.findViewById(R.id.textViewNotification).getParent()).getChildAt(1).performClick();

		Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
		// The content text is the channel name, and the content title is that channel's current
		// show from the map.
		assertEquals(onTv, shadowOf(n).getContentText());
		assertEquals(map.find(onTv).getTitle(), shadowOf(n).getContentTitle());
	}
}
