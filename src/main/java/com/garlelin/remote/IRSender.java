/*
 * Turns key codes into IR transmissions: Initialise finds an emitter, and sendCode maps each code
 * to a CSeriesButtons name, takes that entry's codedata from the JSON code set, parses it with
 * IrDataCompat and hands frequency and pattern to ConsumerIrManager. Initialise must succeed
 * before sendCode; initialize and uninitialize do nothing.
 */
package com.garlelin.remote;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garlelin.remote.tools.IrDataCompat;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends keys through the device's IR emitter. Each key code is looked up by its CSeriesButtons
 * name in the code set ([{"name","codedata"}]); without setCodeset the stored irCodeset is used.
 */
public class IRSender implements KeyCodeSender {
	private static final String TAG = IRSender.class.getSimpleName();
	private ConsumerIrManager mIrManager = null;
	private Context mContext = null;
	private String mCodeset = null;

	/**
	 * True when the device has an IR emitter.
	 */
	public boolean Initialise(Context ctx) {
		// Clearing first means a failed re-initialisation leaves no emitter from an earlier call.
		mIrManager = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || ctx == null)
			return false;
		// Keeps the application context rather than the caller's, and sets it before mIrManager,
		// so the preference read in sendCode always has a context.
		mContext = ctx.getApplicationContext();
		ConsumerIrManager ir = (ConsumerIrManager) ctx.getSystemService(Context.CONSUMER_IR_SERVICE);
		if (ir != null && ir.hasIrEmitter())
			mIrManager = ir;
		return mIrManager != null;
	}

	public void setCodeset(String codeset) {
		mCodeset = codeset;
	}

	@Override
	public void initialize() throws IOException {
	}

	@Override
	public void uninitialize() {
	}

	/**
	 * An IOException when there is no emitter or the code set has no code for a key.
	 */
	@Override
	public void sendCode(int... keyCode) throws IOException, InterruptedException {
		if (mIrManager == null)
			throw new IOException("No IR emitter");
		String codeset = mCodeset;
		// Without setCodeset the stored set is used; with none stored, the empty string makes
		// findCode return "" and the key fail.
		if (codeset == null)
			codeset = PreferenceManager.getDefaultSharedPreferences(mContext).getString("irCodeset", "");
		// Codes go out in order, and the first failing one throws after the earlier ones were
		// already transmitted.
		for (int code : keyCode) {
			IrDataCompat data = IrDataCompat.fromJson(findCode(codeset, CSeriesButtons.MAPPINGS.get(code)));
			if (data == null)
				throw new IOException("No code for key " + code);
			sendCode(data, false);
		}
	}

	/**
	 * Transmits one code; the repeat flag is not used.
	 */
	public void sendCode(IrDataCompat data, boolean repeat) {
		if (mIrManager == null || data == null) {
			Log.e(TAG, "Nothing to transmit");
			return;
		}
		mIrManager.transmit(data.frequency, data.pattern);
	}

	/**
	 * The codedata of the entry named as the key, or "" when the set has none.
	 */
	private static String findCode(String codeset, CSeriesButtons key) {
		if (key == null || codeset == null || codeset.isEmpty())
			return "";
		try {
			JSONArray codes = new JSONArray(codeset);
			// The first entry with a matching name wins; an entry that is not an object throws
			// JSONException and ends the search with "".
			for (int i = 0; i < codes.length(); i++) {
				JSONObject entry = codes.getJSONObject(i);
				if (key.name().equals(entry.optString("name")))
					return entry.optString("codedata");
			}
		} catch (JSONException e) {
			Log.e(TAG, "Bad code set: " + e.getMessage());
		}
		return "";
	}
}
