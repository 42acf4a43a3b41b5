/*
 * Checks MainActivity's camera-permission gate and the delayed choice of next screen in
 * launch_camera. With the camera permission held or granted, it must open EmotionsViewed and
 * finish; when the permission is refused, it must toast camera_needed and finish without starting
 * anything. launch_camera must wait between 2.4 and 2.6 seconds, then open AccountActivity, or
 * open the camera instead when "loggedIn" or "skip_login" is set.
 */
package com.talrinia.panasoniccreativesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.talrinia.panasoniccreativesolutions.fragments.AccountActivity;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.EmotionsViewed;
import com.talrinia.sdk.utils.UtilMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Pops the class name of the next started activity; it throws a NullPointerException when
     * nothing was started.
     */
    private static String next(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void heldCameraPermissionOpensTheViewedList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(EmotionsViewed.class.getName(), next(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantedOrRefusedCameraPermission() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the permission dialog
        main.onRequestPermissionsResult(MainActivity.NO_CAMERA, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(EmotionsViewed.class.getName(), next(main));
        assertTrue(main.isFinishing());

        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(refused).getNextStartedActivity();
        // An empty results array must count as a refusal.
        refused.onRequestPermissionsResult(MainActivity.NO_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[0]);
        assertEquals(refused.getString(R.string.camera_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void launchCameraWaitsThenGoesToTheCameraOrTheAccountScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the EmotionsViewed start from onCreate, so only the start made by launch_camera
        // remains.
        next(main);
        main.launch_camera();
        // After 2.4 s of main-looper time nothing has started yet; 0.2 s more brings the total to
        // 2.6 s, by which point AccountActivity must have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(AccountActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());

        for (String key : new String[]{"loggedIn", "skip_login"}) {
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            next(again);
            // Clears every preference before setting one flag, so each pass tests that flag on its
            // own.
            UtilMethods.getSharedPreferences(again).edit().clear().putBoolean(key, true).commit();
            again.launch_camera();
            // 2.6 s is past the delay measured above.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
            assertEquals(EmotionsARCamera.class.getName(), next(again));
        }
    }
}
