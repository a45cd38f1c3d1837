/*
 * Maps each key code to its PhilipsButtonMap.COMMANDMAP_PHILIPS name and POSTs it, or a text, to
 * the TV as a small JSON body; every call is a separate blocking HTTP request, so calls belong off
 * the main thread.
 */
package com.garlelin.remote;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends keys and text to a Philips TV through its HTTP API on port 1925. Each key code goes as
 * its PhilipsButtonMap name.
 */
public class PhilipsSender implements KeyCodeSender, TextSender {
	private static final String TAG = PhilipsSender.class.getSimpleName();
	private final String mHost;

	public PhilipsSender(String host) {
		mHost = host;
	}

	/**
	 * Nothing to open: every key is its own HTTP request.
	 */
	@Override
	public void initialize() throws IOException {
	}

	@Override
	public void uninitialize() {
	}

	/**
	 * A code without a command name is an IOException; network errors keep their message.
	 */
	@Override
	public void sendCode(int... keyCode) throws IOException, InterruptedException {
		// Keys go out one request each, in order; the first failure throws and skips the rest.
		for (int code : keyCode) {
			String name = PhilipsButtonMap.COMMANDMAP_PHILIPS.get(code);
			if (name == null || name.isEmpty())
				throw new IOException("No command for key " + code);
			post("/1/input/key", "{\"key\":" + JSONObject.quote(name) + "}");
		}
	}

	@Override
	public void sendText(String text) throws IOException, InterruptedException {
		// JSONObject.quote escapes the text, so He said "hi" is sent as {"text":"He said \"hi\""}.
		post("/1/input/text", "{\"text\":" + JSONObject.quote(text) + "}");
	}

	private void post(String path, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://" + mHost + ":1925" + path).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int status = con.getResponseCode();
			Log.v(TAG, "POST " + path + " " + body + " -> " + status);
			// Any 2xx passes, as 204 / 100 is 2; 301, 404 or 500 throw IOException with the
			// status.
			if (status / 100 != 2)
				throw new IOException("TV answered " + status);
		} finally {
			// Disconnects on every path, also when writing the body or reading the status throws.
			con.disconnect();
		}
	}
}
