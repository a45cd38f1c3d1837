package com.garlelin.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChannelListEditTest {

	private ChannelMap map;

	@Before
	public void germanChannels() throws Exception {
		Loopback.up();
		map = ContentManager.getInstance().getChannelMap();
		map.loadDefaultChannelList("DE", false);
		Loopback.waitFor(() -> map.get("Das Erste HD") != null);
	}

	private static void touch(android.app.Activity a, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		System.out.println("dispatch " + action + " " + a.dispatchTouchEvent(ev));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
	}

	@Test
	public void drag() throws Exception {
		ActivityController<ChannelListEditActivity> c = Robolectric.buildActivity(ChannelListEditActivity.class).setup();
		ChannelListEditActivity a = c.get();
		ShadowLooper.idleMainLooper();
		DragSortListView list = (DragSortListView) a.findViewById(android.R.id.list);
		System.out.println("children " + list.getChildCount() + " fav " + map.getFavoriteChannelList());
		int[] loc = new int[2];
		View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
		handle.getLocationOnScreen(loc);
		float x = loc[0] + handle.getWidth() / 2f, y = loc[1] + handle.getHeight() / 2f;
		int rowH = list.getChildAt(0).getHeight();
		System.out.println("handle at " + x + "," + y + " row " + rowH);
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++)
			touch(a, MotionEvent.ACTION_MOVE, x, y + i * rowH * 2.2f / 10);
		touch(a, MotionEvent.ACTION_UP, x, y + rowH * 2.2f);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
		c.pause();
		System.out.println("fav after " + map.getFavoriteChannelList());
	}
}
