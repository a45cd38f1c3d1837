package com.garlelin.datasources.youtube;

/**
 * File ID
 */
public class FIleId
		extends YouTubeId {
	/**
	 * File ID
	 * 
	 * @param pId
	 *            File ID
	 */
	public FIleId(final String pId) {
		// A separate type so file IDs are not mixed up with other IDs.
		super(pId);
	}
}
