/*
 * Checks secret codes against the test backend. A wrong code is refused, and SECRET1 unlocks p1's
 * coded video, which is then stored locally and shown by tracking. The owner of p1 can replace
 * that video by recording one or by picking one. Codes are typed into the camera's toast field,
 * and results are checked through toasts, the local DbHandler database, shared preferences and the
 * files the backend keeps in the test folder.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltenix.DalteNixContentVideo;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class CodeTest extends BackendTest {

	/**
	 * Fills the toast's code field and presses send. The outcome arrives later as a toast.
	 */
	private static void sendCode(EmotionsARCamera camera, String code) {
		((EditText) camera.findViewById(R.id.toastEditText)).setText(code);
		camera.findViewById(R.id.toastSendCode).performClick();
	}

	@Test
	public void aGoodCodeUnlocksItsContentAndAWrongOneIsRefused() throws Exception {
		pointCameraAt("p1.jpg");
		EmotionsARCamera camera = startCamera(false, true);
		DbHandler db = new DbHandler(camera);
		waitUntil(() -> camera.appIsTracking);
		sendCode(camera, "NOPE");
		waitUntil(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves p1's stored multicontent code empty.
		assertEquals("", db.findEmotion("p1").getMulticontentCode());

		sendCode(camera, "SECRET1");
		waitUntil(() -> "Your code is: SECRET1".equals(ShadowToast.getTextOfLatestToast()));
		// A good code stores its video permalink vp1 on the emotion. It also stores a Multicontent
		// row keyed by code and emotion, whose server path is the code's own video, v2.mp4, rather
		// than p1's v1.mp4.
		assertEquals("vp1", db.findEmotion("p1").getMulticontentCode());
		Multicontent unlocked = db.findMulticontent("SECRET1", "p1");
		assertEquals("vp1", unlocked.getVidPermalink());
		assertEquals(backend.base + "files/v2.mp4", unlocked.getVid_path_server());
		assertEquals("SECRET1", prefs().getString("target_code", ""));
		// Scanning again shows the unlocked video
		waitUntil(() -> {
			View video = ScanTest.contentView(camera, DalteNixContentVideo.class);
			return video != null && ((DalteNixContentVideo) video.getTag()).mVideoUri.endsWith("v2.mp4");
		});
	}

	@Test
	public void theOwnerChangesTheVideoByRecordingOrPicking() throws Exception {
		// The owner is set up both in preferences and through a login session, so the camera shows
		// the owner toast instead of the code toast.
		prefs().edit().putString("accountEmail", EMAIL).putBoolean("loggedIn", true).commit();
		Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
		DbHandler db = new DbHandler(host);
		new com.talrinia.sdk.utils.SessionManagement(host).createLoginSession(EMAIL, null, null, null, null, "email");
		// The local rows match an already unlocked SECRET1: p1 is marked multicontent with code
		// vp1, and a Multicontent row exists for it.
		EmotionLocal owned = new EmotionLocal("p1");
		owned.setIsMulticontent(1);
		owned.setMulticontentCode("vp1");
		db.addEmotion(owned);
		Multicontent content = new Multicontent("p1", "SECRET1");
		content.setVidPermalink("vp1");
		db.addMulticontent(content);
		pointCameraAt("p1.jpg");
		EmotionsARCamera camera = startCamera(false, true);
		waitUntil(() -> camera.findViewById(R.id.toastOwner).getVisibility() == View.VISIBLE);
		assertEquals(camera.getString(R.string.change_video),
				((TextView) camera.findViewById(R.id.toastChangeVideoText)).getText().toString());

		// Both ways of changing the video run in turn on the same camera: action1 records and
		// action2 picks from the gallery.
		for (int button : new int[]{R.id.custom_dialog_action1, R.id.custom_dialog_action2}) {
			camera.findViewById(R.id.toastChangeVideo).performClick();
			// Opening change-video stores the current video code and sets change_media, which a
			// finished upload clears.
			assertEquals("vp1", prefs().getString("current_video_code", ""));
			assertTrue(prefs().getBoolean("change_media", false));
			Dialog choose = ShadowDialog.getLatestDialog();
			choose.findViewById(button).performClick();
			Intent asked = shadowOf(camera).getNextStartedActivity();
			File video = new File(folder, "mine" + button + ".mp4");
			Files.write(video.toPath(), ("my video " + button).getBytes());
			if (button == R.id.custom_dialog_action1) {
				assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, asked.getAction());
				// Capture writes to the path stored in lastVideoUrl. The test copies its file
				// there first, so the faked result needs no data intent.
				Files.copy(video.toPath(), new File(prefs().getString("lastVideoUrl", "")).toPath());
				camera.onActivityResult(EmotionsARCamera.VIDEO_CAPTURE_REQUEST_CODE, Activity.RESULT_OK, null);
			} else {
				assertEquals(Intent.ACTION_PICK, asked.getAction());
				camera.onActivityResult(EmotionsARCamera.VIDEO_PICK_REQUEST_CODE, Activity.RESULT_OK,
						new Intent().setData(Uri.fromFile(video)));
			}
			waitUntil(() -> !prefs().getBoolean("change_media", true));
			assertEquals(camera.getString(R.string.video_uploaded), ShadowToast.getTextOfLatestToast());
			Multicontent changed = db.findMulticontentbyPermaVid("vp1");
			// Removing base + "files/" from the served URL leaves the file name in the test
			// folder, and that file must hold the uploaded bytes.
			String served = changed.getVid_path_server().substring((backend.base + "files/").length());
			assertEquals("my video " + button, new String(Files.readAllBytes(new File(folder, served).toPath())));
		}

		// Asking for another code switches back from the owner toast to the code toast, and
		// change_media stays false.
		camera.findViewById(R.id.toastAnotherCode).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.toastCode).getVisibility());
		assertEquals(View.GONE, camera.findViewById(R.id.toastOwner).getVisibility());
		assertFalse(prefs().getBoolean("change_media", true));
	}
}
