package com.garlelin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardExampleTest {

	@Test
	public void showsTrendingShows() throws Exception {
		Loopback.up();
		final ChannelMap map = ContentManager.getInstance().getChannelMap();
		Loopback.waitFor(() -> map.size() > 0);
		DashboardExample activity = Robolectric.buildActivity(DashboardExample.class).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.gv_channellist);
		Loopback.waitFor(() -> grid.getAdapter().getCount() > 0);
		System.out.println("COUNT " + grid.getAdapter().getCount());
	}
}
