/*
 * Covers media results handed to the camera's onActivityResult: picked and captured pictures
 * uploaded as new items, a picked picture sent for recognition, and recorded or picked videos
 * added as new codes on the current item. Results are faked by writing files where the camera
 * expects them and then calling onActivityResult directly. Checks read the backend's data and
 * files, the local database and preferences.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.UtilMethods;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class MediaTest extends BackendTest {

	/**
	 * Uploaded pictures get names chosen by the server, so the picture is found by the exact text
	 * of its image file. null is returned when none matches.
	 */
	private JSONObject pictureHolding(String bytes) throws Exception {
		JSONArray pictures = backend.data().getJSONArray("pictures");
		for (int i = 0; i < pictures.length(); i++) {
			File image = new File(folder, pictures.getJSONObject(i).getString("image"));
			if (bytes.equals(new String(Files.readAllBytes(image.toPath())))) return pictures.getJSONObject(i);
		}
		return null;
	}

	@Test
	public void pickedAndCapturedPicturesAreUploaded() throws Exception {
		EmotionsARCamera camera = startCamera();
		// With the collection unlocked, a picked picture becomes a plain item, and the camera then
		// offers to record a video for it.
		prefs().edit().putBoolean("locked_collection", false).commit();
		File picked = write("picked.jpg", "a picked picture");
		camera.onActivityResult(EmotionsARCamera.IMAGE_PICK_REQUEST_CODE, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		waitUntil(() -> prefs().getBoolean("imageUploaded", false));
		assertTrue(pictureHolding("a picked picture") != null);
		assertEquals(camera.getString(R.string.record_new_video),
				((Button) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_action1)).getText().toString());

		// The collection is locked: the captured picture becomes secured content
		prefs().edit().putBoolean("locked_collection", true).putBoolean("imageUploaded", false).commit();
		// This stores the capture's target path in lastVideoUrl. The test writes the captured
		// bytes there before faking the result.
		UtilMethods.createIntentForResult(camera, EmotionsARCamera.IMAGE_CAPTURE_REQUEST_CODE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(camera).getNextStartedActivity().getAction());
		String captured = prefs().getString("lastVideoUrl", "");
		Files.write(new File(captured).toPath(), "a captured picture".getBytes());
		camera.onActivityResult(EmotionsARCamera.IMAGE_CAPTURE_REQUEST_CODE, Activity.RESULT_OK, null);
		waitUntil(() -> prefs().getBoolean("imageUploaded", false));
		JSONObject secured = pictureHolding("a captured picture");
		String permalink = secured.getString("eMotionId");
		DbHandler db = new DbHandler(camera);
		EmotionLocal emotion = db.findEmotion(permalink);
		assertEquals(captured, emotion.getImg_path_local());
		// In a locked collection the upload makes a secured item: it is marked multicontent, and
		// its backend code is stored locally and as current_video_code.
		assertEquals(1, emotion.getIsMulticontent());
		Multicontent content = db.findMulticontentbyPermaVid(emotion.getMulticontentCode());
		assertEquals(secured.getJSONArray("codes").getJSONObject(0).getString("code"), content.getCode());
		assertEquals(content.getCode(), prefs().getString("current_video_code", ""));
	}

	@Test
	public void aPickedPictureIsRecognised() throws Exception {
		EmotionsARCamera camera = startCamera();
		camera.onActivityResult(EmotionsARCamera.IMAGE_PICK_RECOGNIZE_REQUEST_CODE, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(write("unknown.jpg", "never seen"))));
		// A refusal is told twice: while the task runs and when it ends
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Not recognised", ShadowToast.getTextOfLatestToast());
		// A picture the backend knows, p1.jpg, adds no toast within 1500 ms, so the count stays at
		// 2.
		camera.onActivityResult(EmotionsARCamera.IMAGE_PICK_RECOGNIZE_REQUEST_CODE, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(folder, "p1.jpg"))));
		idleFor(1500);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void recordedAndPickedVideosBecomeNewCodedContent() throws Exception {
		pointCameraAt("p1.jpg");
		EmotionsARCamera camera = startCamera();
		// A recorded video is added as a code on the current emotion, so the test waits until that
		// emotion is p1.
		waitUntil(() -> "p1".equals(prefs().getString("current_emotion_id", "")));
		camera.recordNewVideo();
		// recordNewVideo sets pathToVideoFile, and the recorded bytes are written there.
		Files.write(new File(camera.pathToVideoFile).toPath(), "recorded".getBytes());
		camera.onActivityResult(EmotionsARCamera.VIDEO_CAPTURE_REQUEST_CODE, Activity.RESULT_OK, null);
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Your code is: "));
		// Index 0 is SECRET1, so the recorded video's new code is at index 1.
		JSONArray codes = backend.data().getJSONArray("pictures").getJSONObject(0).getJSONArray("codes");
		assertEquals("Your code is: " + codes.getJSONObject(1).getString("code"), ShadowToast.getTextOfLatestToast());
		assertEquals("recorded", new String(Files.readAllBytes(new File(folder, codes.getJSONObject(1).getString("video")).toPath())));

		camera.onActivityResult(EmotionsARCamera.VIDEO_PICK_REQUEST_CODE, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(write("picked.mp4", "picked"))));
		// The picked video becomes the third code, at index 2, after the recorded one.
		waitUntil(() -> codes.length() == 3);
		assertEquals("picked", new String(Files.readAllBytes(new File(folder, codes.getJSONObject(2).getString("video")).toPath())));
	}
}
