/*
 * Starts GPlayer and OpenYouTubePlayerActivity under Robolectric with a given URI and checks
 * through the VideoView shadow which stream each plays. GPlayer reads its stream from the playURI
 * extra. The YouTube player takes the intent's data: a ytv id or a plain URL. It sets its stream
 * later, so those tests wait for a URI. An unknown video finishes the activity with a toast.
 */
package com.garlelin.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.garlelin.Loopback;
import com.garlelin.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Job 24: GPlayer and OpenYouTubePlayerActivity play what they are given. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

	/**
	 * Shadow of the activity's gplayer_surfaceview, which records the URI set on it and its
	 * playback state.
	 */
	static ShadowVideoView video(Activity activity) {
		return shadowOf((VideoView) activity.findViewById(R.id.gplayer_surfaceview));
	}

	static OpenYouTubePlayerActivity youTube(String uri) throws Exception {
		// The URI travels as the intent's data; Loopback.up supplies the context.
		Intent intent = new Intent(null, Uri.parse(uri), Loopback.up(), OpenYouTubePlayerActivity.class);
		return Robolectric.buildActivity(OpenYouTubePlayerActivity.class, intent).setup().get();
	}

	@Test
	public void gPlayerPlaysItsPlayUri() {
		String stream = "rtsp://127.0.0.1/live/channel1";
		Intent intent = new Intent().putExtra("playURI", stream);
		GPlayer player = Robolectric.buildActivity(GPlayer.class, intent).setup().get();
		// GPlayer sets the extra's stream and starts it as soon as it is created, with no wait
		// needed.
		assertEquals(stream, video(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
	}

	@Test
	public void youTubeIdPlaysTheMp4Stream() throws Exception {
		OpenYouTubePlayerActivity player = youTube("ytv://Jh5NwE4tYu2");
		// The id is resolved into a stream later, so this polls.
		Loopback.waitFor(() -> video(player).getVideoURIString() != null);
		// The ytv id becomes a videoplayback URL carrying that id and itag=18.
		assertEquals("http://www.youtube.com/videoplayback?id=Jh5NwE4tYu2&itag=18", video(player).getVideoURIString());
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
	}

	@Test
	public void plainUrlPlaysAsGiven() throws Exception {
		OpenYouTubePlayerActivity player = youTube("http://127.0.0.1:8200/media/garden.mp4");
		Loopback.waitFor(() -> video(player).getVideoURIString() != null);
		assertEquals("http://127.0.0.1:8200/media/garden.mp4", video(player).getVideoURIString());
	}

	@Test
	public void unknownVideoClosesThePlayer() throws Exception {
		OpenYouTubePlayerActivity player = youTube("ytv://NoSuchVideo");
		// An id the feed does not know finishes the activity without setting a stream.
		Loopback.waitFor(() -> player.isFinishing());
		assertNull(video(player).getVideoURIString());
		assertTrue(ShadowToast.showedToast("Video not available"));
	}
}
