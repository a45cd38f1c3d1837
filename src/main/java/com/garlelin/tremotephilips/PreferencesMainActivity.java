/*
 * Shows the preference_main settings either as headers or as one flat list, using reflection at
 * runtime to check whether the headers API is present.
 */
package com.garlelin.tremotephilips;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class PreferencesMainActivity extends PreferenceActivity {
	public static final String PREFS_NAME = "RicRacPrefs";

    protected Method mLoadHeaders = null;
    protected Method mHasHeaders = null;
    SharedPreferences preferences = null;

    public boolean isNewV11Prefs() {
    	boolean retval = false;
        if (mHasHeaders != null && mLoadHeaders != null) {
            try {
            	// Any failure while invoking hasHeaders yields false, which makes onCreate fall
            	// back to the flat list.
            	retval = (Boolean) mHasHeaders.invoke(this);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        return(retval);
    }

    @Override
    public void onCreate(Bundle aSavedState) {
        try {
            // The lookup must run before super.onCreate, because PreferenceActivity.onCreate can
            // call onBuildHeaders, which invokes mLoadHeaders. A missing method leaves its field
            // null, so isNewV11Prefs returns false.
            mLoadHeaders = getClass().getMethod("loadHeadersFromResource", new Class[]{Integer.TYPE, List.class});
            mHasHeaders = getClass().getMethod("hasHeaders");
        } catch (NoSuchMethodException e) {
        }
        super.onCreate(aSavedState);

        if (!isNewV11Prefs()) {
            // no headers shown: load the preferences directly
            addPreferencesFromResource(R.xml.preference_main);
        }
    }

    @Override
    public void onBuildHeaders(List<Header> aTarget) {
        try {
            // Loads the headers from the same preference_main resource. Invocation errors are
            // swallowed, leaving aTarget as it was.
            mLoadHeaders.invoke(this, R.xml.preference_main, aTarget);
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }
}
