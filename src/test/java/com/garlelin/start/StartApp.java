/*
 * Starts whichever activity the package's launch intent names, lets it run for about two seconds
 * and saves its whole window as a PNG. The twenty 100 ms sleeps, each followed by idling the main
 * looper, give background threads real time while results they post still run on the main thread.
 * NATIVE graphics mode makes drawing produce real pixels. The final assertion checks only that the
 * file is not empty.
 */
package com.garlelin.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garlelin.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: launches the launcher activity that the manifest names, with the stand-in TV
 * and web services up, and saves a picture of its screen to the file in the system property
 * "start.screenshot" (target/screen-main.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void startsAndDrawsTheMainScreen() throws Exception {
		Context context = Loopback.up();

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}

		View screen = activity.getWindow().getDecorView();
		// The decor view's size after setup sets the bitmap size; createBitmap throws if either
		// side is zero.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File(System.getProperty("start.screenshot", "target/screen-main.png"));
		// getAbsoluteFile gives a bare relative file name a parent directory, and mkdirs creates
		// that directory if it is missing.
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertTrue(file.length() > 0);
	}
}
