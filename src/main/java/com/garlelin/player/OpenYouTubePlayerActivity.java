package com.garlelin.player;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.garlelin.common.R;
import com.garlelin.datasources.youtube.FIleId;
import com.garlelin.datasources.youtube.Format;
import com.garlelin.datasources.youtube.VideoId;
import com.garlelin.datasources.youtube.YouTubeId;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gplayer);
		mVideoView = (VideoView) findViewById(R.id.gplayer_surfaceview);
		mVideoView.setMediaController(new MediaController(this));

		Uri uri = getIntent().getData();
		YouTubeId id = "ytv".equals(uri.getScheme()) ? new VideoId(uri.getHost()) : new FIleId(uri.toString());
		new QueryStreamTask().execute(id);
	}

	/** Finds the stream URL of a video ID in the background; a file ID is its own URL. */
	private class QueryStreamTask extends AsyncTask<YouTubeId, Void, String> {
		@Override
		protected String doInBackground(YouTubeId... ids) {
			if (ids[0] instanceof FIleId) {
				return ids[0].getId();
			}
			try {
				return streamUrl(download(VIDEO_INFO_URL + ids[0].getId()));
			} catch (Exception e) {
				Log.e(TAG, "no stream for " + ids[0].getId() + ": " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String url) {
			if (url == null) {
				Toast.makeText(OpenYouTubePlayerActivity.this, "Video not available", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			mVideoView.setVideoURI(Uri.parse(url));
			mVideoView.start();
		}
	}

	/**
	 * Reads the url_encoded_fmt_stream_map of a video-info answer: comma-separated streams, each a
	 * query string with itag and url. The preferred format wins, else the first stream.
	 */
	static String streamUrl(String videoInfo) throws Exception {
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
			if (first == null) {
				first = url;
			}
		}
		return first;
	}

	private static String download(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
