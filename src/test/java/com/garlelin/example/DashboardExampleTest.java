package com.garlelin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garlelin.Loopback;
import com.garlelin.activities.ChannelDetailTest;
import com.garlelin.activities.ContentBrowseActivity;
import com.garlelin.activities.EPGListActivity;
import com.garlelin.activities.EpgListTest;
import com.garlelin.common.R;
import com.garlelin.epg.ChannelBroadcastItem;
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
		EpgListTest.channelsAndTv("TV_SAMSUNG");
		controller = Robolectric.buildActivity(DashboardExample.class).setup();
		activity = controller.get();
	}

	/** The screen closes, so late image loads draw into no window of the next test. */
	@After
	public void closeDashboard() throws Exception {
		Loopback.backgroundDone();
		controller.pause().stop().destroy();
	}

	private String click(int id) {
		activity.findViewById(id).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void showsFourTrendingShowsWithTheFirstOnTop() throws Exception {
		final GridView trending = (GridView) activity.findViewById(R.id.gv_channellist);
		Loopback.waitFor(() -> trending.getAdapter().getCount() > 0);
		// Six German channels are trending; the grid takes four, the first is featured on top.
		assertEquals(4, trending.getAdapter().getCount());
		ChannelBroadcastItem first = (ChannelBroadcastItem) trending.getAdapter().getItem(0);
		assertEquals("ZDF HD", first.getChannelName());
		assertEquals("ZDF HD", ((TextView) activity.findViewById(R.id.channelHeader)).getText().toString());
		String title = ((TextView) activity.findViewById(R.id.channelCurrentTitle)).getText().toString();
		assertTrue(title, !title.isEmpty() && "heute journal|Der Alte|Terra X".contains(title));
		assertEquals(first.getTitle(), title);
		assertEquals(3, ((GridView) activity.findViewById(R.id.gv_vod)).getAdapter().getCount());
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		assertEquals(EPGListActivity.class.getName(), click(R.id.buttonEPG));
		assertEquals(EPGListActivity.class.getName(), click(R.id.btnAreaPrimetime));

		activity.findViewById(R.id.buttonDLNA).performClick();
		Intent browse = shadowOf(activity).getNextStartedActivity();
		ContentBrowseActivity dlna = Robolectric.buildActivity(ContentBrowseActivity.class, browse).setup().get();
		assertEquals(DlnaDeviceFragment.class, dlna.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass());

		Intent video = null;
		for (int tile : new int[] { R.id.buttonYTMobile, R.id.imageYouTube }) {
			activity.findViewById(tile).performClick();
			video = shadowOf(activity).getNextStartedActivity();
			assertEquals(OpenYouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
			assertEquals("ytv://FHtvDA0W34I", video.getDataString());
		}
		// The feed knows the video: the player plays its stream.
		VideoView view = (VideoView) Robolectric.buildActivity(OpenYouTubePlayerActivity.class, video).setup().get()
				.findViewById(R.id.gplayer_surfaceview);
		Loopback.waitFor(() -> shadowOf(view).getVideoURIString() != null);
		assertTrue(shadowOf(view).getVideoURIString().contains("id=FHtvDA0W34I"));

		activity.findViewById(R.id.buttonLive).performClick();
		Intent live = shadowOf(activity).getNextStartedActivity();
		assertEquals(GPlayer.class.getName(), live.getComponent().getClassName());
		assertEquals("rtsp", android.net.Uri.parse(live.getStringExtra("playURI")).getScheme());
	}

	@Test
	public void aClosedDashboardKeepsNoReceiver() throws Exception {
		int receivers = Loopback.receivers(activity);
		Robolectric.buildActivity(DashboardExample.class).setup().pause().stop().destroy();
		assertEquals(receivers, Loopback.receivers(activity));
	}

	@Test
	public void tvButtonsStartTheBrowserAndYouTubeOnTheTv() throws Exception {
		int browser = ChannelDetailTest.records("browser");
		int youTube = ChannelDetailTest.records("youtube");
		activity.findViewById(R.id.buttonBrowser).performClick();
		ChannelDetailTest.tvReceived("browser", browser, "http://media-host.example/video/embed.php");
		activity.findViewById(R.id.buttonYT).performClick();
		ChannelDetailTest.tvReceived("youtube", youTube, "FHtvDA0W34I");
	}
}
