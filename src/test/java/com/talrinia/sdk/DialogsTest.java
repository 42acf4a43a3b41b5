/*
 * Exercises CustomDialogs on a camera whose current emotion is p1, with p1 and its SECRET1
 * multicontent stored locally. The choose-action dialog takes an action number from 1 to 7 and
 * labels two buttons, plus a third for some actions. The tests check those labels, which activity
 * each button starts for a result and with which request code, and which nested dialog opens. They
 * also check the ask-code dialog, which validates a new code and changes it both locally and on
 * the backend.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.CustomDialogs;
import com.talrinia.sdk.utils.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends BackendTest {

	/**
	 * No picture is pointed at. The rows are inserted directly and the current emotion is set from
	 * the row read back, which includes the local image path "/pictures/p1.jpg".
	 */
	private EmotionsARCamera cameraOnPicture() {
		EmotionsARCamera camera = startCamera();
		DbHandler db = new DbHandler(camera);
		EmotionLocal emotion = new EmotionLocal("p1");
		emotion.setImg_path_local("/pictures/p1.jpg");
		db.addEmotion(emotion);
		Multicontent content = new Multicontent("p1", "SECRET1");
		content.setVidPermalink("vp1");
		db.addMulticontent(content);
		camera.setCurrentEmotion(db.findEmotion("p1"));
		return camera;
	}

	/**
	 * Each call builds and shows a new dialog on the test preferences, and getLatestDialog returns
	 * that one.
	 */
	private static Dialog open(EmotionsARCamera camera, int action) {
		CustomDialogs.createDialogChooseAction(camera, prefs(), action);
		return ShadowDialog.getLatestDialog();
	}

	private static String label(Dialog dialog, int button) {
		return ((Button) dialog.findViewById(button)).getText().toString();
	}

	/**
	 * IntentForResult carries the request code as well as the intent.
	 */
	private static ShadowActivity.IntentForResult click(EmotionsARCamera camera, int action, int button) {
		open(camera, action).findViewById(button).performClick();
		return shadowOf(camera).getNextStartedActivityForResult();
	}

	@Test
	public void askCodeDialogChangesTheCodeAndRefusesShortOrOtherCodes() throws Exception {
		EmotionsARCamera camera = cameraOnPicture();
		// The dialog finds the code to change through this key, which here holds p1's permalink
		// vp1.
		prefs().edit().putString("edit_code_vid_perma", "vp1").commit();
		TextView shown = new TextView(camera);
		CustomDialogs.createAskCodeDialog(camera, 1, shown);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText code = dialog.findViewById(R.id.editTextCode);
		assertEquals(camera.getString(R.string.add_code), code.getHint().toString());
		// "a" is shorter than two characters and "ab!" contains a non-alphanumeric character. Both
		// get the same toast and leave the dialog open.
		for (String refused : new String[]{"a", "ab!"}) {
			code.setText(refused);
			dialog.findViewById(R.id.dialogButtonOK).performClick();
			assertEquals("Only letters and numbers allowed and at least it must be 2 chars.", ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		code.setText("NEW42");
		dialog.findViewById(R.id.dialogButtonOK).performClick();
		assertFalse(dialog.isShowing());
		waitUntil(() -> camera.getString(R.string.code_changed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("NEW42", shown.getText().toString());
		assertEquals("NEW42", new DbHandler(camera).findMulticontentbyPermaVid("vp1").getCode());
		// The backend changed too: the first code of p1, index 0, is now NEW42.
		assertEquals("NEW42", backend.data().getJSONArray("pictures").getJSONObject(0).getJSONArray("codes").getJSONObject(0).getString("code"));
	}

	@Test
	public void chooseActionDialogsShowTheirLabels() {
		EmotionsARCamera camera = cameraOnPicture();
		int[][] labels = {
				{1, R.string.signup, R.string.login}, {2, R.string.add_content, R.string.add_code},
				{3, R.string.record_new_video, R.string.choose_video_gallery},
				{4, R.string.choose_photo_gallery, R.string.take_a_picture},
				{5, R.string.record_new_video, R.string.choose_video_gallery},
				{6, R.string.record_new_video, R.string.choose_video_gallery},
				{7, R.string.change_video, R.string.change_code}};
		for (int[] expected : labels) {
			Dialog dialog = open(camera, expected[0]);
			assertEquals(camera.getString(expected[1]), label(dialog, R.id.custom_dialog_action1));
			assertEquals(camera.getString(expected[2]), label(dialog, R.id.custom_dialog_action2));
			// && binds tighter than ||, so this reads action 1, or action 4 with a locked
			// collection. With locked_collection unset, only action 1 shows a third button.
			boolean third = expected[0] == 1 || expected[0] == 4 && prefs().getBoolean("locked_collection", false);
			assertEquals(third ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.custom_dialog_action3).getVisibility());
			dialog.dismiss();
		}
		// The third button's text is checked even where the button is hidden, as for action 4
		// here.
		assertEquals(camera.getString(R.string.forgot_your_password), label(open(camera, 1), R.id.custom_dialog_action3));
		assertEquals(camera.getString(R.string.choose_a_frame_from_video), label(open(camera, 4), R.id.custom_dialog_action3));
	}

	@Test
	public void chooseActionButtonsStartWhatTheyName() {
		EmotionsARCamera camera = cameraOnPicture();
		SharedPreferences sp = prefs();
		ShadowActivity.IntentForResult record = click(camera, 3, R.id.custom_dialog_action1);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
		assertEquals(EmotionsARCamera.VIDEO_CAPTURE_REQUEST_CODE, record.requestCode);
		// Choosing to record stores the current emotion's local image path in pic_file_url.
		assertEquals("/pictures/p1.jpg", sp.getString("pic_file_url", ""));
		assertEquals(EmotionsARCamera.VIDEO_PICK_REQUEST_CODE, click(camera, 3, R.id.custom_dialog_action2).requestCode);
		ShadowActivity.IntentForResult gallery = click(camera, 4, R.id.custom_dialog_action1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(EmotionsARCamera.IMAGE_PICK_REQUEST_CODE, gallery.requestCode);
		ShadowActivity.IntentForResult picture = click(camera, 4, R.id.custom_dialog_action2);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, picture.intent.getAction());
		assertEquals(EmotionsARCamera.IMAGE_CAPTURE_REQUEST_CODE, picture.requestCode);

		// Action 4's third button opens a frame dialog with an empty tip. Its first button sets
		// picFromVid and starts video capture.
		open(camera, 4).findViewById(R.id.custom_dialog_action3).performClick();
		Dialog frame = ShadowDialog.getLatestDialog();
		assertEquals("", ((TextView) frame.findViewById(R.id.tip_dialog)).getText().toString());
		frame.findViewById(R.id.custom_dialog_action1).performClick();
		assertTrue(sp.getBoolean("picFromVid", false));
		assertEquals(EmotionsARCamera.VIDEO_CAPTURE_REQUEST_CODE, shadowOf(camera).getNextStartedActivityForResult().requestCode);

		// Action 7's first button sets change_media and opens the record-or-choose dialog. Its
		// second button opens the ask-code dialog.
		open(camera, 7).findViewById(R.id.custom_dialog_action1).performClick();
		assertTrue(sp.getBoolean("change_media", false));
		assertEquals(camera.getString(R.string.record_new_video), label(ShadowDialog.getLatestDialog(), R.id.custom_dialog_action1));
		open(camera, 7).findViewById(R.id.custom_dialog_action2).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.editTextCode));

		// Once logged in, action 2's first button opens the video source dialog, and its second
		// opens the ask-code dialog and marks the input dialog as showing.
		sp.edit().putBoolean("loggedIn", true).commit();
		open(camera, 2).findViewById(R.id.custom_dialog_action1).performClick();
		assertEquals(camera.getString(R.string.choose_video_gallery), label(ShadowDialog.getLatestDialog(), R.id.custom_dialog_action2));
		open(camera, 2).findViewById(R.id.custom_dialog_action2).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.editTextCode));
		assertTrue(camera.showing_show_input_dialog);
	}
}
