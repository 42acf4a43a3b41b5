/*
 * Showing loads mVideoUri into a new VideoPlayer on the next texture number; hiding calls appStop
 * and drops that player.
 */
package com.daltenix;

import org.json.JSONObject;

/** Stand-in for the DalteNix AR engine (no registry serves it): a video content, played through the project's VideoPlayer while tracked. */
public class DalteNixContentVideo extends DalteNixContent {
	private static int nextTexture = 1;
	public String mVideoUri;
	private VideoPlayer player;

	DalteNixContentVideo(JSONObject json) {
		super(1, json);
		mVideoUri = json.optString("video_url", "");
	}

	@Override
	void show(DalteNixActivity activity) {
		super.show(activity);
		player = new VideoPlayer(this);
		player.setTexture(nextTexture++);
		player.loadMovie(mVideoUri);
	}

	@Override
	void hide() {
		super.hide();
		onDestroyedForOrientationChange();
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void pause() {
		if (player != null) player.pauseVideo(true);
	}

	public void stop() {
		if (player != null && player.isLoaded()) player.stopVideo();
	}

	public void onDestroyedForOrientationChange() {
		if (player != null) player.appStop();
		player = null;
	}

	void onVideoLoaded(int width, int height) {
		CLog.d("Video loaded " + width + "x" + height);
	}

	void contentLoadFinalized(boolean loaded) {
		VideoPlayer loading = player;
		if (loaded && loading != null) loading.playVideo();
	}

	void playbackFinished() {
		CLog.d("Video finished: " + mVideoUri);
	}
}
