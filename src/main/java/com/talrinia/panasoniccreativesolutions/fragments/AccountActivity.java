/*
 * Lets the user log in with e-mail and password, or skip; after a skip or a successful login it
 * opens the SDK camera and closes itself. A login click saves the e-mail and runs an
 * AsynkTasksManager against a backend cut from the recognition URL. On completion it reads the
 * "loggedIn" preference and either creates the session and opens the camera, or removes the saved
 * e-mail. startCamera and recognitionUrl read the preferences file from
 * UtilMethods.getSharedPreferences, so a URL saved under RECOGNITION_URL_SETTING changes the
 * server for both the camera and the login.
 */
package com.talrinia.panasoniccreativesolutions.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talrinia.panasoniccreativesolutions.MenuActivity;
import com.talrinia.panasoniccreativesolutions.R;
import com.talrinia.panasoniccreativesolutions.TutorialActivity;
import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.utils.AsynkTasksManager;
import com.talrinia.sdk.utils.SessionManagement;
import com.talrinia.sdk.utils.UtilMethods;

/**
 * Log-in screen, and the app's door to the SDK camera.
 */
public class AccountActivity extends Activity {

    /**
     * Preference naming the recognition server; the backend is the part of it before "apiMobile".
     */
    public static final String RECOGNITION_URL_SETTING = "recognition_url";

    /**
     * Builds the camera intent from preferences and resources; the collection falls back to
     * MenuActivity.COLLECTION_UNLOCK when "point_collection" was never saved.
     */
    public static void startCamera(Activity activity) {
        SharedPreferences sp = UtilMethods.getSharedPreferences(activity);
        Intent intent = new Intent(activity, EmotionsARCamera.class);
        intent.putExtra(EmotionsARCamera.COLLECTION_ID, sp.getString("point_collection", MenuActivity.COLLECTION_UNLOCK));
        intent.putExtra(EmotionsARCamera.SECURITY_TOKEN, activity.getString(R.string.security_token));
        intent.putExtra(EmotionsARCamera.RECOGNITION_URL, recognitionUrl(activity));
        intent.putExtra(EmotionsARCamera.TUTORIAL_CLASS, TutorialActivity.class.getName());
        intent.putExtra(EmotionsARCamera.SHOW_TUTORIAL_BUTTON, true);
        intent.putExtra(EmotionsARCamera.SHOW_MENU_BUTTON, true);
        activity.startActivity(intent);
    }

    /**
     * Falls back to SessionManagement.url_recognize when no recognition URL has been saved.
     */
    static String recognitionUrl(Activity activity) {
        return UtilMethods.getSharedPreferences(activity).getString(RECOGNITION_URL_SETTING, SessionManagement.url_recognize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final AccountActivity activity = this;
        final SharedPreferences sp = UtilMethods.getSharedPreferences(this);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = ((EditText) findViewById(R.id.login_email)).getText().toString();
                String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
                // The e-mail is saved before the request is sent; a failed login removes it again
                // in onPostExecute.
                sp.edit().putString("accountEmail", email).commit();
                AsynkTasksManager login = new AsynkTasksManager(activity, 1) {
                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        // The Integer result is not consulted; success is read from the "loggedIn"
                        // preference in the same preferences file that is handed to the task.
                        if (sp.getBoolean("loggedIn", false)) {
                            new SessionManagement(activity).createLoginSession(email, null, null, null, null, "email");
                            startCamera(activity);
                            // Finishing takes the log-in screen off the back stack once the camera
                            // has been started.
                            finish();
                        } else {
                            sp.edit().remove("accountEmail").commit();
                        }
                    }
                };
                login.setParams(email, password, null, sp);
                login.setSecurityToken(getString(R.string.security_token));
                String url = recognitionUrl(activity);
                // Precondition: the recognition URL must contain "apiMobile". The server URL is
                // everything before it, so "X/apiMobile/Y" gives "X/"; without it, indexOf returns
                // -1 and substring throws.
                login.setServerURL(url.substring(0, url.indexOf("apiMobile")));
                login.execute();
            }
        });

        findViewById(R.id.skip_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping records skip_login, which MainActivityTest expects to send later
                // launches straight to the camera.
                sp.edit().putBoolean("skip_login", true).commit();
                startCamera(activity);
                finish();
            }
        });
    }
}
