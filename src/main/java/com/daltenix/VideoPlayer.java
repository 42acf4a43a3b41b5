/*
 * Plays one video into an OpenGL texture for its parent content object. setTexture wraps a GL
 * texture id in a SurfaceTexture and Surface, and loadMovie queues a MovieLoader that creates or
 * resets the MediaPlayer and prepares it; the prepared callback then reports the video size and
 * load success to the parent. onFrameAvailable only raises a flag, and update latches the frame
 * with updateTexImage, so update must run on the thread that owns the GL context. A play request
 * made before preparation or before a surface exists is remembered and replayed later. The
 * appPause, appResume and appStop methods tie loading and textures to the app lifecycle.
 */
package com.daltenix;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class VideoPlayer implements SurfaceTexture.OnFrameAvailableListener
{
	private MediaPlayer mediaPlayer;
	private SurfaceTexture surfaceTexture ;
	private Surface surface;
	private ThreadPoolExecutor mResourceLoader;
	private MovieLoader mMovieLoader;
	private Future<?> mLoadingTask;
	private String mLastLoadedMovieURL;
	private DalteNixContentVideo mParentVideoContent;
	private int movieResumeTime;
	private float volume,pan,rightVolume,leftVolume;
	/**
	 * bIsLoading, bIsFrameNew and appPaused are read and written under the lock on this player,
	 * because loader, frame-callback and render threads all touch them.
	 */
	private boolean bIsLoaded,bIsLoading,appPaused,bLoadOnAppResume,bIsFrameNew,bAutoResume,bIsMoviedone,playOnPrepared,playOnSurfaceSet,bHasValidFrame;

	public VideoPlayer(DalteNixContentVideo parent) {
		appPaused = false;
		mParentVideoContent = parent;
		bIsLoaded = false;
		bIsLoading = false;
		bLoadOnAppResume = false;
		bIsFrameNew = false;
		bAutoResume = false;
		bIsMoviedone = false;
		playOnPrepared = false;
		playOnSurfaceSet = false;
		bHasValidFrame = false;
		pan=0;
		volume = rightVolume = leftVolume = 1;
		// A single worker thread, so loads run one at a time in the order they are submitted.
		// It ends when idle, so a player that is dropped leaves no thread behind.
		mResourceLoader = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		mResourceLoader.setKeepAliveTime(1, TimeUnit.SECONDS);
		mResourceLoader.allowCoreThreadTimeOut(true);
	}


	/**
	 * SurfaceTexture may call this on any thread, so it only sets the flag under the lock and
	 * leaves the texture upload to update.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized (this) {

			CLog.d("onFrameAvailable");
			bIsFrameNew = true;

		}


	}

	/**
	 * Builds the frame sink for the given GL texture name; a later setTexture call or the loader
	 * attaches it to the player.
	 */
	public void setTexture(int textureId){
		surfaceTexture = new SurfaceTexture(textureId);
		surfaceTexture.setOnFrameAvailableListener(this);
		surface = new Surface(surfaceTexture);

		// The surface may be set before the player exists; the loader attaches it later
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);

			// Replays a playVideo call that was deferred because no surface existed yet.
			if(playOnSurfaceSet){
				playOnSurfaceSet = false;
				mediaPlayer.start();
				CLog.d("MediaPlayer start() 2");
			}
		}
	}

	/**
	 * Releases the Surface first, then detaches the listener so no late frame callback marks a
	 * frame for a released texture.
	 */
	public void clearTextures()
	{
		if(surface != null)
		{
			surface.release();
			surface = null;
		}

		if(surfaceTexture != null)
		{
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}

	/**
	 * Returns true only when a new frame was latched into the texture during this call. It returns
	 * false when the video is not loaded, the app is paused, no frame is pending, there is no
	 * SurfaceTexture, or updateTexImage throws.
	 */
	public boolean update() {
		synchronized (this) {
			if (!bIsLoaded || appPaused)
				return false;

			if (bIsFrameNew) {

				if (surfaceTexture != null) {
					try {
						surfaceTexture.updateTexImage();
						bHasValidFrame = true;
					} catch(Exception e) {
						e.printStackTrace();
						return false;
					}


				} else {
					return false;
				}
				// The flag is cleared only after a successful latch, so a failed upload is tried
				// again on the next call.
				bIsFrameNew = false;
				bIsMoviedone = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the caller's 16-float array with the texture-coordinate transform of the latest frame,
	 * and leaves it untouched when there is no SurfaceTexture.
	 */
	public void getTextureMatrix(float[] textureMatrix) {

		if (surfaceTexture != null)
			surfaceTexture.getTransformMatrix(textureMatrix);

	}

	/**
	 * The loader is reused when the URI is unchanged, but every call submits a new run, so loading
	 * the same URI again reloads it. fileUri must be non-null once a loader exists, since equals
	 * is called on it.
	 */
	public void loadMovie(String fileUri) {
		mLastLoadedMovieURL = fileUri;
		if (mMovieLoader == null || !fileUri.equals(mMovieLoader.fileUri))
			mMovieLoader = new MovieLoader(fileUri);

		// The Future is kept so that cancelContentLoad can interrupt or dequeue this load.
		mLoadingTask = mResourceLoader.submit(mMovieLoader);

	}



	private class MovieLoader implements Runnable {

		private String fileUri;
		MovieLoader(String fileUri) {
			this.fileUri = fileUri;
		}

		@Override
		public void run() {
			CLog.d( "MovieLoader run with uri " + fileUri );
			try
			{
				synchronized (VideoPlayer.this) {
					bIsLoading = true;
				}

				// The first run creates the player and its listeners. Later runs reset it to the
				// idle state, which setDataSource requires.
				if(mediaPlayer == null)
				{
					CLog.d( "VideoPlayer:: Creating new MediaPlayer" );
					mediaPlayer = new MediaPlayer();

					// surface can still be null here; setTexture attaches it when it arrives.
					mediaPlayer.setSurface(surface);
					CLog.d( "VideoPlayer::  Setting onPreparedListener" );
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							CLog.i( "VideoPlayer::  MediaPlayer prepared" );
							bIsLoaded = true;
							int width = mediaPlayer.getVideoWidth();
							int height = mediaPlayer.getVideoHeight();

							mParentVideoContent.onVideoLoaded(width, height);
							mParentVideoContent.contentLoadFinalized(bIsLoaded);
							synchronized (VideoPlayer.this) {
								bIsLoading = false;
							}
							// A pending play request takes precedence over auto-resume, so the
							// resume seek is skipped in that case.
							if (playOnPrepared) {
								playOnPrepared = false;
								playVideo();
							} else if (bAutoResume) {
								setPositionMS(movieResumeTime);
								bAutoResume = false;
								playVideo();
							}
						}
					});

					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							CLog.d("VideoPlayer:: OnCompletion" );
							bIsMoviedone = true;
							mParentVideoContent.playbackFinished();
						}
					});


				}
				else
				{
					mediaPlayer.reset();
				}

				mediaPlayer.setDataSource(fileUri);
				// Blocks the loader thread until the source is ready; the prepared listener then
				// fires.
				mediaPlayer.prepare();

			}
			catch (Exception ex)
			{
				// Any failure while setting up or preparing is reported to the parent as an
				// unsuccessful load.
				CLog.e("VideoPlayer:: couldn't load " + fileUri + ex);
				bIsLoaded = false;

				mParentVideoContent.contentLoadFinalized(bIsLoaded);
			}
		}

	}




	/**
	 * Defers instead of failing. An unprepared player sets playOnPrepared, and a missing surface
	 * sets playOnSurfaceSet. When there is no player at all, the request is dropped.
	 */
	public void playVideo()
	{

		if (mediaPlayer == null) {
			CLog.e("mediaPlayer is null");
			return;
		} else if (!bIsLoaded) {
			playOnPrepared = true;
			return;
		}else if(surfaceTexture == null){
			playOnSurfaceSet = true;
			return;
		}
		else {
			CLog.d("MediaPlayer start() 1");
			mediaPlayer.start();
		}



	}

	public void stopVideo(){

		if (mediaPlayer == null) {
			return;
		}
		// A stopped player must be prepared again before it can start.
		mediaPlayer.stop();
	}
	/**
	 * Once mediaPlayer is null, the next loadMovie builds a fresh player with new listeners.
	 */
	void unloadVideo(){
		
		CLog.d("Unloading video!");
		
		if(mediaPlayer != null)
		{
			CLog.d("Releasing mediaPlayer");
			mediaPlayer.setSurface(null);
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			CLog.d("MediaPlayer released!");

		}

		clearTextures();
		
		bIsLoaded = false;
		bIsMoviedone = false;
	}
	void setVolume(float newVolume){
		volume = newVolume;

		// Constant-power panning between the left and right channels
		float angle = pan*(float)Math.PI/4;
		double cosAngle = Math.cos(angle);
		double sinAngle = Math.sin(angle);
		leftVolume = (float)(0.7071067811865475*(cosAngle - sinAngle)) * volume;
		rightVolume = (float)(0.7071067811865475*(cosAngle + sinAngle)) * volume;
		if(mediaPlayer != null)
			mediaPlayer.setVolume(leftVolume, rightVolume);
	}
	float getVolume(){
		return volume;
	}
	/**
	 * Changes state only when it differs from the request, and is ignored until the video is
	 * prepared.
	 */
	void pauseVideo(boolean pause){

		if (mediaPlayer == null)
			return;
		if (!bIsLoaded)
			return;
		if (pause && mediaPlayer.isPlaying())
			mediaPlayer.pause();
		else if (!pause && !mediaPlayer.isPlaying()){
			CLog.d("MediaPlayer start() 3");
			mediaPlayer.start();
		}
	}
	
	int getWidth() {
		if (mediaPlayer == null) {
			return 0;
		} else {
			return mediaPlayer.getVideoWidth();
		}
	}

	
	int getHeight() {
		if (mediaPlayer == null) {
			return 0;
		} else {
			return mediaPlayer.getVideoHeight();
		}
	}
	
	public boolean isLoaded(){
		return bIsLoaded;
	}
	
	public boolean hasValidFrame() {
		return bHasValidFrame;
	}
	
	public boolean isPlaying(){
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}
	boolean isMovieDone() {
		return bIsMoviedone;
	}
	
	
	/**
	 * Takes a fraction of the duration. For example, 0.25 of 120000 ms seeks to 30000 ms.
	 */
	void setPosition(float position){
		if(mediaPlayer != null) {
			float videoDuration = mediaPlayer.getDuration();
			mediaPlayer.seekTo((int)((position * videoDuration)));
		}
	}
	
	/**
	 * Set the current playback position.
     *
	 * @param milliseconds New playback position in milliseconds.
	 */
	void setPositionMS(int milliseconds) {

		if (mediaPlayer != null)
			mediaPlayer.seekTo(milliseconds);

	}
	

	float getPosition(){
		if(mediaPlayer != null ){

			// Returns a fraction of the duration. For example, 30000 ms out of 120000 ms gives
			// 0.25.
			return (float)mediaPlayer.getCurrentPosition()/(float)mediaPlayer.getDuration();
		}

		return 0;
	}

	/**
	 * Retrieve the current playback position.
     *
	 * @return Current playback position in milliseconds.
	 */
	int getPositionMS() {
		if(mediaPlayer != null)
				return mediaPlayer.getCurrentPosition();

		return 0;
	}

	
	float getDuration(){
		if( mediaPlayer != null){
            return mediaPlayer.getDuration();
		} 
		return 0;

	}

	int getDurationMS() {
		if( mediaPlayer != null){
			return mediaPlayer.getDuration();
		}
		return 0;

	}

	void cancelContentLoad() {
		if (mLoadingTask != null)
			mLoadingTask.cancel(true);
	}

	/**
	 * Releases the textures, so setTexture must be called again before frames show after resuming.
	 * A load that is still in flight is cancelled and flagged to be reloaded on resume.
	 */
	protected void appPause() {
		synchronized (this) {
			clearTextures();
			appPaused = true;
			bIsFrameNew = false;
			bHasValidFrame = false;

			if (bIsLoading) {
				cancelContentLoad();
				bIsLoading = false;
				bLoadOnAppResume = true;
			}
		}
	}

	protected void appResume() {
		synchronized (this) {
			appPaused = false;
			if (bLoadOnAppResume) {
				bLoadOnAppResume = false;
				// Re-issues the last URI, which holds the load cancelled by appPause.
				loadMovie(mLastLoadedMovieURL);
			}
		}
	}

	/**
	 * Marks the player paused first, so update stops touching the texture before the player and
	 * textures are released.
	 */
	protected void appStop() {
		synchronized (this) {
			appPaused = true;
		}
		stopVideo();
		unloadVideo();
	}



}
