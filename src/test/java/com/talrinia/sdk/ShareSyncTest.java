/*
 * Robolectric tests of sharing, file downloads and the user-data sync, run against files served
 * under backend.base. ShareHandler and DownloadFile start a share chooser, and the shared helper
 * unwraps the intent inside it so its type and stream can be checked. The AsynkTaskDownloadFile
 * tests check what lands on disk and in the DbHandler rows, including that a failed, cancelled or
 * path-escaping download leaves earlier files and the done flags unset. The sync test drives the
 * load_folder dialog of EmotionsARCamera and waits until the user's items are stored and
 * downloaded.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.AsynkTaskDownloadFile;
import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.ShareHandler;
import com.talrinia.sdk.utils.file_download.DownloadFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ShareSyncTest extends BackendTest {

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/**
	 * The started activity is a chooser, so the intent actually being shared, with its type and
	 * extras, is read from its EXTRA_INTENT.
	 */
	private static Intent shared(Activity activity) throws InterruptedException {
		return CameraTest.nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shareHandlerSharesFilesTextAndPictures() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShareHandler.share(1, "/videos/v.mp4", activity);
		Intent video = shared(activity);
		assertEquals("video/mp4", video.getType());
		assertEquals("file:///videos/v.mp4", video.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		ShareHandler.share(4, "look at this", activity);
		Intent text = shared(activity);
		assertEquals("text/plain", text.getType());
		assertEquals("look at this", text.getStringExtra(Intent.EXTRA_TEXT));
		ShareHandler.share_image(activity, "/pictures/p.jpg");
		assertEquals("image/*", shared(activity).getType());
		// A null image path gives the error_sharing toast instead of a chooser.
		ShareHandler.share_image(activity, null);
		assertEquals(activity.getString(R.string.error_sharing), ShadowToast.getTextOfLatestToast());

		write("photo", "bytes of photo");
		new DownloadFile(activity, backend.base + "files/photo").execute();
		String downloaded = shared(activity).getParcelableExtra(Intent.EXTRA_STREAM).toString().substring("file://".length());
		assertEquals("bytes of photo", read(downloaded));
		// A failed download keeps the earlier file of that name
		File earlier = new File(new File(downloaded).getParent(), "kept.png");
		Files.write(earlier.toPath(), "earlier file".getBytes());
		DownloadFile failing = new DownloadFile(activity, backend.base + "files/kept.png");
		failing.execute();
		// The test waits on the task's own status rather than on a share, so the check runs only
		// after the failing download has ended.
		waitUntil(() -> failing.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertEquals("earlier file", read(earlier.getPath()));
	}

	@Test
	public void downloadVidAndShareDownloadsTheVideoAgainThenSharesIt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DbHandler db = new DbHandler(activity);
		EmotionLocal emotion = new EmotionLocal("p1");
		emotion.setVid_path_server(backend.base + "files/v1.mp4");
		emotion.setVideoDownloaded(1);
		db.addEmotion(emotion);
		// The row already has videoDownloaded set to 1, yet the task must fetch the video again
		// into pathToDir, named by the permalink as p1.mp4, before sharing it.
		new ShareHandler.DownloadVidAndShare(db.findEmotion("p1"), db, activity).execute();
		Intent video = shared(activity);
		assertEquals("video/mp4", video.getType());
		assertEquals("file://" + AsynkTaskDownloadFile.pathToDir + "p1.mp4", video.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertEquals("bytes of v1.mp4", read(AsynkTaskDownloadFile.pathToDir + "p1.mp4"));
	}

	@Test
	public void userDataSyncStoresTheUsersItemsAndDownloadsTheirFiles() throws Exception {
		// The account e-mail is put in prefs before the camera starts. The folder dialog below
		// then triggers the sync for this user.
		prefs().edit().putString("accountEmail", EMAIL).commit();
		EmotionsARCamera camera = startCamera();
		camera.findViewById(R.id.load_folder).performClick();
		AlertDialog folderDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(folderDialog).getView()).setText("folder1");
		folderDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DbHandler db = new DbHandler(camera);
		// The sync finishes in several steps, so all conditions must hold at once: both emotion
		// downloads, the content's local image, and an empty downloading entry. The default x
		// makes an unset entry fail the wait.
		waitUntil(() -> {
			EmotionLocal e = db.findEmotion("p1");
			Multicontent m = db.findMulticontentbyPermaVid("vp1");
			return e != null && e.getImageDownloaded() == 1 && e.getVideoDownloaded() == 1
					&& m != null && !m.getImageLocalUrl().isEmpty() && prefs().getString("downloading", "x").isEmpty();
		});
		assertEquals("folder1", prefs().getString("curr_folder", ""));
		// user_emotions lists each stored permalink followed by --, here p1 and then vp1.
		assertEquals("p1--vp1--", prefs().getString("user_emotions", ""));
		assertEquals("vp1", db.findEmotion("p1").getMulticontentCode());
		// The video is v2.mp4, which comes from the linked content vp1 rather than from the
		// picture itself.
		assertEquals("bytes of v2.mp4", read(db.findEmotion("p1").getVid_path_local()));
		assertEquals("bytes of p1.jpg", read(db.findMulticontentbyPermaVid("vp1").getImageLocalUrl()));
	}

	@Test
	public void downloadTaskFillsTheRowRefusesEscapesAndClearsItsDownloadingEntry() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DbHandler db = new DbHandler(activity);
		// With ../ in the permalink the file would land outside pathToDir. The task must write
		// nothing there and leave videoDownloaded at 0, yet still reset downloadingVideo, which is
		// what the wait depends on.
		EmotionLocal escaping = new EmotionLocal("../escaped");
		escaping.setVid_path_server(backend.base + "files/v1.mp4");
		escaping.setDownloadingVideo(1);
		db.addEmotion(escaping);
		// Mode 2 downloads the emotion's video here, as the checks on the video flags show. The
		// multicontent constructor with mode 3 below fetches the content's image.
		new AsynkTaskDownloadFile(activity, db.findEmotion("../escaped"), 2).execute();
		waitUntil(() -> db.findEmotion("../escaped").getDownloadingVideo() == 0);
		assertEquals(0, db.findEmotion("../escaped").getVideoDownloaded());
		assertFalse(new File(AsynkTaskDownloadFile.pathToDir + "../escaped.mp4").exists());

		// A cancelled download is not taken as done; a failed one keeps the earlier copy
		File earlier = new File(AsynkTaskDownloadFile.pathToDir + "again.mp4");
		earlier.getParentFile().mkdirs();
		Files.write(earlier.toPath(), "earlier copy".getBytes());
		// cancelled is cancelled before execute, and again asks for missing.mp4. Both must end
		// with downloadingVideo and videoDownloaded at 0, and the earlier again.mp4 must survive
		// the failed fetch.
		for (String name : new String[]{"cancelled", "again"}) {
			EmotionLocal emotion = new EmotionLocal(name);
			emotion.setVid_path_server(backend.base + "files/" + (name.equals("again") ? "missing.mp4" : "v1.mp4"));
			emotion.setDownloadingVideo(1);
			db.addEmotion(emotion);
			AsynkTaskDownloadFile task = new AsynkTaskDownloadFile(activity, db.findEmotion(name), 2);
			if (name.equals("cancelled")) task.cancel();
			task.execute();
			waitUntil(() -> db.findEmotion(name).getDownloadingVideo() == 0);
			assertEquals(0, db.findEmotion(name).getVideoDownloaded());
		}
		assertEquals("earlier copy", read(earlier.getPath()));

		// downloading holds the pending content codes joined together, vpA then vpB. Each task
		// removes its own code, so the waits expect vpB after vpA's task and an empty string after
		// vpB's, even though vpB's image fails.
		prefs().edit().putString("downloading", "vpAvpB").commit();
		for (String[] multi : new String[][]{{"vpA", "p1.jpg", "vpB"}, {"vpB", "missing.jpg", ""}}) {
			Multicontent content = new Multicontent("p1", "C" + multi[0]);
			content.setVidPermalink(multi[0]);
			content.setImageServerUrl(backend.base + "files/" + multi[1]);
			db.addMulticontent(content);
			new AsynkTaskDownloadFile(activity, 3, db.findMulticontentbyPermaVid(multi[0])).execute();
			waitUntil(() -> prefs().getString("downloading", "").equals(multi[2]));
		}
		assertEquals("bytes of p1.jpg", read(db.findMulticontentbyPermaVid("vpA").getImageLocalUrl()));
		// A failed image download leaves the local URL empty instead of pointing at a missing
		// file.
		assertEquals("", db.findMulticontentbyPermaVid("vpB").getImageLocalUrl());
	}
}
