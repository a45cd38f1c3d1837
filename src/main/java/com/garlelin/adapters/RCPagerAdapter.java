/*
 * Adds nothing to PhilipsMainActivity.MainAdapter, so its pages and their order come from that
 * class alone.
 */
package com.garlelin.adapters;

import android.support.v4.app.FragmentManager;

import com.garlelin.tremotephilips.PhilipsMainActivity;

/**
 * The remote-control pager of the EPG and detail screens: the same two pages as the main screen's
 * pager, the number pad and the navigation pad.
 */
public class RCPagerAdapter extends PhilipsMainActivity.MainAdapter {

	public RCPagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
