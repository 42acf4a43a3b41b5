package com.talrinia.sdk;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the vidUrl extra (a file path, an http URL or an android.resource URI) full screen and
 * closes when it ends.
 */
public class FullScreenVideo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("vidUrl")));
		videoView.start();
	}
}
