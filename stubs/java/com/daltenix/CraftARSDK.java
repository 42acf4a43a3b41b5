package com.daltenix;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the DalteNix AR engine (no registry serves it): opens the camera and runs the finder, which sends the camera's frames to the search
 * controller off the main thread and hands each answer to the main thread, until stopFinder.
 */
public class CraftARSDK {
	static final long FINDER_INTERVAL_MS = 300;
	private static CraftARSDK instance;
	DalteNixActivity activity;
	private DalteNixCamera camera;
	private DalteNixCloudRecognition.SearchController searchController;
	private volatile Thread finder;

	public static synchronized CraftARSDK Instance() {
		if (instance == null) instance = new CraftARSDK();
		return instance;
	}

	public void init(DalteNixActivity activity) {
		stopFinder();
		DalteNixTracking.Instance().stopTracking();
		DalteNixTracking.Instance().removeAllItems();
		this.activity = activity;
	}

	public void startCapture(final DalteNixActivity activity) {
		final DalteNixCamera opened = new DalteNixCamera(System.getProperty(DalteNixCamera.FRAMES_SETTING, ""));
		camera = opened;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (opened.isOpen()) activity.onPreviewStarted(DalteNixCamera.WIDTH, DalteNixCamera.HEIGHT);
			else activity.onCameraOpenFailed();
		});
	}

	public void setSearchController(DalteNixCloudRecognition.SearchController searchController) {
		this.searchController = searchController;
	}

	public boolean isFinding() {
		return finder != null;
	}

	public synchronized void startFinder() {
		if (finder != null || camera == null || searchController == null) return;
		final DalteNixCamera frames = camera;
		final DalteNixCloudRecognition.SearchController controller = searchController;
		final Handler main = new Handler(Looper.getMainLooper());
		finder = new Thread(() -> {
			Thread me = Thread.currentThread();
			try {
				while (finder == me) {
					byte[] frame = frames.nextFrame();
					if (frame != null) {
						Runnable answer = controller.search(frame);
						CountDownLatch delivered = new CountDownLatch(1);
						main.post(() -> {
							if (finder == me) answer.run();
							delivered.countDown();
						});
						// Nobody runs the main thread any more: the host is gone
						if (!delivered.await(10, TimeUnit.SECONDS)) break;
					}
					Thread.sleep(FINDER_INTERVAL_MS);
				}
			} catch (InterruptedException e) {
				CLog.d("Finder interrupted");
			}
			synchronized (this) {
				if (finder == me) finder = null;
			}
		}, "daltenix-finder");
		finder.setDaemon(true);
		finder.start();
	}

	public synchronized void stopFinder() {
		finder = null;
	}
}
