/*
 * Shows the overlay_glow view as a short toast at the top right; init stores the application
 * context that sGlowOnce needs.
 */
package com.garlelin.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.garlelin.common.R;

/**
 * A short glow over the screen each time a command goes out to the TV.
 */
public class SendGlow {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	/** Safe from any thread; does nothing before init. */
	public static void sGlowOnce() {
		// Reading the static once keeps the null check and the Runnable on the same context.
		final Context context = sContext;
		if (context == null) {
			return;
		}
		// A Toast must be built on a looper thread, so the work is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast glow = new Toast(context);
				glow.setView(LayoutInflater.from(context).inflate(R.layout.overlay_glow, null));
				glow.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
				glow.setDuration(Toast.LENGTH_SHORT);
				glow.show();
			}
		});
	}
}
