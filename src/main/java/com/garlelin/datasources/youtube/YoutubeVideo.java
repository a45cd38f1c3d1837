/*
 * Holds one feed entry's ID, title, link and thumbnail as immutable values; ChannelApi fills them,
 * and the thumbnail may be null when the entry lists none.
 */
package com.garlelin.datasources.youtube;

/**
 * One video of a YouTube feed.
 */
public class YoutubeVideo {
	private final String mId;
	private final String mTitle;
	private final String mLink;
	private final String mThumbnail;

	public YoutubeVideo(String id, String title, String link, String thumbnail) {
		mId = id;
		mTitle = title;
		mLink = link;
		mThumbnail = thumbnail;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getLink() {
		return mLink;
	}

	public String getThumbnail() {
		return mThumbnail;
	}
}
