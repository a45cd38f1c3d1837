/*
 * Builds an IRSender and initialises it with the context, and returns null when Initialise reports
 * failure.
 */
package com.garlelin.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.quist.app.errorreporter.ExceptionReporter;

public class IRKeyCodeSenderFactory extends SenderFactory {
	private static final String TAG = IRKeyCodeSenderFactory.class.getSimpleName();
	@Override
	protected Sender create(Context ctx, SharedPreferences prefs, ExceptionReporter reporter) {
		prefs.getString("serverHost", "");
		Log.v(TAG,"Factoring IR sender ");
		IRSender sender = new IRSender();
		boolean bSuccess = sender.Initialise(ctx);
		// A failed initialisation reaches callers as a null sender.
		if (!bSuccess)
			sender = null;
		return sender;
	}
}
