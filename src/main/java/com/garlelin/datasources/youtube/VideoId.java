package com.garlelin.datasources.youtube;

/**
 * Video ID
 */
public class VideoId
		extends YouTubeId {
	/**
	 * Video ID
	 * 
	 * @param pId
	 *            Video ID
	 */
	public VideoId(final String pId) {
		// A separate type so video IDs are not mixed up with other IDs.
		super(pId);
	}
}
