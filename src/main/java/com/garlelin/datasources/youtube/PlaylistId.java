package com.garlelin.datasources.youtube;

/**
 * Playlist ID
 */
public class PlaylistId
		extends YouTubeId {
	/**
	 * Playlist ID
	 * 
	 * @param pId
	 *            Playlist ID
	 */
	public PlaylistId(final String pId) {
		// A separate type so playlist IDs are not mixed up with other IDs.
		super(pId);
	}
}
