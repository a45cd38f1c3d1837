/*
 * Preference screen that chooses between header-based and flat preference loading at run time. It
 * looks up loadHeadersFromResource and hasHeaders by reflection. onBuildHeaders loads
 * preference_main as headers, and when isNewV11Prefs is false, onCreate adds the same XML directly
 * as a flat list.
 */
package com.garlelin.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garlelin.common.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class PreferencesMainActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String PREFS_NAME = "RicRacPrefs";

	protected Method mLoadHeaders = null;
	protected Method mHasHeaders = null;
	SharedPreferences preferences= null;


	public boolean isNewV11Prefs() {
		boolean result = false;
		// Returns false when either method was not found or the reflective call throws, so
		// onCreate falls back to the flat list.
		if (mHasHeaders != null && mLoadHeaders != null) {
			try {
				result = (Boolean) mHasHeaders.invoke(this);
			}catch (IllegalArgumentException ignored) {}
			catch (IllegalAccessException ignored) {}
			catch (InvocationTargetException ignored) {}
		}
		return result;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		// init prefs access helper methods
		try {
			// getMethod finds only public methods; if a lookup throws, that field and any later
			// one stay null and the catch below swallows the error.
			mLoadHeaders		= this.getClass().getMethod("loadHeadersFromResource", new Class[]{int.class, List.class});
			mHasHeaders		= this.getClass().getMethod("hasHeaders");

		} catch (NoSuchMethodException ignored) {}

		// The lookups run before super.onCreate because onBuildHeaders relies on mLoadHeaders.
		super.onCreate(savedInstanceState);

		if (!isNewV11Prefs()){
			int currentapiVersion = Build.VERSION.SDK_INT;
			addPreferencesFromResource(R.xml.preference_main);
		}
	}


	@Override
	public void onBuildHeaders(List<Header> target) {
		try {
			mLoadHeaders.invoke(this,new Object[]{R.xml.preference_main, target});
		}catch (IllegalArgumentException ignored) {}
		catch (IllegalAccessException ignored) {}
		catch (InvocationTargetException ignored) {}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

	}
}
