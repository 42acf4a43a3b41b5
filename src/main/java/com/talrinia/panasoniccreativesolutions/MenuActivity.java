/*
 * Menu screen with two buttons. Scan starts the camera through AccountActivity and, on the first
 * tap only, records first-run preferences. Tutorial opens TutorialActivity. onStart and onStop
 * bracket a Flurry session, while onResume and onPause report activation to the Facebook
 * app-events logger.
 */
package com.talrinia.panasoniccreativesolutions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talrinia.panasoniccreativesolutions.fragments.AccountActivity;
import com.talrinia.sdk.utils.UtilMethods;
import com.talrinia.sdk.EmotionsViewed;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;

public class MenuActivity extends AppCompatActivity {

    public static final String COLLECTION_UNLOCK = "YOUR_COLLECTION_TOKEN";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_menu );

        // Reads the preference file named by SessionManagement.PREF_NAME, through the static
        // helper at the end of this class.
        final SharedPreferences sp = getSharedPreferences( this);
        final MenuActivity activity = this;

        findViewById( R.id.buttonscan ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.startCamera(activity);
                Toast.makeText(activity, getResources().getString(R.string.camera_init), Toast.LENGTH_LONG).show();
                // The app_started guard makes the collection keys get written only once. Each put
                // is committed on its own, giving three synchronous writes.
                if (!sp.getBoolean("app_started", false)) {
                    sp.edit().putBoolean("app_started", true).commit();
                    sp.edit().putString("point_collection", COLLECTION_UNLOCK).commit();
                    sp.edit().putBoolean("locked_collection", false).commit();
                }

            }
        } );

        findViewById( R.id.buttontutorial ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              tutorial();
            }
        } );

    }

    private void account() {
        final SharedPreferences sp =  UtilMethods.getSharedPreferences(this);
        if (!sp.getBoolean("loggedIn",false)){
            Intent intent = new Intent( this, AccountActivity.class);
            startActivity(intent);
        }else
        {
            Intent intent = new Intent( this, EmotionsViewed.class);
            startActivity(intent);
        }
    }

    private void tutorial() {
            Intent intent = new Intent( this, TutorialActivity.class);
            startActivity(intent);
    }


    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Opens the shared preference file in private mode; every caller gets the same file by name.
     */
    public static SharedPreferences getSharedPreferences( Activity activity) {
        // MODE_PRIVATE: the file is readable only by this app.
        return  activity.getSharedPreferences( SessionManagement.PREF_NAME, MODE_PRIVATE );

    }
}
