/*
 * Tests the volume dialog, the text-sending dialog and the feedback, TV-off and video menu items
 * against the TV reached through OnMain. The helpers dialog() and hold() are package-visible and
 * are reused by MainScreenTest. Each key check first counts the keys the TV has already logged and
 * then asks OnMain.expectKeys for the new keys in order, so earlier traffic in the run does not
 * matter.
 */
package com.garlelin.tremotephilips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garlelin.Loopback;
import com.garlelin.player.GPlayer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ir.ShadowConsumerIrManager;

/** Jobs 6, 8 and 12: the volume and text dialogs and the main menu's feedback, TV off and video. */
@RunWith(RobolectricTestRunner.class)
public class MainDialogsTest {

	/**
	 * Waits until a fragment with the tag exists and returns its dialog; the casts assume a
	 * DialogFragment whose dialog is an AlertDialog.
	 */
	static AlertDialog dialog(final PhilipsMainActivity activity, final String tag) throws Exception {
		Loopback.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * Presses at point (1,1), advances the main looper's clock by millis so timed callbacks run,
	 * then releases. With 0 this is a plain tap; the volume test holds for 450 ms and expects two
	 * VolumeUp, so repeats follow looper time, not wall time.
	 */
	static void hold(View v, long millis) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void volumeDialogSendsMuteDownUpAndSavesTheVolumeKeysBox() throws Exception {
		PhilipsMainActivity activity = OnMain.start();
		activity.findViewById(R.id.btn_volume).performClick();
		// The volume dialog is registered under the tag "Hello".
		AlertDialog dialog = dialog(activity, "Hello");
		int from = OnMain.received("keys").size();
		dialog.findViewById(R.id.btn_mute).performClick();
		OnMain.expectKeys(from, "Mute");
		from = OnMain.received("keys").size();
		// Volume down is held for 0 ms and volume up for 450 ms, so the first sends one key and
		// the second repeats.
		hold(dialog.findViewById(R.id.btn_voldn), 0);
		OnMain.expectKeys(from, "VolumeDown");
		from = OnMain.received("keys").size();
		hold(dialog.findViewById(R.id.btn_volup), 450);
		OnMain.expectKeys(from, "VolumeUp", "VolumeUp");

		((CheckBox) dialog.findViewById(R.id.checkBoxVolumeKeys)).setChecked(true);
		// The positive button saves the checkbox state, and the test waits for that write before
		// ending.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("volumeKeys", false));
	}

	@Test
	public void textDialogSendsTheTextAndKeepsAHistory() throws Exception {
		PhilipsMainActivity activity = OnMain.start();
		// The text button is on pager page 0, so the pager is opened first.
		View pad = RemotePadTest.page(activity, 0);
		pad.findViewById(R.id.btn_text).performClick();
		AlertDialog dialog = dialog(activity, "testsend");
		EditText text = (EditText) dialog.findViewById(R.id.editSendText);
		ListView history = (ListView) dialog.findViewById(R.id.listHistory);
		int sent = OnMain.received("text").size();
		text.setText("Hallo TV");
		dialog.findViewById(R.id.buttonSend).performClick();
		Loopback.waitFor(() -> OnMain.received("text").size() > sent);
		assertEquals("Hallo TV", OnMain.received("text").get(sent));
		// Sending the same text a second time leaves the history at one entry, so duplicates are
		// not added.
		dialog.findViewById(R.id.buttonSend).performClick();
		assertEquals(1, history.getAdapter().getCount());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Loopback.waitFor(() -> true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The history is stored as entries each ending in a newline.
		assertEquals("Hallo TV\n", prefs.getString("TEXT_HISTORY", ""));

		pad.findViewById(R.id.btn_text).performClick();
		dialog = dialog(activity, "testsend");
		history = (ListView) dialog.findViewById(R.id.listHistory);
		// Tapping a history row copies its text back into the edit field of the reopened dialog.
		history.performItemClick(null, 0, 0);
		assertEquals("Hallo TV", ((EditText) dialog.findViewById(R.id.editSendText)).getText().toString());
	}

	@Test
	public void menuOpensFeedbackSwitchesTheTvOffByIrAndStartsTheVideo() throws Exception {
		PhilipsMainActivity activity = OnMain.start();
		shadowOf(activity).clickMenuItem(R.id.menu_item_feedback);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The feedback URL ends with the device's ANDROID_ID as its id parameter.
		assertTrue(browser.getData().toString().endsWith("/support/?id=" + id));

		// irCodeset is a JSON array of name and codedata objects, where codedata is itself a JSON
		// string with a frequency and a pattern; TV off must send the KEY_POWER pattern unchanged.
		JSONObject power = new JSONObject().put("frequency", 36000).put("pattern", new JSONArray("[889,889,1778]"));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("irCodeset",
				new JSONArray().put(new JSONObject().put("name", "KEY_POWER").put("codedata", power.toString())).toString()).commit();
		shadowOf(activity).clickMenuItem(R.id.menu_tv_off);
		assertArrayEquals(new int[] { 889, 889, 1778 }, ShadowConsumerIrManager.getLastPattern());

		shadowOf(activity).clickMenuItem(R.id.menu_startvideo);
		Intent video = shadowOf(activity).getNextStartedActivity();
		// Start video opens GPlayer with the stream address in the playURI extra.
		assertEquals(GPlayer.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra("playURI").startsWith("http://media.remote-vendor.example:7320/"));
	}
}
