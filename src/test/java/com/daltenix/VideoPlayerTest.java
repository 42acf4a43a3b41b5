/*
 * Checks that two loadMovie calls on one VideoPlayer hand the shadow media player each path, in
 * the order of the calls.
 */
package com.daltenix;

import static org.junit.Assert.assertEquals;

import com.talrinia.sdk.BackendTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	@Test
	public void eachMovieLoadsItsOwnFile() throws Exception {
		List<DataSource> loaded = new CopyOnWriteArrayList<>();
		// Records every data source the shadow media player is given and reports each one as 60
		// seconds long, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			loaded.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		VideoPlayer player = new VideoPlayer(new DalteNixContentVideo(new JSONObject()));
		player.loadMovie("/videos/first.mp4");
		player.loadMovie("/videos/second.mp4");
		// Loading may finish off the test thread, which is why the test waits and uses a
		// thread-safe list.
		BackendTest.waitUntil(() -> loaded.size() == 2);
		assertEquals(Arrays.asList(DataSource.toDataSource("/videos/first.mp4"), DataSource.toDataSource("/videos/second.mp4")), loaded);
	}
}
