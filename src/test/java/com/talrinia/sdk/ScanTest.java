/*
 * Robolectric tests that run EmotionsARCamera against the backend fixture inherited from
 * BackendTest. Each test picks the frames to recognise with pointCameraAt and starts the activity.
 * It then uses waitUntil to poll the DbHandler rows, the tracking flag or last_permalink until the
 * asynchronous scanning and downloads have finished. The tests check what a known picture stores,
 * downloads and plays, that scanning goes on after tracking is lost, and that an unknown picture
 * or collection stores nothing.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.daltenix.DalteNixContentVideo;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.AsynkTaskDownloadFile;
import com.talrinia.sdk.utils.DbHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class ScanTest extends BackendTest {

	/**
	 * Returns the direct child of the content frame whose tag is an instance of type, or null when
	 * there is none. The null result is what the tests use to show that a content view has been
	 * removed. Nested views are not searched.
	 */
	static View contentView(EmotionsARCamera camera, Class<?> type) {
		ViewGroup content = camera.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (type.isInstance(content.getChildAt(i).getTag())) return content.getChildAt(i);
		}
		return null;
	}

	@Test
	public void aKnownPictureIsStoredDownloadedTrackedAndPlays() throws Exception {
		pointCameraAt("p1.jpg");
		EmotionsARCamera camera = startCamera();
		DbHandler db = new DbHandler(camera);
		// Downloads run in the background, so the row is polled until both its image and its video
		// flag reach 1; reading the row once could catch it half filled.
		waitUntil(() -> {
			EmotionLocal e = db.findEmotion("p1");
			return e != null && e.getImageDownloaded() == 1 && e.getVideoDownloaded() == 1;
		});
		EmotionLocal emotion = db.findEmotion("p1");
		assertEquals(AsynkTaskDownloadFile.pathToDir + "p1.jpg", emotion.getImg_path_local());
		// The local video must hold exactly the bytes served for v1.mp4, which shows that the
		// whole body was written to the saved path.
		assertEquals("bytes of v1.mp4", new String(java.nio.file.Files.readAllBytes(new java.io.File(emotion.getVid_path_local()).toPath())));
		assertEquals(1, emotion.getIsMulticontent());
		Multicontent multicontent = db.getAllMulticontents().get(0);
		assertEquals("p1", multicontent.getPermalink());
		assertEquals(1, multicontent.getViewed());

		// The content view is only attached once tracking has started, so tracking is awaited
		// before the view is looked up.
		waitUntil(() -> camera.appIsTracking);
		View video = contentView(camera, DalteNixContentVideo.class);
		waitUntil(() -> ((DalteNixContentVideo) video.getTag()).isPlaying());
		// A click on the playing video must start FullScreenVideo with the server URL and also
		// take the content view off the screen, which the null lookup below confirms.
		video.performClick();
		Intent full = shadowOf(camera).getNextStartedActivity();
		assertEquals(FullScreenVideo.class.getName(), full.getComponent().getClassName());
		assertEquals(backend.base + "files/v1.mp4", full.getStringExtra("vidUrl"));
		assertNull(contentView(camera, DalteNixContentVideo.class));
	}

	@Test
	public void twoPicturesWithCodesScannedInTurnKeepTheirOwnContentRows() throws Exception {
		// Each picture gets its own camera start. Waiting on last_permalink makes sure p1 has been
		// tracked before p2 is pointed at.
		for (String picture : new String[]{"p1", "p2"}) {
			pointCameraAt(picture + ".jpg");
			EmotionsARCamera camera = startCamera();
			waitUntil(() -> camera.appIsTracking && picture.equals(camera.last_permalink));
		}
		DbHandler db = new DbHandler(RuntimeEnvironment.getApplication());
		// There is one row per permalink. Each row must keep its own image and the video whose
		// name swaps p for v, so p2 maps to files/v2.mp4.
		assertEquals(2, db.getAllMulticontents().size());
		for (Multicontent content : db.getAllMulticontents()) {
			String picture = content.getPermalink();
			assertEquals(backend.base + "files/" + picture + ".jpg", content.getImageServerUrl());
			assertEquals(backend.base + "files/" + picture.replace('p', 'v') + ".mp4", content.getVid_path_server());
		}
	}

	@Test
	public void scanningGoesOnPastTheSameEmotionAndALostItemIsClearedOnTheMainThread() throws Exception {
		// p1 comes twice before p2, so the test shows that recognising the same emotion again does
		// not stop the camera from reaching p2.
		pointCameraAt("p1.jpg", "p1.jpg", "p2.jpg");
		EmotionsARCamera camera = startCamera();
		waitUntil(() -> camera.appIsTracking && "p1".equals(camera.last_permalink));
		// Tracking on p1 is dropped by hand so that the next recognition, p2, can be awaited.
		camera.tracking_handler.trackingLost(null);
		waitUntil(() -> camera.appIsTracking && "p2".equals(camera.last_permalink));

		camera.tracking_handler.trackingLost(null);
		camera.stopFinder();
		// Advancing the main looper by three seconds runs any work posted there after stopFinder.
		// The null lookup then shows that the lost item was cleared by that posted work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(contentView(camera, DalteNixContentVideo.class));
	}

	@Test
	public void anUnknownPictureStoresNothing() throws Exception {
		write("other.jpg", "another picture");
		pointCameraAt("other.jpg");
		EmotionsARCamera camera = startCamera();
		// Waiting until the finder is running ensures that the unknown frame is really being
		// searched during the idle period.
		waitUntil(() -> camera.mCraftARSDK != null && camera.mCraftARSDK.isFinding());
		idleFor(1500);
		assertTrue(new DbHandler(camera).getAllEmotions().isEmpty());
	}

	@Test
	public void anUnknownCollectionIsRefusedAndRecognisesNothing() throws Exception {
		// The collection token is one the backend does not list. After 1.5 s of idling nothing may
		// be stored for p1, and last_p_data must still be unset.
		prefs().edit().putString("point_collection", "UNKNOWN").commit();
		pointCameraAt("p1.jpg");
		EmotionsARCamera camera = startCamera();
		idleFor(1500);
		assertNull(new DbHandler(camera).findEmotion("p1"));
		assertEquals("", prefs().getString("last_p_data", ""));
	}
}
