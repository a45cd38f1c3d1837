/*
 * Shows a video full screen: fullScreenVideo sets up the window, the layout and the media controls
 * and is reused by OpenYouTubePlayerActivity, and onCreate then starts the playURI extra.
 */
package com.garlelin.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garlelin.common.R;

/**
 * Plays the stream or file named by the "playURI" extra (http or rtsp) full screen.
 */
public class GPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = fullScreenVideo(this);
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("playURI")));
		video.start();
	}

	/** Shows the activity full screen with the gplayer layout; its video view has media controls. */
	static VideoView fullScreenVideo(Activity activity) {
		// Window features must be requested before setContentView, which is why this order has to
		// stay; called afterwards, requestWindowFeature throws.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.setContentView(R.layout.gplayer);
		VideoView video = (VideoView) activity.findViewById(R.id.gplayer_surfaceview);
		// Returns the view without a URI; the caller sets one and starts playback.
		video.setMediaController(new MediaController(activity));
		return video;
	}
}
