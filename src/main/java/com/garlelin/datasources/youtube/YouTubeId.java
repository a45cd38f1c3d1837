/*
 * Wraps one ID string, kept in the protected mId for subclasses to set or read.
 */
package com.garlelin.datasources.youtube;

/**
 * Base of the YouTube ID types (video, playlist, file).
 */
public class YouTubeId {
	protected String mId;

	public YouTubeId(final String pId) {
		mId = pId;
	}

	public String getId() {
		return mId;
	}
}
