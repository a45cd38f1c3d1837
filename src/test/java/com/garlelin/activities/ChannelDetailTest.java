package com.garlelin.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlelin.Loopback;
import com.garlelin.common.R;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.player.GPlayer;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 20: a channel's detail pages, reached from the guide (German list, Philips stand-in TV).
 * Native graphics, so that text wraps into lines as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelDetailTest {

	/**
	 * Set by open(): controller drives the screen's lifecycle, activity is that screen, and page
	 * is the view of the fragment for the pager's current item.
	 */
	private ActivityController<ChannelDetailActivity> controller;
	private ChannelDetailActivity activity;
	private View page;

	/** Opens the guide, taps the channel's row and starts the detail screen that the tap asks for. */
	private void open(int row) throws Exception {
		final ChannelMap map = EpgListTest.channelsAndTv("TV_PHILIPS");
		EPGListActivity guide = Robolectric.buildActivity(EPGListActivity.class).setup().get();
		final ListView list = (ListView) guide.findViewById(android.R.id.list);
		// The click needs the guide's data (a nonzero last update) and a laid-out row at this
		// index. Row 0 is Das Erste HD and row 1 is ZDF HD in the tests below.
		Loopback.waitFor(() -> map.getLastUpdate() > 0 && list.getChildCount() > row);
		list.performItemClick(list.getChildAt(row), row, row);
		// Under Robolectric the guide's click starts nothing. The shadow keeps the Intent, and
		// building the detail screen from it passes on every extra the guide set.
		Intent intent = shadowOf(guide).getNextStartedActivity();
		controller = Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup();
		activity = controller.get();
		// The pager's current item is the tapped channel's page. findFragmentByPosition maps that
		// position to its fragment, whose view holds the show fields that text() reads.
		page = activity.findFragmentByPosition(((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem()).getView();
	}

	private String text(int id) {
		// Always reads from the page found by open(), so it still reads the first page after the
		// pager has moved.
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	public static int records(String kind) throws Exception {
		// Split with limit -1 keeps the empty piece after a trailing newline, and the -1 at the
		// end drops it. For a log of "Digit2\nConfirm\n" the split gives three pieces and the
		// count is 2. An empty log gives one empty piece and a count of 0.
		return Loopback.get("http://127.0.0.2:1925/standin/" + kind).split("\n", -1).length - 1;
	}

	/** Waits until the TV has got these lines, in this order, after its first {@code since}. */
	public static void tvReceived(String kind, int since, String... lines) throws Exception {
		Loopback.waitFor(() -> {
			// Without a limit, trailing empty pieces are dropped, so index i is the (i+1)th line.
			// A count n taken by records() therefore makes index n the first line that arrived
			// after it.
			String[] all = Loopback.get("http://127.0.0.2:1925/standin/" + kind).split("\n");
			int found = 0;
			// Matches the lines as an ordered subsequence: other lines may come between them, but
			// order counts. With lines Digit2 and Confirm, new lines Digit2, Mute, Confirm pass,
			// while Confirm, Digit2 fail.
			for (int i = since; i < all.length && found < lines.length; i++)
				if (all[i].equals(lines[found]))
					found++;
			return found == lines.length;
		});
	}

	@Test
	public void showsTheShowOnAirAndTheNextTwo() throws Exception {
		open(1);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// One page per favourite: four in the German list.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("ZDF HD", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		// ZDF HD's three shows follow each other, so the page holds all three.
		assertEquals(new HashSet<String>(Arrays.asList("heute journal", "Der Alte", "Terra X")),
				new HashSet<String>(Arrays.asList(text(R.id.showTitle), text(R.id.showTitleNext1), text(R.id.showTitleNext2))));

		// A favourite removed in the list editor leaves the open pages as they are.
		ContentManager.getInstance().getChannelMap().getFavoriteChannelList().remove(3);
		// Paging to item 2 and idling lets the pager build pages around the new position. The
		// adapter must still report 4 pages although the favourites list has lost an entry.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, pager.getAdapter().getCount());
	}

	@Test
	public void pagesFollowAnUpdateAfterAPause() throws Exception {
		open(1);
		// The pause and resume come first, so the update below reaches a screen that has been
		// through onPause.
		controller.pause().resume();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		int next = pager.getCurrentItem() + 1;
		// The page to the right of the current one. Its title is a channel name, used to fetch the
		// same ChannelDisplay that page shows.
		ChannelDisplay channel = ContentManager.getInstance().getChannelMap().get(pager.getAdapter().getPageTitle(next).toString());
		// Moves that channel on to its second show, so the title expected after the update differs
		// from the one the page was first drawn with.
		channel.setPosBroadcastItem(1);
		// A local broadcast with action "garlelin" and a "command" of "update" is what the screen
		// must redraw its pages on.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("garlelin").putExtra("command", "update"));
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = (TextView) activity.findFragmentByPosition(next).getView().findViewById(R.id.showTitle);
		assertEquals(channel.getBroadcastItem(1).getTitle(), title.getText().toString());
		// Puts the shared channel back on its first show.
		channel.setPosBroadcastItem(0);
	}

	@Test
	public void sharesTheShow() throws Exception {
		open(1);
		page.findViewById(R.id.share).performClick();
		// Sharing starts a chooser, and the ACTION_SEND Intent travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Only the start is checked: the show title followed by a blank line.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text(R.id.showTitle) + "\n\n"));
	}

	@Test
	public void playsOnTheTvAndOnThePhone() throws Exception {
		open(1);
		// Counted before the click, so tvReceived looks only at lines the click adds.
		int before = records("keys");
		page.findViewById(R.id.textPlay).performClick();
		// Switching to ZDF HD reaches the TV as digit 2 followed by Confirm.
		tvReceived("keys", before, "Digit2", "Confirm");

		page.findViewById(R.id.playOnMobile).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(GPlayer.class.getName(), play.getComponent().getClassName());
		// The phone player gets the channel's livestream in the "playURI" extra. Das Erste HD has
		// none; see offersNoPhonePlayWithoutALivestream.
		assertEquals("http://live.zdf.example/stream.m3u8", play.getStringExtra("playURI"));

		// With no TV chosen, play on TV shows the error.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("TV_TYPE", "").commit();
		// connectTV reads the preferences again, so the empty TV type applies to the next click.
		DeviceManager.getInstance().connectTV(activity);
		page.findViewById(R.id.textPlay).performClick();
		// Runs whatever the click posted to the main looper before the toast is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_default)));
	}

	@Test
	public void offersNoPhonePlayWithoutALivestream() throws Exception {
		open(0);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals("Das Erste HD", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		// INVISIBLE rather than GONE, so the button keeps its place in the layout.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.playOnMobile).getVisibility());
	}

	@Test
	public void descriptionTapExpandsAndCollapses() throws Exception {
		open(1);
		TextView description = (TextView) page.findViewById(R.id.description);
		// Sixty copies of a 32-character sentence, 1920 characters, far more than five lines at
		// the page's width.
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 60; i++)
			longText.append("A long description of the show. ");
		description.setText(longText);
		shadowOf(Looper.getMainLooper()).idle();
		// Collapsed, the description stops at five lines. The class's native graphics mode is what
		// makes the text wrap, so the count is a real line count.
		assertEquals(5, description.getLineCount());
		description.performClick();
		// The first tap raises maxLines to 100 at once, without the looper. A second tap, after
		// idling, brings it back to 5.
		assertEquals(100, description.getMaxLines());
		shadowOf(Looper.getMainLooper()).idle();
		description.performClick();
		assertEquals(5, description.getMaxLines());
	}

	@Test
	public void remotePagerSendsKeys() throws Exception {
		open(1);
		ViewPager remote = (ViewPager) activity.findViewById(R.id.pagerRC);
		// The remote menu item swaps the channel pager for the remote-control pager.
		shadowOf(activity).clickMenuItem(R.id.menu_remote);
		assertEquals(View.VISIBLE, remote.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
		assertEquals("Number Pad", remote.getAdapter().getPageTitle(0));
		assertEquals("Media & Navigation", remote.getAdapter().getPageTitle(1));
		// Lets the remote's pages be created, so btn_5 can be found inside the pager.
		shadowOf(Looper.getMainLooper()).idle();
		int before = records("keys");
		remote.findViewById(R.id.btn_5).performClick();
		// A single digit key, with no Confirm after it, unlike a channel switch.
		tvReceived("keys", before, "Digit5");

		// With the remote open, Back swaps the two pagers back.
		activity.onBackPressed();
		assertEquals(View.GONE, remote.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
	}

	/** A status message toasts once; with no TV, or a TV on no known channel and no favourites, menu, keys and steps do nothing. */
	@Test
	public void messageToastsOnceAndNoTvOrNoFavouriteCrashesNothing() throws Exception {
		// A fresh broadcast manager, so no receiver from an earlier test hears the broadcasts
		// below.
		Loopback.freshBroadcastManager();
		Context ctx = Loopback.up();
		// Built directly with a channel and singleitem "true", bypassing the guide. create, start
		// and resume without visible() leave the screen without a layout pass.
		activity = Robolectric.buildActivity(ChannelDetailActivity.class,
				new Intent().putExtra("channel", "CBS").putExtra("singleitem", "true")).create().start().resume().get();
		// Not laid out yet, so the pager has made no page fragment for the update.
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("garlelin").putExtra("command", "update"));
		// Reset after the update, so the count below holds only toasts from the message: one
		// message, one toast.
		ShadowToast.reset();
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("garlelin").putExtra("message", "Channel list loaded"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());

		// volumeKeys is switched on so the volume key goes the TV's way. With no TV set up,
		// dispatchKeyEvent must return false and not throw.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("volumeKeys", true).commit();
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		for (int item : new int[] { R.id.menu_mute, R.id.menu_tv_off, R.id.menu_startvideo })
			shadowOf(activity).clickMenuItem(item);
		// Channel up with no TV at all.
		activity.onClick(activity.findViewById(R.id.btn_chup));

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("serverHost", "127.0.0.2").putString("TV_TYPE", "TV_PHILIPS").commit();
		DeviceManager.getInstance().connectTV(ctx);
		ContentManager.getInstance().getChannelMap().getFavoriteChannelList().clear();
		activity.onClick(activity.findViewById(R.id.btn_chup));
	}
}
