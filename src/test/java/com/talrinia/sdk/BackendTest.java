/*
 * Base class for tests that need a running recognition backend. Before each test it fills a fresh
 * temporary folder with a JSON data file and the picture and video files that data names, starts
 * EmotionsBackend on that folder and stores its recognition URL in the app's preferences.
 * Subclasses choose what the camera sees with pointCameraAt, start the camera through startCamera,
 * and wait for background work with waitUntil or idleFor, both of which keep running the
 * Robolectric main looper. After each test the finder and backend are stopped and the frames
 * property is cleared, because a system property would otherwise reach the next test.
 */
package com.talrinia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daltenix.DalteNixCamera;
import com.talrinia.panasoniccreativesolutions.fragments.AccountActivity;

import backend.EmotionsBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend stand-in on a folder of its own, points the app's recognition setting at
 * it, and starts the camera as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
	/**
	 * The account that owns p1 and p1's first code in DATA, so a test logged in with it acts as
	 * the owner.
	 */
	public static final String EMAIL = "ana@mail.example";
	/**
	 * p1 and p2 each carry one secret code with a video other than their own. full and nofilm are
	 * full-screen items, and only full has a video. link opens a page that has no scheme. links
	 * holds one hyperlink content per prefix. Only p1 has a last code, T100.
	 */
	static final String DATA = """
			{"collections": ["YOUR_COLLECTION_TOKEN"],
			 "users": {"ana@mail.example": "secret"},
			 "pictures": [
			  {"eMotionId": "p1", "image": "p1.jpg", "video": "v1.mp4", "owner": "ana@mail.example", "last_code": "T100",
			   "item": {"name": "p1", "content": {"contents": [{"type": "video", "id": "c1"}]}},
			   "codes": [{"code": "SECRET1", "vid_permalink": "vp1", "video": "v2.mp4", "owner": "ana@mail.example"}]},
			  {"eMotionId": "p2", "image": "p2.jpg", "video": "v2.mp4", "item": {"name": "p2", "content": {"contents": [{"type": "video", "id": "c2"}]}},
			   "codes": [{"code": "SECRET2", "vid_permalink": "vp2", "video": "v1.mp4"}]},
			  {"eMotionId": "full", "image": "full.jpg", "video": "v1.mp4", "extrainfo": "fullscreen"},
			  {"eMotionId": "nofilm", "image": "nofilm.jpg", "extrainfo": "fullscreen"},
			  {"eMotionId": "link", "image": "link.jpg", "extrainfo": "browserlink", "browser_link_url": "example.org/page"},
			  {"eMotionId": "links", "image": "links.jpg", "video": "v1.mp4",
			   "item": {"name": "links", "content": {"contents": [
			    {"type": "hyperlink", "url": "POST=like"}, {"type": "hyperlink", "url": "EMAIL=ana@mail.example"},
			    {"type": "hyperlink", "url": "CALL=555123"}, {"type": "hyperlink", "url": "WEBINFO=https://example.org/info"},
			    {"type": "hyperlink", "url": "VIDEO=https://media.example/downloads/fullscreen_vids/SWAN+LAKE-Mvil.mp4"}]}}}]}
			""";

	/**
	 * TemporaryFolder gives every test a new folder and deletes it afterwards, so backend files
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected EmotionsBackend backend;
	protected File folder;

	@Before
	public void startBackend() throws Exception {
		folder = temp.newFolder("backend");
		write("data.json", DATA);
		// Each image and video named in DATA gets its own text, which lets tests tell served files
		// apart by content.
		for (String name : new String[]{"p1.jpg", "p2.jpg", "full.jpg", "nofilm.jpg", "link.jpg", "links.jpg", "v1.mp4", "v2.mp4"}) {
			write(name, "bytes of " + name);
		}
		dalvik.system.CloseGuard.setEnabled(false);
		backend = new EmotionsBackend(folder);
		// commit stores the URL synchronously, so it is in place before any test starts the
		// camera.
		prefs().edit().putString(AccountActivity.RECOGNITION_URL_SETTING, backend.recognitionUrl()).commit();
		// Gives every data source a 60000 ms duration and no preparation delay, so the shadow
		// MediaPlayer accepts whatever video URL the camera sets.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void stopBackend() {
		// Searching stops first, and only then the server it searches against.
		com.daltenix.CraftARSDK.Instance().stopFinder();
		backend.stop();
		System.clearProperty(DalteNixCamera.FRAMES_SETTING);
	}

	protected File write(String name, String text) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Mode 0 is private mode. The method is static so that static helpers and lambdas can reach
	 * the same store the app uses.
	 */
	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("EmotionAndroid", 0);
	}

	/** The camera will see these pictures (files in the backend's folder). */
	protected void pointCameraAt(String... pictures) {
		// Each path is followed by the platform path separator, trailing one included. On Unix,
		// pointCameraAt("a.jpg", "b.jpg") gives "<folder>/a.jpg:<folder>/b.jpg:".
		StringBuilder frames = new StringBuilder();
		for (String picture : pictures) {
			frames.append(new File(folder, picture).getPath()).append(File.pathSeparator);
		}
		System.setProperty(DalteNixCamera.FRAMES_SETTING, frames.toString());
	}

	/** The camera started with the extras the app gives it. */
	protected EmotionsARCamera startCamera(boolean... sellAndTarget) {
		// A plain Activity serves as the host. Robolectric records the intent the app starts
		// instead of launching it, and the camera is then built from that recorded intent.
		Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
		AccountActivity.startCamera(menu);
		Intent intent = org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity();
		// The optional flags map by position: the first is the sell button, the second is the
		// target toast. startCamera(false, true) therefore sets sell to false and target to true,
		// and startCamera() adds neither extra.
		if (sellAndTarget.length > 0) intent.putExtra(EmotionsARCamera.SHOW_SELL_BUTTON, sellAndTarget[0]);
		if (sellAndTarget.length > 1) intent.putExtra(EmotionsARCamera.SHOW_TARGET_TOAST, sellAndTarget[1]);
		return Robolectric.buildActivity(EmotionsARCamera.class, intent).setup().get();
	}

	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The wait gives up with an AssertionError after 20 seconds of wall time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			// Idling the main looper lets posted callbacks and task results run. The 20 ms sleep
			// gives background threads and the backend time to progress.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Runs the main thread for a while, for what must not happen. */
	public static void idleFor(long millis) throws InterruptedException {
		// Unlike waitUntil, this never ends early and never fails, so asserts after it show that
		// something did not happen within the given time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}
}
