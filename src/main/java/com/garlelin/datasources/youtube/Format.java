package com.garlelin.datasources.youtube;

/**
 * Format
 */
public class Format {
	/** Format number */
	protected int mId;

	/**
	 * Format
	 * 
	 * Format string can contain extra info (like for example "18/270/0/32/0"), only the part before the first "/" is used.
	 * 
	 * @param pFormatString
	 *            Format string
	 */
	public Format(final String pFormatString) {
		// With no "/" the whole string is parsed. A non-numeric first part throws
		// NumberFormatException.
		mId = Integer.parseInt(pFormatString.split("/")[0]);
	}

	/**
	 * Format
	 * 
	 * @param pId
	 *            Format number
	 */
	public Format(final int pId) {
		mId = pId;
	}

	/**
	 * ID
	 * 
	 * @return ID
	 */
	public int getId() {
		return mId;
	}

	/**
	 * Are Formats equal?
	 * 
	 * @return Are Formats equal?
	 */
	@Override
	public boolean equals(final Object pObject) {
		// Formats are equal when only their numbers match.
		return ((pObject instanceof Format) && (((Format) pObject).mId == mId));
	}

}
