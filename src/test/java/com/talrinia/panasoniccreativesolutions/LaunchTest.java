/*
 * Checks the splash screen. With all five permissions granted it must open MenuActivity and finish
 * no sooner than two seconds; a refused camera permission must close it without starting any other
 * screen.
 */
package com.talrinia.panasoniccreativesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.talrinia.sdk.BackendTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class LaunchTest extends BackendTest {

    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    @Test
    public void grantedPermissionsOpenTheMenuAfterTwoSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        long start = System.currentTimeMillis();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // Polls every 20 ms until the splash finishes or 5 seconds pass, measuring real time from
        // before the activity was built.
        while (!splash.isFinishing() && System.currentTimeMillis() - start < 5000) {
            Thread.sleep(20);
        }
        // Timing starts before setup, so this checks only that the menu did not open sooner than 2
        // s.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The output only goes to the test log; no assertion depends on it.
        System.out.println("Screen reached: " + next.getComponent().getShortClassName());
    }

    @Test
    public void refusedCameraClosesTheSplash() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Results follow the requested order: -1 is PERMISSION_DENIED for the first entry, CAMERA,
        // and 0 is PERMISSION_GRANTED for the other four.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{-1, 0, 0, 0, 0});
        assertTrue(splash.isFinishing());
        shadowOf(splash).getNextStartedActivity(); // the permission dialog
        // No screen may follow the refusal.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
