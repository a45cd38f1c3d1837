/*
 * Creates one ChannelMap per instance and exposes the most recently constructed instance
 * statically.
 */
package com.garlelin.epg;

import android.content.Context;

public class ContentManager {
	protected Context mContext = null;
	protected ChannelMap channelMap = null;

	/**
	 * Null until the first construction; each later construction replaces it.
	 */
	private static ContentManager _instance;
	
	public ContentManager(Context context) {
		_instance = this;
		mContext = context;
		channelMap = new ChannelMap();
	}
	
	public static ContentManager getInstance() {
		return _instance;
	}
	
	public ChannelMap getChannelMap() {
		return channelMap;
	}
}
