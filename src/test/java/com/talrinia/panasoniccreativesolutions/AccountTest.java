/*
 * Runs the log-in screen against the test backend from BackendTest, which supplies EMAIL, backend,
 * prefs(), waitUntil and idleFor. A good password must lead to the camera with the session and the
 * user's items stored. A wrong password must leave nothing stored, and skip must open the camera
 * at once.
 */
package com.talrinia.panasoniccreativesolutions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.talrinia.panasoniccreativesolutions.fragments.AccountActivity;
import com.talrinia.sdk.BackendTest;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.SessionManagement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends BackendTest {

    /**
     * Fills in both fields and clicks log-in; the request runs asynchronously, so callers wait for
     * its effects.
     */
    private AccountActivity logIn(String password) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((EditText) account.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) account.findViewById(R.id.login_password)).setText(password);
        account.findViewById(R.id.login_button).performClick();
        return account;
    }

    @Test
    public void aGoodLoginStoresTheSessionAndTheUsersItemsAndOpensTheCamera() throws Exception {
        AccountActivity account = logIn("secret");
        waitUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
        Intent camera = shadowOf(account).getNextStartedActivity();
        assertEquals(EmotionsARCamera.class.getName(), camera.getComponent().getClassName());
        // The camera must receive the recognition URL the test backend reports, the same URL the
        // login derived its server from.
        assertEquals(backend.recognitionUrl(), camera.getStringExtra(EmotionsARCamera.RECOGNITION_URL));
        assertTrue(account.isFinishing());
        assertTrue(prefs().getBoolean("loggedIn", false));
        assertEquals(EMAIL, prefs().getString("accountEmail", ""));
        SessionManagement session = new SessionManagement(account);
        assertTrue(session.isLoggedIn());
        assertEquals(EMAIL, session.getUserDetails().get(SessionManagement.KEY_EMAIL));

        DbHandler db = new DbHandler(account);
        // The user's items can arrive after the camera intent, so they get their own wait.
        waitUntil(() -> db.findMulticontentbyPermaVid("vp1") != null);
        assertNotNull(db.findEmotion("p1"));
        assertEquals("SECRET1", db.findMulticontentbyPermaVid("vp1").getCode());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        AccountActivity account = logIn("guess");
        waitUntil(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        // Gives any late work 600 ms to run before checking that nothing was stored or started.
        idleFor(600);
        assertFalse(prefs().getBoolean("loggedIn", true));
        assertFalse(new SessionManagement(account).isLoggedIn());
        // The e-mail saved before the request must be removed after the refusal.
        assertNull(prefs().getString("accountEmail", null));
        assertFalse(account.isFinishing());
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void skipOpensTheCamera() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Skipping starts the camera at once, so no wait is needed here.
        account.findViewById(R.id.skip_login).performClick();
        assertTrue(prefs().getBoolean("skip_login", false));
        assertEquals(EmotionsARCamera.class.getName(),
                shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }
}
