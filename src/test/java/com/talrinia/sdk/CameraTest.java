/*
 * Checks what the camera activity does once the test backend recognises a picture. Full-screen and
 * browser-link items start an activity at once, hyperlink contents act by their prefix, and the
 * tests also cover the viewed, tutorial, refresh and sell buttons, the target-code toast and the
 * on-device collection. Each test points the camera at picture files, starts it, and then waits on
 * fields the camera exposes (appIsTracking, last_permalink, processing_recognition) or on toasts,
 * because recognition and backend calls finish away from the main thread.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.daltenix.DalteNixContent;
import com.talrinia.panasoniccreativesolutions.TutorialActivity;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.utils.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CameraTest extends BackendTest {

	/**
	 * The wait only peeks, so the intent stays queued until it is taken and returned here.
	 */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Content views are direct children of android.R.id.content and carry their content object as
	 * tag. The view is matched by its hyperlink, and null comes back when none matches, so a click
	 * on it then fails.
	 */
	static View content(EmotionsARCamera camera, String hyperlink) {
		ViewGroup root = camera.findViewById(android.R.id.content);
		for (int i = 0; i < root.getChildCount(); i++) {
			Object tag = root.getChildAt(i).getTag();
			if (tag instanceof DalteNixContent && ((DalteNixContent) tag).mHyperlinkUrl.equals(hyperlink)) {
				return root.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void fullscreenAndBrowserlinkItemsOpenAtOnce() throws Exception {
		pointCameraAt("full.jpg");
		Intent full = nextStarted(startCamera());
		assertEquals(FullScreenVideo.class.getName(), full.getComponent().getClassName());
		// vidUrl is the backend file URL of the item's video field, v1.mp4 for full.
		assertEquals(backend.base + "files/v1.mp4", full.getStringExtra("vidUrl"));

		pointCameraAt("link.jpg");
		Intent browser = nextStarted(startCamera());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/page", browser.getDataString());

		// A full-screen item without a video opens nothing
		pointCameraAt("nofilm.jpg");
		EmotionsARCamera camera = startCamera();
		// Waiting for both the permalink and the end of processing makes sure recognition of
		// nofilm has fully run before the test checks that nothing started.
		waitUntil(() -> "nofilm".equals(camera.last_permalink) && !camera.processing_recognition);
		assertNull(shadowOf(camera).getNextStartedActivity());
	}

	@Test
	public void hyperlinkContentsDoWhatTheirPrefixSays() throws Exception {
		pointCameraAt("links.jpg");
		EmotionsARCamera camera = startCamera();
		waitUntil(() -> camera.appIsTracking);

		content(camera, "POST=like").performClick();
		waitUntil(() -> camera.getString(R.string.button_pressed).equals(ShadowToast.getTextOfLatestToast()));
		// The backend records each posted action as item and value, so "[links like]" is exactly
		// one POST of "like" from links.
		assertEquals("[links like]", backend.actions.toString());

		content(camera, "EMAIL=ana@mail.example").performClick();
		// For EMAIL the started intent wraps the mail intent in EXTRA_INTENT, and the address is
		// the scheme-specific part of the wrapped intent's data.
		Intent email = nextStarted(camera).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ana@mail.example", email.getData().getSchemeSpecificPart());

		content(camera, "CALL=555123").performClick();
		Intent call = nextStarted(camera);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:555123", call.getDataString());

		content(camera, "WEBINFO=https://example.org/info").performClick();
		assertEquals("https://example.org/info", nextStarted(camera).getDataString());

		content(camera, "VIDEO=https://media.example/downloads/fullscreen_vids/SWAN+LAKE-Mvil.mp4").performClick();
		Intent video = nextStarted(camera);
		assertEquals(FullScreenVideo.class.getName(), video.getComponent().getClassName());
		// This VIDEO URL is not played from the network: the full-screen intent points at a raw
		// resource packaged with the app.
		assertEquals("android.resource://com.talrinia.panasoniccreativesolutions/" + R.raw.swan_lake, video.getStringExtra("vidUrl"));
	}

	@Test
	public void viewedTutorialAndRefreshButtons() throws Exception {
		pointCameraAt("p1.jpg");
		EmotionsARCamera camera = startCamera();
		DbHandler db = new DbHandler(camera);
		camera.findViewById(R.id.viewedButton).performClick();
		// Nothing has been stored as viewed yet, so the button only toasts that the table is empty
		// and starts nothing.
		assertEquals(camera.getString(R.string.table_empty_viewed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(camera).getNextStartedActivity());

		waitUntil(() -> camera.appIsTracking && db.findEmotion("p1") != null);
		// A viewed row with a server image path is added by hand, so the viewed button has an
		// entry and opens EmotionsViewed.
		EmotionLocal plain = new EmotionLocal("plain");
		plain.setImg_path_server(backend.base + "files/p1.jpg");
		plain.setViewed(1);
		db.addEmotion(plain);
		camera.findViewById(R.id.viewedButton).performClick();
		assertEquals(EmotionsViewed.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

		camera.findViewById(R.id.tutorialButton).performClick();
		assertEquals(TutorialActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

		camera.findViewById(R.id.refresh_button).performClick();
		assertEquals("Refreshing searcher", ShadowToast.getTextOfLatestToast());
		// Refresh clears tracking and the last permalink at once. Recognition then finds p1 again.
		assertTrue(!camera.appIsTracking && camera.last_permalink == null);
		waitUntil(() -> camera.appIsTracking);
		assertEquals("p1", camera.last_permalink);
	}

	@Test
	public void sellButtonSellsTheLastCode() throws Exception {
		// The sell button is shown, but nothing has been scanned, so selling is refused with a
		// toast.
		EmotionsARCamera camera = startCamera(true);
		camera.findViewById(R.id.sell_button).performClick();
		assertEquals("Please scan an image first", ShadowToast.getTextOfLatestToast());

		pointCameraAt("p1.jpg");
		EmotionsARCamera scanning = startCamera(true);
		// Once p1 is recognised, its last_code T100 is in preferences, and the sell dialog acts on
		// that code.
		waitUntil(() -> "T100".equals(prefs().getString("last_code", "")));
		scanning.findViewById(R.id.sell_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "SUCCESSFULLY SOLD".equals(ShadowToast.getTextOfLatestToast()));
		// Index 0 of pictures is p1, which the backend now marks as sold.
		assertTrue(backend.data().getJSONArray("pictures").getJSONObject(0).getBoolean("sold"));
	}

	@Test
	public void targetToastSetsAndClearsTheTargetCode() throws Exception {
		// The sell button is off and the target-code toast is on.
		EmotionsARCamera camera = startCamera(false, true);
		View target = camera.findViewById(R.id.layout_target);
		EditText code = camera.findViewById(R.id.set_code);
		assertEquals(View.VISIBLE, target.getVisibility());
		target.performClick();
		assertEquals(View.VISIBLE, code.getVisibility());

		code.setText("NOPE");
		camera.findViewById(R.id.button_target).performClick();
		waitUntil(() -> camera.getString(R.string.not_found).equals(ShadowToast.getTextOfLatestToast()));
		// An unknown code is refused and the stored target code stays empty.
		assertEquals("", prefs().getString("target_code", ""));

		code.setText("T100");
		camera.findViewById(R.id.button_target).performClick();
		waitUntil(() -> camera.getString(R.string.target_set).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("T100", prefs().getString("target_code", ""));
		assertEquals(View.GONE, code.getVisibility());

		target.performClick();
		camera.findViewById(R.id.button_close_toast).performClick();
		// The default "x" makes this prove that closing stored an empty string rather than leaving
		// the key unset.
		assertEquals("", prefs().getString("target_code", "x"));
		assertEquals("", code.getText().toString());
	}

	@Test
	public void theBundledCollectionIsAddedAndTracked() throws Exception {
		// Built by hand rather than through startCamera, because it adds ONDEVICE_COLLECTION and
		// APP_ID. The bundled collection is expected to take the app id as its name.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EmotionsARCamera.class)
				.putExtra(EmotionsARCamera.COLLECTION_ID, "YOUR_COLLECTION_TOKEN")
				.putExtra(EmotionsARCamera.SECURITY_TOKEN, "token")
				.putExtra(EmotionsARCamera.RECOGNITION_URL, backend.recognitionUrl())
				.putExtra(EmotionsARCamera.ONDEVICE_COLLECTION, true)
				.putExtra(EmotionsARCamera.APP_ID, "bundletest");
		EmotionsARCamera camera = org.robolectric.Robolectric.buildActivity(EmotionsARCamera.class, intent).setup().get();
		waitUntil(() -> camera.appIsTracking);
		assertEquals("bundletest", camera.ondeviceCollection.getName());
		ViewGroup root = camera.findViewById(android.R.id.content);
		// The last child of the content root is a video content, so the bundled collection's video
		// was placed.
		assertTrue(root.getChildAt(root.getChildCount() - 1).getTag() instanceof com.daltenix.DalteNixContentVideo);
	}
}
