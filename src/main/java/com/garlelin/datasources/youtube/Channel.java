/*
 * Holds a YouTube channel's name, page link and thumbnail as immutable values fixed in the
 * constructor; nothing here checks them for null.
 */
package com.garlelin.datasources.youtube;

/**
 * One YouTube channel: its name, its page and its thumbnail.
 */
public class Channel {
	private final String mName;
	private final String mLink;
	private final String mThumbnail;

	public Channel(String name, String link, String thumbnail) {
		mName = name;
		mLink = link;
		mThumbnail = thumbnail;
	}

	public String getName() {
		return mName;
	}

	public String getLink() {
		return mLink;
	}

	public String getThumbnail() {
		return mThumbnail;
	}
}
