/*
 * Persists a signed-in user's profile and a few flags in one private SharedPreferences file, and
 * also holds string constants for server endpoints and field names. The constructor opens the file
 * and creates a single editor that every write method reuses. Each write method puts its values
 * and then commits, so the change is on disk before the method returns. Reads go straight to the
 * preferences and fall back to false or null for missing keys. Logging out clears the whole file,
 * which also erases the social-network flags, the tracking flag and the stored URL list along with
 * the profile.
 */
package com.talrinia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;

public class SessionManagement {

    public static final String url_base = "https://arcards.example/";
    /**
     * Both endpoint paths are appended to url_base, so changing the base moves the login and the
     * recognition endpoints together.
     */
    public static final String url_login = url_base + "apiMobile/v0/login";
    public static final String url_recognize = url_base + "apiMobile/v0/recognizeImage";
    // Sharedpref file name
    public static final String PREF_NAME = "EmotionAndroid";
    // All Shared Preferences Keys
    public static final String KEY_EMAIL = "email";
    public static final String KEY_FACEBOOK = "Facebook";
    public static final String KEY_GOOGLEPLUS = "GooglePlus";
    public static final String KEY_FIRSTNAME = "firstname";
    public static final String KEY_LASTNAME = "lastname";
    public static final String KEY_BIRTHDAY = "birthday";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_PLATFORM = "platform";
    /**
     * None of the constants from here on is used by the preference methods in this class. Their
     * casing differs from the KEY_ constants: FIRSTNAME is "firstName", while KEY_FIRSTNAME is
     * "firstname".
     */
    public static final String EMAIL = "email";
    public static final String FACEBOOK = "facebook";
    public static final String GOOGLE = "google";
    public static final String FIRSTNAME = "firstName";
    public static final String LASTNAME = "lastName";
    public static final String BIRTHDAY = "birthday";
    public static final String GENDER = "gender";
    public static final String LANG = "lang";
    public static final String MALE = "male";
    public static final String FEMALE = "female";
    public static final String USER_ID = "userId";
    public static final String SECURITY_TOKEN = "securityToken";
    public static final String DEVICE = "";
    public static final String SOCIAL_NETWORK = "socialNetwork";
    public static final String SOCIAL_NETWORK_ID = "socialNetworkIdentifier";
    public static final String CODE = "code";
    // Shared Preferences
    SharedPreferences pref;
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Context
    Context _context;
    // Shared pref mode
    int PRIVATE_MODE = 0;
    /**
     * The Facebook and Google flags are stored apart from IS_LOGIN, and createLoginSession leaves
     * them untouched.
     */
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String LOGIN_FACEBOOK = "LoggedInFacebook";
    private static final String LOGIN_GOOGLE = "LoggedInGoogle";
    private static final String KEY_TRACK = "Tracking";
    private static final String KEY_LIST = "UrlAndDateList";

    // Constructor
    public SessionManagement(Context context) {
        this._context = context;
        // Mode 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is kept for the object's whole life, so puts left pending by any method are
        // flushed by the next commit from any method.
        editor = pref.edit();
    }

    /**
     * Create login session
     */
    public void createLoginSession(String email, String firstName, String lastName, String birthday, String gender, String platform) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing email in pref
        editor.putString(KEY_EMAIL, email);

        // Storing first name in pref
        editor.putString(KEY_FIRSTNAME, firstName);

        // Storing last name in pref
        editor.putString(KEY_LASTNAME, lastName);

        // Storing birthday in pref
        editor.putString(KEY_BIRTHDAY, birthday);

        // Gender and platform are stored as given, with no check that gender is MALE or FEMALE.
        editor.putString(KEY_GENDER, gender);

        editor.putString(KEY_PLATFORM, platform);

        // commit changes
        editor.commit();
    }

    /**
     * Get stored session data
     */
    public HashMap<String, String> getUserDetails() {
        // All six keys are always present in the returned map. A value is null if it was never
        // stored or was cleared by logoutUser.
        HashMap<String, String> user = new HashMap<>();
        // user email
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

        // user first name
        user.put(KEY_FIRSTNAME, pref.getString(KEY_FIRSTNAME, null));

        // user last name
        user.put(KEY_LASTNAME, pref.getString(KEY_LASTNAME, null));

        // user birthday
        user.put(KEY_BIRTHDAY, pref.getString(KEY_BIRTHDAY, null));

        // user gender
        user.put(KEY_GENDER, pref.getString(KEY_GENDER, null));

        // user platform
        user.put(KEY_PLATFORM, pref.getString(KEY_PLATFORM, null));


        // return user
        return user;
    }

    /**
     * Check login method wil check user login status
     */
    public void checkLogin() {
        // Check login status
        this.isLoggedIn();
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // Clearing all data from Shared Preferences
        editor.clear();
        // commit writes synchronously on the calling thread, so isLoggedIn returns false as soon
        // as this method returns.
        editor.commit();

    }

    /**
     * Quick check for login
     **/
    // Get Login State
    public boolean isLoggedIn() {
        // The default of false makes a fresh install or a cleared file read as logged out.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void setLoggedInFacebook() {
        editor.putBoolean(LOGIN_FACEBOOK, true);
        editor.commit();
    }

    public void setLoggedInGoogle() {
        editor.putBoolean(LOGIN_GOOGLE, true);
        editor.commit();
    }

    public boolean isLoggedInFacebook() {
        return pref.getBoolean(LOGIN_FACEBOOK, false);
    }

    public boolean isLoggedInGoogle() {
        return pref.getBoolean(LOGIN_GOOGLE, false);
    }

    public void storeUrlList(List<Pair<String, String>> urlDateList) {
        Gson gson = new Gson();
        // The whole list is stored as one JSON string under KEY_LIST, replacing any earlier list.
        // No method here reads it back.
        String json = gson.toJson(urlDateList);
        editor.putString(KEY_LIST, json);
        editor.commit();
    }

    public void setTrackingStarted() {
        // The tracking flag survives restarts until setTrackingEnded or logoutUser changes it.
        editor.putBoolean(KEY_TRACK, true);
        editor.commit();
    }

    public void setTrackingEnded() {
        editor.putBoolean(KEY_TRACK, false);
        editor.commit();
    }

    public boolean isTracking() {
        return pref.getBoolean(KEY_TRACK, false);
    }

}
