/*
 * Drives the menu screen under Robolectric and checks what its buttons start. The scan test clicks
 * scan twice on one activity and one preferences store. The first click must start the camera with
 * the unlock collection, security token, recognition URL and tutorial extras, and must record that
 * the app has started with that collection unlocked. The test then writes its own collection and
 * lock flag, and the second click must pass that stored collection to the camera and leave both
 * values as written. The tutorial test checks only the started component.
 */
package com.talrinia.panasoniccreativesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.utils.SessionManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void scanStartsTheCameraAndOnlyTheFirstScanStoresTheCollection() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The store is taken through the activity's own static helper, so the asserts read the
        // same preferences the click writes.
        SharedPreferences sp = MenuActivity.getSharedPreferences(menu);
        menu.findViewById(R.id.buttonscan).performClick();

        // getNextStartedActivity consumes the intent it returns, so after the second click the
        // queue holds only that click's intent.
        Intent camera = shadowOf(menu).getNextStartedActivity();
        assertEquals(EmotionsARCamera.class.getName(), camera.getComponent().getClassName());
        assertEquals(MenuActivity.COLLECTION_UNLOCK, camera.getStringExtra(EmotionsARCamera.COLLECTION_ID));
        assertEquals(menu.getString(R.string.security_token), camera.getStringExtra(EmotionsARCamera.SECURITY_TOKEN));
        assertEquals(SessionManagement.url_recognize, camera.getStringExtra(EmotionsARCamera.RECOGNITION_URL));
        assertEquals(TutorialActivity.class.getName(), camera.getStringExtra(EmotionsARCamera.TUTORIAL_CLASS));
        assertTrue(camera.getBooleanExtra(EmotionsARCamera.SHOW_TUTORIAL_BUTTON, false));
        assertTrue(camera.getBooleanExtra(EmotionsARCamera.SHOW_MENU_BUTTON, false));
        assertEquals(menu.getString(R.string.camera_init), ShadowToast.getTextOfLatestToast());
        assertTrue(sp.getBoolean("app_started", false));
        assertEquals(MenuActivity.COLLECTION_UNLOCK, sp.getString("point_collection", ""));
        // The default of true makes this pass only if the click explicitly stored false.
        assertFalse(sp.getBoolean("locked_collection", true));

        // commit writes synchronously, so the next click already reads "mine" and the locked flag.
        sp.edit().putString("point_collection", "mine").putBoolean("locked_collection", true).commit();
        menu.findViewById(R.id.buttonscan).performClick();
        assertEquals("mine", shadowOf(menu).getNextStartedActivity().getStringExtra(EmotionsARCamera.COLLECTION_ID));
        // These two checks show the second click kept the stored collection and lock flag rather
        // than resetting them to the unlock collection.
        assertEquals("mine", sp.getString("point_collection", ""));
        assertTrue(sp.getBoolean("locked_collection", false));
    }

    @Test
    public void tutorialOpensTheTutorial() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.buttontutorial).performClick();
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
