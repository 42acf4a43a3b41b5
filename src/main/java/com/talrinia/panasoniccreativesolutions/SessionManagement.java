/*
 * Holds the preference file name, the key names and the server endpoint URLs used across the app,
 * and wraps that preference file for the login state. The constructor opens the file and creates
 * one Editor. createLoginSession writes the login flag and profile fields, and getUserDetails
 * reads them back. The remaining setters record the login platform and tracking flags, each
 * committing synchronously. Any number of instances can exist, and all of them use the same file.
 */
package com.talrinia.panasoniccreativesolutions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SessionManagement {

    /**
     * MenuActivity.getSharedPreferences opens the same name, so both read and write one file.
     */
    public static final String PREF_NAME = "EmotionAndroid";
    // All Shared Preferences keys
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String LOGIN_FACEBOOK = "LoggedInFacebook";
    private static final String LOGIN_GOOGLE="LoggedInGoogle";
    // Tracking key
    private static final String KEY_TRACK = "Tracking";
    // Email address (make variable public to access from outside)
    public static final String KEY_EMAIL = "email";
    private static final String KEY_LIST = "UrlAndDateList";
    public static final String KEY_FIRSTNAME = "firstname";
    public static final String KEY_LASTNAME = "lastname";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_FACEBOOK = "Facebook";
    public static final String KEY_GOOGLEPLUS = "GooglePlus";

    public static final String FIRSTNAME = "firstName";
    public static final String LASTNAME = "lastName";
    public static final String SOCIAL_NETWORK = "socialNetwork";
    public static final String CODE = "code";
    public static final String LANG = "lang";
    public static final String USER_ID = "userId";
    /**
     * GENDER, EMAIL and BIRTHDAY hold the same strings as KEY_GENDER, KEY_EMAIL and KEY_BIRTHDAY.
     * Used as preference keys, they address the same entries.
     */
    public static final String GENDER = "gender";
    public static final String EMAIL = "email";
    public static final String SECURITY_TOKEN = "securityToken";
    public static final String BIRTHDAY = "birthday";
    public static final String DEVICE = "";
    public static final String GOOGLE = "google";
    public static final String FACEBOOK = "facebook";
    public static final String SOCIAL_NETWORK_ID = "socialNetworkIdentifier";
    public static final String TAG = "com.cb.property";
    public static final String url_base ="https://emotions.example/";
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    /**
     * Both endpoints are built on url_base, so changing the base moves them together.
     */
    public static final String url_login = url_base+"apiMobile/v0/login";

    public static final String url_recognize = url_base+"apiMobile/v0/recognizeImage";

    // Shared pref mode
    int PRIVATE_MODE = 0;

    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Constructor
    public SessionManagement(Context context) {
        this._context = context;
        // PRIVATE_MODE is 0, the same value as Context.MODE_PRIVATE.
        pref = _context.getSharedPreferences( PREF_NAME, PRIVATE_MODE);
        // One Editor is shared by every setter. Its pending edits are written together at the next
        // commit.
        editor = pref.edit();
    }

    /**
     * Create login session
     * */
    public void createLoginSession( String email , String firstname , String lastname , String birthday , String gender , String platform) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);


        // Storing user details in pref
        editor.putString(KEY_EMAIL, email);
        // Passing null to putString removes that key, and getUserDetails then returns null for it.
        editor.putString(KEY_FIRSTNAME, firstname);
        editor.putString(KEY_LASTNAME, lastname);
        editor.putString(KEY_BIRTHDAY, birthday);
        editor.putString(KEY_GENDER, gender);
        editor.putString(KEY_PLATFORM, platform);

        // commit changes
        editor.commit();
    }

    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails(){
        // The map always holds six entries, and any key that was never stored maps to null.
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        user.put(KEY_FIRSTNAME, pref.getString(KEY_FIRSTNAME, null));
        user.put(KEY_LASTNAME, pref.getString(KEY_LASTNAME, null));
        user.put(KEY_BIRTHDAY, pref.getString(KEY_BIRTHDAY, null));
        user.put(KEY_GENDER, pref.getString(KEY_GENDER, null));
        user.put(KEY_PLATFORM, pref.getString(KEY_PLATFORM, null));
        // return user
        return user;
    }

    /**
     * Check user login status
     * */

    public boolean isLoggedIn(){
        // Defaults to false until createLoginSession runs. No method here sets it back to false.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void setLoggedInFacebook(){
        editor.putBoolean(LOGIN_FACEBOOK, true);

        editor.commit();
    }
    public void setLoggedInGoogle(){
            editor.putBoolean(LOGIN_GOOGLE, true);

            editor.commit();
    }

    public void setTrackingStarted(){
        editor.putBoolean(KEY_TRACK, true);

        editor.commit();
    }

    public void setTrackingEnded(){
        editor.putBoolean(KEY_TRACK, false);
        // commit changes
        editor.commit();
    }

    public boolean isTracking() {
        // Defaults to false when neither tracking setter has run.
        return pref.getBoolean(KEY_TRACK, false);
    }
}
