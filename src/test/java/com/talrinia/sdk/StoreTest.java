/*
 * Robolectric tests of DbHandler's SQLite rules and of both SessionManagement classes, with no
 * backend involved. The emotion and content helpers insert a row and return it as read back, so
 * every later update works on stored state. permalinks reduces a mixed result list to its keys so
 * that order can be compared. The tests cover repeated inserts, the lookup rules of
 * findMulticontent, the filters behind the viewed and clean lists, removal of the oldest row,
 * reopening at an older schema version, and login, tracking and logout.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.ImageEmotion;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.SessionManagement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private Activity activity;
	private DbHandler db;

	@Before
	public void open() {
		// The tests open DbHandler instances without closing them, so CloseGuard is switched off
		// to keep it from reporting unclosed resources.
		dalvik.system.CloseGuard.setEnabled(false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		db = new DbHandler(activity);
	}

	/**
	 * Returns the row as findEmotion reads it back, not the object passed in; the tests apply
	 * their later updates to that stored row.
	 */
	private EmotionLocal emotion(String permalink, String localImage, int multicontent, int multivideo) {
		EmotionLocal emotion = new EmotionLocal(permalink);
		emotion.setImg_path_local(localImage);
		emotion.setIsMulticontent(multicontent);
		emotion.setIsMultivideo(multivideo);
		db.addEmotion(emotion);
		return db.findEmotion(permalink);
	}

	private Multicontent content(String permalink, String code, String config, String vid) {
		Multicontent content = new Multicontent(permalink, code);
		content.setConfigurationCode(config);
		content.setVidPermalink(vid);
		db.addMulticontent(content);
		return db.findMulticontentbyPermaVid(vid);
	}

	/**
	 * EmotionLocal items are keyed by permalink and Multicontent items by their vid permalink. Any
	 * other ImageEmotion subtype would fail the cast.
	 */
	private static List<String> permalinks(List<? extends ImageEmotion> items) {
		List<String> names = new ArrayList<>();
		for (ImageEmotion item : items) {
			names.add(item instanceof EmotionLocal ? ((EmotionLocal) item).getPermalink() : ((Multicontent) item).getVidPermalink());
		}
		return names;
	}

	@Test
	public void addingSkipsARepeatedPermalink() {
		// The second a is ignored rather than merged, so the row keeps its empty image path. In
		// the same way, the content keyed v is stored only once even though its permalink differs.
		emotion("a", "", 0, 0);
		emotion("a", "/other.jpg", 1, 0);
		content("a", "c1", "", "v");
		content("b", "c2", "", "v");
		assertEquals(1, db.getAllEmotions().size());
		assertEquals("", db.findEmotion("a").getImg_path_local());
		assertEquals(1, db.getAllMulticontents().size());
	}

	@Test
	public void findMulticontentTakesTheFirstRowThatMatchesAnyOfItsThreeRules() {
		content("p", "c", "", "v1");
		content("q", "x", "c", "v2");
		content("r", "y", "", "v3");
		content("s", "c", "", "v4");
		// The asserts pin down the rules. A row matches when its code and permalink both match,
		// when its configuration code equals the value, or when its vid permalink does. The first
		// matching row wins, so c with s gives v2 before reaching v4. c with null skips v1 because
		// its permalink is p. An empty value matches no empty configuration code.
		assertEquals("v1", db.findMulticontent("c", "p").getVidPermalink());
		assertEquals("v2", db.findMulticontent("c", "s").getVidPermalink());
		assertEquals("v2", db.findMulticontent("c", null).getVidPermalink());
		assertEquals("v3", db.findMulticontent("v3", "p").getVidPermalink());
		assertNull(db.findMulticontent("none", "p"));
		assertNull(db.findMulticontent("", "z"));
	}

	@Test
	public void viewedListHoldsViewedCodedContentsAndPlainEmotions() {
		// Columns are vid permalink, code, viewed flag and server image. Only coded has a code, a
		// viewed flag of 1 and an image.
		String[][] contents = {{"coded", "c", "1", "img"}, {"uncoded", "", "1", "img"}, {"unseen", "c", "0", "img"}, {"noimage", "c", "1", ""}};
		for (String[] c : contents) {
			Multicontent content = content("p", c[1], "", c[0]);
			content.setViewed(Integer.parseInt(c[2]));
			content.setImageServerUrl(c[3]);
			db.updateMulticontent(content);
		}
		// Columns are permalink, multicontent flag, viewed flag and server image. Only plain is
		// non-multi, viewed and has an image.
		String[][] emotions = {{"plain", "0", "1", "img"}, {"multi", "1", "1", "img"}, {"unseen", "0", "0", "img"}, {"noimage", "0", "1", ""}};
		for (String[] e : emotions) {
			EmotionLocal emotion = emotion(e[0], "", Integer.parseInt(e[1]), 0);
			emotion.setViewed(Integer.parseInt(e[2]));
			emotion.setImg_path_server(e[3]);
			db.updateEmotion(emotion);
		}
		// Contents come before emotions in the result.
		assertEquals(List.of("coded", "plain"), permalinks(db.getAllViewed(activity)));
	}

	@Test
	public void cleanEmotionsHaveALocalImageAndNonMultiOnesLeaveMulticontentsOut() {
		// Both an empty local image and the text null count as no image. The non-multi list drops
		// multi (multicontent 1, multivideo 0) but keeps multivideo.
		emotion("plain", "/a.jpg", 0, 0);
		emotion("empty", "", 0, 0);
		emotion("null", "null", 0, 0);
		emotion("multi", "/b.jpg", 1, 0);
		emotion("multivideo", "/c.jpg", 1, 1);
		assertEquals(List.of("plain", "multi", "multivideo"), permalinks(db.getCleanEmotions()));
		assertEquals(List.of("plain", "multivideo"), permalinks(db.getAllNonMultiEmotions()));
	}

	@Test
	public void deleteOldEmotionRemovesTheLeastRecentlySeen() {
		// b holds the earliest last_seen_at of the three, so a single deleteOldEmotion call
		// removes only b.
		String[][] seen = {{"a", "2026-01-02 10:00:00"}, {"b", "2025-12-31 23:59:59"}, {"c", "2026-03-01 08:00:00"}};
		for (String[] s : seen) {
			EmotionLocal emotion = emotion(s[0], "", 0, 0);
			emotion.setLast_seen_at(s[1]);
			db.updateEmotion(emotion);
		}
		db.deleteOldEmotion(activity);
		assertEquals(List.of("a", "c"), permalinks(db.getAllEmotions()));
	}

	@Test
	public void anUpgradeKeepsTheRows() {
		emotion("kept", "/a.jpg", 1, 0);
		content("kept", "code", "", "vid");
		// Forcing the stored version to 17 and reopening makes the helper handle a version change
		// on open, and both rows must come back intact.
		db.getWritableDatabase().setVersion(17);
		db.close();
		db = new DbHandler(activity);
		assertEquals("/a.jpg", db.findEmotion("kept").getImg_path_local());
		assertEquals("code", db.findMulticontentbyPermaVid("vid").getCode());
	}

	@Test
	public void sdkSessionKeepsLoginDetailsAndTrackingAndLogoutClearsAll() {
		SessionManagement session = new SessionManagement(activity);
		assertFalse(session.isLoggedIn());
		// The last name is passed as null and getUserDetails later gives null for it.
		session.createLoginSession("ana@mail.example", "Ana", null, "2000-01-01", "female", "email");
		assertTrue(session.isLoggedIn());
		assertEquals("Ana", session.getUserDetails().get(SessionManagement.KEY_FIRSTNAME));
		assertNull(session.getUserDetails().get(SessionManagement.KEY_LASTNAME));
		session.setTrackingStarted();
		assertTrue(session.isTracking());
		// point_collection is set to show that logoutUser clears more than the login keys.
		BackendTest.prefs().edit().putString("point_collection", "mine").commit();
		session.logoutUser();
		assertFalse(session.isLoggedIn());
		assertFalse(session.isTracking());
		assertNull(session.getUserDetails().get(SessionManagement.KEY_EMAIL));
		assertSame(null, BackendTest.prefs().getString("point_collection", null));
	}

	@Test
	public void appSessionKeepsLoginDetailsAndTracking() {
		com.talrinia.panasoniccreativesolutions.SessionManagement session =
				new com.talrinia.panasoniccreativesolutions.SessionManagement(activity);
		session.createLoginSession("ana@mail.example", "Ana", "Diaz", "2000-01-01", "female", "email");
		assertTrue(session.isLoggedIn());
		// The app's session is read with the SDK class's KEY_LASTNAME, so both classes must store
		// the last name under the same key.
		assertEquals("Diaz", session.getUserDetails().get(SessionManagement.KEY_LASTNAME));
		session.setTrackingStarted();
		assertTrue(session.isTracking());
		session.setTrackingEnded();
		assertFalse(session.isTracking());
	}
}
