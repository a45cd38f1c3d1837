/*
 * Opens the remote pager from the menu bar and presses every ButtonMappings button found on one
 * page, checking that each sends the key PhilipsButtonMap gives for its first key code. page() is
 * also used by MainDialogsTest to reach the text button. The arrow test also checks that holding
 * an arrow repeats its key and that the repeats stop on release.
 */
package com.garlelin.tremotephilips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.garlelin.Loopback;
import com.garlelin.remote.ButtonMappings;
import com.garlelin.remote.PhilipsButtonMap;
import com.garlelin.remote.RemoteButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: the remote pager's number pad and navigation pad send their keys to the TV. */
@RunWith(RobolectricTestRunner.class)
public class RemotePadTest {

	/** The pager page's view, after the menu bar opened the pager. */
	static View page(final PhilipsMainActivity activity, int position) throws Exception {
		activity.findViewById(R.id.btn_menu_expand).performClick();
		// FragmentPagerAdapter tags its pages as "android:switcher:" plus the pager id and the
		// position.
		final String tag = "android:switcher:" + R.id.pager + ":" + position;
		Loopback.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		Fragment pad = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return pad.getView();
	}

	/** Presses each mapped button of the page (a tap, or a short hold for the arrows) and checks its key. */
	static int pressAll(View page) throws Exception {
		int pressed = 0;
		for (RemoteButton button : ButtonMappings.BUTTONS) {
			View v = page.findViewById(button.resId);
			// Buttons missing from this page are skipped, and the text button is skipped because
			// it opens a dialog instead of sending a key.
			if (v == null || button.resId == R.id.btn_text)
				continue;
			int from = OnMain.received("keys").size();
			// Arrows respond to touch events rather than clicks; a down immediately followed by an
			// up gives a single key.
			if (button.resId == R.id.btn_up || button.resId == R.id.btn_down || button.resId == R.id.btn_left
					|| button.resId == R.id.btn_right) {
				v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
				v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
			} else {
				v.performClick();
			}
			// Only keyCodes[0] is checked for each button.
			OnMain.expectKeys(from, PhilipsButtonMap.COMMANDMAP_PHILIPS.get(button.keyCodes[0]));
			pressed++;
		}
		return pressed;
	}

	@Test
	public void numberPadSendsEveryButton() throws Exception {
		View pad = page(OnMain.start(), 0);
		// The count is the number of mapped buttons present on page 0, so it changes whenever that
		// layout changes.
		assertEquals(22, pressAll(pad));
	}

	@Test
	public void navigationPadSendsEveryButtonAndArrowsRepeatWhileHeld() throws Exception {
		View pad = page(OnMain.start(), 1);
		assertEquals(17, pressAll(pad));

		View up = pad.findViewById(R.id.btn_up);
		int from = OnMain.received("keys").size();
		up.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Holding for 700 ms of looper time gives three CursorUp in all. After release, another
		// 1000 ms of looper time and 500 ms of real time must add nothing, so the exact count of
		// from + 3 proves the repeat has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		up.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		OnMain.expectKeys(from, "CursorUp", "CursorUp", "CursorUp");
		Thread.sleep(500);
		assertEquals(from + 3, OnMain.received("keys").size());
	}
}
