/*
 * Builds a PhilipsSender on the serverHost preference, which is empty when unset; the context and
 * the reporter are not used.
 */
package com.garlelin.remote;

import android.content.Context;
import android.content.SharedPreferences;

import de.quist.app.errorreporter.ExceptionReporter;

/**
 * Created by class name through SenderFactory: a PhilipsSender for the TV at serverHost.
 */
public class PhilipsKeyCodeSenderFactory extends SenderFactory {
	@Override
	protected Sender create(Context ctx, SharedPreferences prefs, ExceptionReporter reporter) {
		return new PhilipsSender(prefs.getString("serverHost", ""));
	}
}
