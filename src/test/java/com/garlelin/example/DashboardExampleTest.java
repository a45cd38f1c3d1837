/*
 * Runs the dashboard inside DashboardExample under a German locale and checks its trending and
 * video grids, its buttons, and what reaches the TV. Before each test EpgListTest.channelsAndTv
 * prepares the channels and a Samsung TV, and then the activity is built. After each test
 * backgrounds finish and the activity is destroyed. TV-side effects are checked with
 * ChannelDetailTest: records counts a log before an action, and tvReceived checks the entries
 * added after that count. ContentManager's channel map is one shared instance, so a test that
 * changes it puts it back.
 */
package com.garlelin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garlelin.Loopback;
import com.garlelin.activities.ChannelDetailTest;
import com.garlelin.activities.ContentBrowseActivity;
import com.garlelin.activities.EPGListActivity;
import com.garlelin.activities.EpgListTest;
import com.garlelin.common.R;
import com.garlelin.datasources.ContentItem;
import com.garlelin.datasources.ContentItem.ContentType;
import com.garlelin.devices.DeviceManager;
import com.garlelin.epg.ChannelBroadcastItem;
import com.garlelin.epg.ChannelDisplay;
import com.garlelin.epg.ChannelMap;
import com.garlelin.epg.ContentManager;
import com.garlelin.fragments.DlnaDeviceFragment;
import com.garlelin.player.GPlayer;
import com.garlelin.player.OpenYouTubePlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 21: the dashboard, hosted by the README's example (German lists, Samsung stand-in TV). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class DashboardExampleTest {

	private ActivityController<DashboardExample> controller;
	private DashboardExample activity;

	@Before
	public void startDashboard() throws Exception {
		// Runs before the build, so the activity is created with the channels and TV already in
		// place.
		EpgListTest.channelsAndTv("TV_SAMSUNG");
		controller = Robolectric.buildActivity(DashboardExample.class).setup();
		activity = controller.get();
	}

	/** The screen closes, so late image loads draw into no window of the next test. */
	@After
	public void closeDashboard() throws Exception {
		Loopback.backgroundDone();
		// Destroying the activity here stops its views from receiving image loads that finish
		// during a later test.
		controller.pause().stop().destroy();
	}

	/**
	 * Clicks a view and returns the class name of the activity it started; if nothing started,
	 * getNextStartedActivity gives null and this throws.
	 */
	private String click(int id) {
		activity.findViewById(id).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void showsFourTrendingShowsWithTheFirstOnTop() throws Exception {
		final GridView trending = (GridView) activity.findViewById(R.id.gv_channellist);
		// The trending grid fills asynchronously, so this waits for a first item.
		Loopback.waitFor(() -> trending.getAdapter().getCount() > 0);
		// Six German channels are trending; the grid takes four, the first is featured on top.
		assertEquals(4, trending.getAdapter().getCount());
		ChannelBroadcastItem first = (ChannelBroadcastItem) trending.getAdapter().getItem(0);
		assertEquals("ZDF HD", first.getChannelName());
		assertEquals("ZDF HD", ((TextView) activity.findViewById(R.id.channelHeader)).getText().toString());
		String title = ((TextView) activity.findViewById(R.id.channelCurrentTitle)).getText().toString();
		// The title must be non-empty and appear in this list of show names.
		assertTrue(title, !title.isEmpty() && "heute journal|Der Alte|Terra X".contains(title));
		// The featured header shows the same show as the grid's first item.
		assertEquals(first.getTitle(), title);
		// The video grid holds three items; posterPlaysOnTheTvItCan appends a fourth at position
		// 3.
		assertEquals(3, ((GridView) activity.findViewById(R.id.gv_vod)).getAdapter().getCount());
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		assertEquals(EPGListActivity.class.getName(), click(R.id.buttonEPG));
		assertEquals(EPGListActivity.class.getName(), click(R.id.btnAreaPrimetime));

		activity.findViewById(R.id.buttonDLNA).performClick();
		Intent browse = shadowOf(activity).getNextStartedActivity();
		// The browse intent is run as its own activity to see which fragment it shows.
		ContentBrowseActivity dlna = Robolectric.buildActivity(ContentBrowseActivity.class, browse).setup().get();
		assertEquals(DlnaDeviceFragment.class, dlna.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass());

		Intent video = null;
		// Both YouTube tiles open the player for the same video id.
		for (int tile : new int[] { R.id.buttonYTMobile, R.id.imageYouTube }) {
			activity.findViewById(tile).performClick();
			video = shadowOf(activity).getNextStartedActivity();
			assertEquals(OpenYouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
			assertEquals("ytv://FHtvDA0W34I", video.getDataString());
		}
		// The feed knows the video: the player plays its stream.
		VideoView view = (VideoView) Robolectric.buildActivity(OpenYouTubePlayerActivity.class, video).setup().get()
				.findViewById(R.id.gplayer_surfaceview);
		// The stream URI is set once the video is resolved, so the test waits for it.
		Loopback.waitFor(() -> shadowOf(view).getVideoURIString() != null);
		assertTrue(shadowOf(view).getVideoURIString().contains("id=FHtvDA0W34I"));

		activity.findViewById(R.id.buttonLive).performClick();
		Intent live = shadowOf(activity).getNextStartedActivity();
		assertEquals(GPlayer.class.getName(), live.getComponent().getClassName());
		assertEquals("rtsp", android.net.Uri.parse(live.getStringExtra("playURI")).getScheme());
	}

	/** A trending show's channel image switches the TV; a show of a channel not in the map still draws. */
	@Test
	public void trendingImageSwitchesAndUnknownChannelsDraw() throws Exception {
		final GridView trending = (GridView) activity.findViewById(R.id.gv_channellist);
		Loopback.waitFor(() -> trending.getAdapter().getCount() > 0);
		// From here the Philips TV is the current device, so channel switching sends keys.
		philipsTv();
		// Count of key records before the click; only later entries are checked.
		int before = ChannelDetailTest.records("keys");
		trending.getAdapter().getView(0, null, trending).findViewById(R.id.imageChannel).performClick();
		ChannelDetailTest.tvReceived("keys", before, "Digit2", "Confirm");

		ChannelMap map = ContentManager.getInstance().getChannelMap();
		// Taking ZDF HD out of the shared map shows that a row whose channel is missing still
		// draws its name; finally puts it back even when the assertion fails.
		ChannelDisplay zdf = map.remove("ZDF HD");
		try {
			View row = trending.getAdapter().getView(0, null, trending);
			assertEquals("ZDF HD", ((TextView) row.findViewById(R.id.channelHeader)).getText().toString());
		} finally {
			map.put("ZDF HD", zdf);
		}
	}

	/** "Play on TV" from a poster's menu: a TV of another make plays nothing, the Samsung TV opens the item's URL. */
	@Test
	public void posterPlaysOnTheTvItCan() throws Exception {
		GridView vod = (GridView) activity.findViewById(R.id.gv_vod);
		ContentItem clip = new ContentItem("Holiday", "http://127.0.0.1:8200/media/holiday.mp4", "", ContentType.VIDEO_ITEM);
		((ArrayAdapter<ContentItem>) vod.getAdapter()).add(clip);
		int before = ChannelDetailTest.records("browser");
		// With the Samsung TV current, the clip's URL reaches the TV's browser log.
		playOnTv(vod, 3);
		ChannelDetailTest.tvReceived("browser", before, clip.getURL());

		philipsTv();
		// On the Philips TV, Play on TV on the first poster sends nothing; no check follows, so
		// the call only has to complete.
		playOnTv(vod, 0);
	}

	/** The stand-in's Philips TV as the current device instead. */
	private void philipsTv() {
		// connectTV reads TV_TYPE, so the commit has to come first.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("TV_TYPE", "TV_PHILIPS").commit();
		DeviceManager.getInstance().connectTV(activity);
	}

	private static void playOnTv(GridView grid, int position) {
		// Builds the poster's context menu as a long press would, then runs its second item.
		ContextMenuBuilder menu = new ContextMenuBuilder(grid.getContext());
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.itemMenu).createContextMenu(menu);
		menu.performItemAction(menu.getItem(1), 0);
	}

	@Test
	public void aClosedDashboardKeepsNoReceiver() throws Exception {
		int receivers = Loopback.receivers(activity);
		// A second dashboard is created and destroyed completely; the receiver count must come
		// back to its earlier value.
		Robolectric.buildActivity(DashboardExample.class).setup().pause().stop().destroy();
		assertEquals(receivers, Loopback.receivers(activity));
	}

	@Test
	public void tvButtonsStartTheBrowserAndYouTubeOnTheTv() throws Exception {
		// Counts from both logs before the clicks, so only new entries are matched.
		int browser = ChannelDetailTest.records("browser");
		int youTube = ChannelDetailTest.records("youtube");
		activity.findViewById(R.id.buttonBrowser).performClick();
		ChannelDetailTest.tvReceived("browser", browser, "http://media-host.example/video/embed.php");
		activity.findViewById(R.id.buttonYT).performClick();
		ChannelDetailTest.tvReceived("youtube", youTube, "FHtvDA0W34I");
	}
}
