/*
 * Decides from the data URI's scheme whether its host is a YouTube video ID or the whole URI is a
 * file, and plays a file at once. For a video it fetches get_video_info through LoadJsonData,
 * picks a stream with streamUrl and then plays it; every failure ends in play(null), which toasts
 * and closes.
 */
package com.garlelin.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import android.widget.VideoView;

import com.garlelin.datasources.youtube.FIleId;
import com.garlelin.datasources.youtube.Format;
import com.garlelin.datasources.youtube.VideoId;
import com.garlelin.datasources.youtube.YouTubeId;
import com.garlelin.model.THelper;

import java.net.URLDecoder;

/**
 * Plays the video named by the intent's data full screen: ytv://<videoId> is a YouTube video,
 * whose stream is looked up first; any other URI is a media file played as it is.
 */
public class OpenYouTubePlayerActivity extends Activity {
	private static final String TAG = "OpenYouTubePlayer";
	private static final String VIDEO_INFO_URL = "http://www.youtube.com/get_video_info?video_id=";
	/** MP4 360p, which every device plays. */
	private static final Format PREFERRED_FORMAT = new Format(18);

	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVideoView = GPlayer.fullScreenVideo(this);

		Uri uri = getIntent().getData();
		// Only the scheme ytv picks VideoId, taking the URI's host as the ID; every other URI
		// becomes a FIleId holding the full string.
		YouTubeId id = "ytv".equals(uri.getScheme()) ? new VideoId(uri.getHost()) : new FIleId(uri.toString());
		if (id instanceof FIleId) {
			play(id.getId());
			return;
		}
		// A video ID's stream is looked up in the background first.
		new THelper.LoadJsonData() {
			@Override
			protected void onPostExecute(String videoInfo) {
				String url = null;
				try {
					url = videoInfo != null ? streamUrl(videoInfo) : null;
				} catch (Exception e) {
					Log.e(TAG, "bad video info: " + e.getMessage());
				}
				play(url);
			}
		}.execute(VIDEO_INFO_URL + id.getId());
	}

	private void play(String url) {
		if (url == null) {
			Toast.makeText(this, "Video not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mVideoView.setVideoURI(Uri.parse(url));
		mVideoView.start();
	}

	/**
	 * Reads the url_encoded_fmt_stream_map of a video-info answer: comma-separated streams, each a
	 * query string with itag and url. The preferred format wins, else the first stream.
	 */
	static String streamUrl(String videoInfo) throws Exception {
		// If the answer holds more than one url_encoded_fmt_stream_map pair, the last one wins.
		String streamMap = null;
		for (String pair : videoInfo.split("&")) {
			if (pair.startsWith("url_encoded_fmt_stream_map=")) {
				streamMap = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
			}
		}
		if (streamMap == null || streamMap.isEmpty()) {
			return null;
		}
		String first = null;
		for (String stream : streamMap.split(",")) {
			String url = null;
			Format format = null;
			for (String pair : stream.split("&")) {
				// A pair without '=' has index -1, so its whole text is decoded as the value.
				String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
				if (pair.startsWith("url=")) {
					url = value;
				} else if (pair.startsWith("itag=")) {
					format = new Format(value);
				}
			}
			if (url != null && PREFERRED_FORMAT.equals(format)) {
				return url;
			}
			// first holds the url of the first stream that has one, because a stream without url
			// leaves it null for the next; for itag=22&url=A,itag=18&url=B it keeps A, and B
			// returns at once if its itag equals PREFERRED_FORMAT.
			if (first == null) {
				first = url;
			}
		}
		return first;
	}
}
