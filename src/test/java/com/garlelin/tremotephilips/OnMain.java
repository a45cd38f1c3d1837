/*
 * Shared test helpers. start() presets serverHost to the TV, builds the launcher and waits until
 * its grid is filled. received() reads over HTTP what the TV recorded. expectKeys() polls that
 * record until the wanted keys appear in order. Tests take received("keys").size() before an
 * action and pass it to expectKeys as from.
 */
package com.garlelin.tremotephilips;

import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.garlelin.Loopback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/** Test support: the launcher started as the system starts it, and what the stand-in TV received. */
public final class OnMain {
	/** The stand-in TV's address. */
	static final String TV = "127.0.0.2";

	private OnMain() {
	}

	/** The launcher with serverHost set to the stand-in TV, once the grid shows the favourites. */
	public static PhilipsMainActivity start() throws Exception {
		Context ctx = Loopback.up();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("serverHost", TV).commit();
		final PhilipsMainActivity activity = Robolectric.buildActivity(PhilipsMainActivity.class).setup().get();
		// The grid has items only after the channel list has loaded, so callers can tap cells at
		// once.
		Loopback.waitFor(() -> grid(activity).getCount() > 0);
		return activity;
	}

	public static GridView grid(PhilipsMainActivity activity) {
		return (GridView) activity.mChannelGrid.getView().findViewById(R.id.gv_channellist);
	}

	/** What the TV recorded of a kind (keys, text), oldest first. */
	static List<String> received(String kind) throws Exception {
		String body = Loopback.get("http://" + TV + ":1925/standin/" + kind);
		// An empty body gives an empty list, because splitting "" would give one empty entry.
		return body.isEmpty() ? new ArrayList<String>() : Arrays.asList(body.split("\n"));
	}

	/** Waits until the TV received these keys in this order after its first `from` keys. */
	static void expectKeys(final int from, final String... names) throws Exception {
		// Polls for up to 10 seconds of wall time, 50 ms apart.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			Loopback.waitFor(() -> true);
			List<String> got = received("keys");
			// Math.min keeps subList valid when the log is shorter than from.
			got = got.subList(Math.min(from, got.size()), got.size());
			int n = 0;
			// Matches the names as an ordered subsequence, so other keys may fall between them:
			// the log A, X, B against A, B reaches n = 2 and passes.
			for (String key : got)
				if (n < names.length && key.equals(names[n]))
					n++;
			if (n == names.length)
				return;
			if (System.currentTimeMillis() > end)
				fail("TV keys " + got + ", expected " + Arrays.toString(names));
			Thread.sleep(50);
		}
	}
}
