/*
 * Launch splash that opens MenuActivity two seconds after the needed permissions are settled. On
 * API 23 and above, it requests five runtime permissions unless all are held; below 23,
 * permissions are granted at install, so it goes straight to the timer. Pressing back before the
 * timer fires cancels it. Returning to this screen after it was stopped finishes it immediately.
 */
package com.talrinia.panasoniccreativesolutions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends FragmentActivity {

    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.splash_screen );
        if (Build.VERSION.SDK_INT < 23) openMenu();
        else {
            String[] permissions = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO

            };
            if (!hasPermissions(this, permissions))
                ActivityCompat.requestPermissions(this, permissions, REQUEST_ID_MULTIPLE_PERMISSIONS);
            else
                openMenu();

        }
    }

    /**
     * Stops at the first missing permission. An empty list counts as all granted.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        for(String permission: permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                // Results follow the request order, so only the CAMERA entry decides. The menu
                // opens even if the other four permissions are denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        ) {
                    openMenu();
                } else {
                    finish();
                }
                return;
        }
    }

    private void openMenu() {
        timer = new Timer();
        // TimerTask runs on the Timer's own thread. Cancelling the timer inside the task ends that
        // thread after this single run.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                startActivity(new Intent(SplashScreen.this, MenuActivity.class));
                finish();
                timer.cancel();
            }
        };
        timer.schedule(task, 2000); // 1s = 1000
    }

    // Backing out of the splash before the menu opens cancels the menu.
    @Override
    public void onBackPressed() {
        // timer is null when the permission dialog is still pending, so the check avoids a null
        // call.
        if (timer != null) timer.cancel();
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }
}
