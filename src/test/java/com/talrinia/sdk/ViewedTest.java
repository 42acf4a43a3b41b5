/*
 * Robolectric tests of the EmotionsViewed list and of FullScreenVideo. The list test stores two
 * viewed emotions and two viewed coded contents, opens the activity and works on its ListView
 * rows. A tap on a preview opens FullScreenVideo with a video URL, share opens a chooser for the
 * picture, and remove hides a row and deletes its database row. The video test checks that
 * FullScreenVideo plays the vidUrl it is given and finishes when playback completes.
 */
package com.talrinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.DbHandler;

import org.junit.Test;

import java.io.File;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

public class ViewedTest extends BackendTest {

	private static Object viewedItem(ListView list, int position) {
		return list.getAdapter().getItem(position);
	}

	@Test
	public void viewedItemsPlayShareAndDelete() throws Exception {
		DbHandler db = new DbHandler(RuntimeEnvironment.getApplication());
		for (String name : new String[]{"e1", "e2"}) {
			EmotionLocal emotion = new EmotionLocal(name);
			emotion.setImg_path_server(backend.base + "files/p1.jpg");
			emotion.setVid_path_server(backend.base + "files/" + name + ".mp4");
			emotion.setViewed(1);
			db.addEmotion(emotion);
			Multicontent content = new Multicontent("p1", "CODE" + name);
			content.setVidPermalink("v" + name);
			content.setImageServerUrl(backend.base + "files/p1.jpg");
			content.setVid_path_server(backend.base + "files/v2.mp4");
			content.setViewed(1);
			db.addMulticontent(content);
		}
		EmotionsViewed viewed = Robolectric.buildActivity(EmotionsViewed.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) viewed.findViewById(android.R.id.content)).getChildAt(0);
		// populateItems lays the adapter's rows out as children so they can be clicked. There are
		// four rows with the two contents first, so row 0 shows CODEe1 and row 2 is emotion e1.
		shadowOf(list).populateItems();
		assertEquals(4, list.getChildCount());
		assertEquals("CODEe1", ((TextView) list.getChildAt(0).findViewById(R.id.text_code)).getText().toString());

		list.getChildAt(2).findViewById(R.id.listImgPreview).performClick();
		Intent play = shadowOf(viewed).getNextStartedActivity();
		assertEquals(FullScreenVideo.class.getName(), play.getComponent().getClassName());
		assertEquals(backend.base + "files/e1.mp4", play.getStringExtra("vidUrl"));
		// A playable local copy is preferred
		EmotionLocal local = db.findEmotion("e1");
		local.setVid_path_local(new File(folder, "v1.mp4").getPath());
		db.updateEmotion(local);
		((EmotionLocal) viewedItem(list, 2)).setVid_path_local(local.getVid_path_local());
		list.getChildAt(2).findViewById(R.id.listImgPreview).performClick();
		assertEquals(local.getVid_path_local(), shadowOf(viewed).getNextStartedActivity().getStringExtra("vidUrl"));

		// Row 0 is a content and row 2 an emotion, and both share the picture saved as
		// emotionsAPP/p1.jpg.
		for (int row : new int[]{0, 2}) {
			list.getChildAt(row).findViewById(R.id.listShare).performClick();
			Intent share = CameraTest.nextStarted(viewed).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/emotionsAPP/p1.jpg"));
		}

		View first = list.getChildAt(0);
		first.findViewById(R.id.listRemoveItem).performClick();
		// The view is hidden at once. A fresh getView for position 0 is also GONE, so the hiding
		// survives a rebuild of the row.
		assertEquals(View.GONE, first.getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).getVisibility());
		// Row 3 is emotion e2. After the two removals the content ve1 and the emotion e2 are gone,
		// and two viewed items remain.
		list.getChildAt(3).findViewById(R.id.listRemoveItem).performClick();
		assertNull(db.findMulticontentbyPermaVid("ve1"));
		assertNull(db.findEmotion("e2"));
		assertEquals(2, db.getAllViewed(viewed).size());
	}

	@Test
	public void fullScreenVideoPlaysItsUriAndClosesAtTheEnd() {
		String uri = "android.resource://com.talrinia.panasoniccreativesolutions/" + R.raw.swan_lake;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenVideo.class).putExtra("vidUrl", uri);
		Activity full = Robolectric.buildActivity(FullScreenVideo.class, intent).setup().get();
		VideoView video = (VideoView) ((android.view.ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		ShadowVideoView shadow = shadowOf(video);
		// The shadow records the URI and starts playback without decoding any media.
		assertEquals(uri, shadow.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// Calling the completion listener directly ends playback, and the activity must then
		// finish.
		shadow.getOnCompletionListener().onCompletion(null);
		assertTrue(full.isFinishing());
	}
}
