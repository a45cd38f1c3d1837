/*
 * Picks a sender factory at run time from the class name stored in the "keyCodeSenderFactory"
 * preference, or the DeviceManager default. It loads that class by reflection, builds it through
 * its no-argument constructor, and asks it to create the sender.
 */
package com.garlelin.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlelin.devices.DeviceManager;

import de.quist.app.errorreporter.ExceptionReporter;

public abstract class SenderFactory {

    public static final Sender createKeyCodeSender(Context ctx, SharedPreferences prefs,
            ExceptionReporter reporter) {
        Sender sender = null;
        String factoryClassString = prefs.getString(
                "keyCodeSenderFactory",
                DeviceManager.PREFS_SENDER_FACTORY_DEFAULT);

        // A missing class, or one that cannot be instantiated or accessed, is swallowed here, and
        // the method returns null.
        try {
            Class<SenderFactory> factoryClass = (Class<SenderFactory>) Class.forName(factoryClassString);
            SenderFactory factory = factoryClass.newInstance();
            sender = factory.create(ctx, prefs, reporter);
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        }

        return sender;
    }

    /**
     * Subclasses build and set up their sender, and may return null.
     */
    protected abstract Sender create(Context ctx, SharedPreferences prefs, ExceptionReporter reporter);
}
