package com.garlelin.activities;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ChannelDetailTest {

	@Test
	@Config(qualifiers = "de-rDE")
	public void showsAPagePerFavourite() throws Exception {
		Loopback.up();
		final ChannelMap map = ContentManager.getInstance().getChannelMap();
		Loopback.waitFor(() -> map.size() > 0);
		System.out.println("FAV " + map.getFavoriteChannelList());
		Intent intent = new Intent().putExtra("channel", "ZDF HD");
		ChannelDetailActivity activity = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		System.out.println("PAGES " + pager.getAdapter().getCount() + " at " + pager.getCurrentItem());
		View page = activity.findFragmentByPosition(pager.getCurrentItem()).getView();
		System.out.println("TITLE " + ((TextView) page.findViewById(R.id.showTitle)).getText());
	}
}
