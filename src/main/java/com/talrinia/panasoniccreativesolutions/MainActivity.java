/*
 * Entry screen that gates on the camera permission. If the permission is already held, it opens
 * EmotionsViewed and finishes. Otherwise it asks, and onRequestPermissionsResult either does the
 * same or shows a toast and finishes. onStart and onStop bracket a Flurry analytics session.
 * launch_camera waits 2.5 seconds and then routes by saved preferences.
 */
package com.talrinia.panasoniccreativesolutions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrinia.panasoniccreativesolutions.fragments.AccountActivity;
import com.talrinia.sdk.utils.UtilMethods;
import com.talrinia.sdk.EmotionsViewed;
import com.flurry.android.FlurryAgent;

public class MainActivity extends FragmentActivity {


    private Fragment mContent;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera request.
     */
    public static final int NO_CAMERA = 1;
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, NO_CAMERA);
        } else {
            // When permission is already held, the viewer opens and this activity closes, as on
            // the grant path.
            startActivity(new Intent(this
                            , EmotionsViewed.class));
            finish();
        }

    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one, such as the main thread.
     */
    public void launch_camera() {

        if (activity == null) {
            activity = this;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                SharedPreferences sharedPreferences = UtilMethods.getSharedPreferences( activity);
                // Either flag is enough to go straight to the camera; otherwise the user is sent
                // to AccountActivity and this screen closes.
                if (sharedPreferences.getBoolean( "skip_login", false) || sharedPreferences.getBoolean( "loggedIn", false)) {

                    AccountActivity.startCamera(activity);

                } else {
                    Intent intent = new Intent(activity, AccountActivity.class);
                    startActivity(intent);
                    finish();
                }


            }
        }, 2500);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
       switch (requestCode) {
            case NO_CAMERA: {
                // An interrupted request delivers empty arrays, which this check treats as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(this
                            , EmotionsViewed.class));
                    finish();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.camera_needed), Toast.LENGTH_LONG).show();
                    this.finish();
                }
                return;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurryKey));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
