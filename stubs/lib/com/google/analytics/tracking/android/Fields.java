// Stand-in for the analytics library's Fields: the parameter names the code sets.
package com.google.analytics.tracking.android;

/**
 * Holds only two of the library's many field names.
 */
public class Fields {

	public static final String HIT_TYPE = "&t";

	public static final String SCREEN_NAME = "&cd";
}
