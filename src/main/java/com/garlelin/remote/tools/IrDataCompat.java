/*
 * Carries one IR code's carrier frequency and pulse pattern, both fixed at construction, and
 * parses them from a codedata JSON string.
 */
package com.garlelin.remote.tools;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One IR code as ConsumerIrManager.transmit takes it: the carrier frequency in Hz and the on/off
 * pattern in microseconds. A code set's codedata holds it as
 * {"frequency":38000,"pattern":[...]}.
 */
public class IrDataCompat {
	public final int frequency;
	public final int[] pattern;

	public IrDataCompat(int frequency, int[] pattern) {
		this.frequency = frequency;
		this.pattern = pattern;
	}

	/**
	 * Returns null when the codedata cannot be read.
	 */
	public static IrDataCompat fromJson(String codedata) {
		// {"frequency":38000,"pattern":[9000,4500]} gives frequency 38000 and pattern {9000,
		// 4500}; an empty string, a missing key or a non-numeric entry throws JSONException and
		// returns null.
		try {
			JSONObject obj = new JSONObject(codedata);
			JSONArray arr = obj.getJSONArray("pattern");
			int[] pattern = new int[arr.length()];
			for (int i = 0; i < pattern.length; i++)
				pattern[i] = arr.getInt(i);
			return new IrDataCompat(obj.getInt("frequency"), pattern);
		} catch (JSONException e) {
			Log.e("IrDataCompat", "Bad codedata: " + e.getMessage());
			return null;
		}
	}
}
