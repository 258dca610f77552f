/*
 * Reads and writes the app's persistent on/off flags in a private SharedPreferences file, and
 * holds shared constant keys and values such as the local-renderer marker. Each setter writes one
 * boolean and commits at once, so the value is stored before the call returns. Getters return
 * false when the key was never written.
 */
package com.lorbenex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConstance {

    public static final String PREFERENCE_NAME = "netCast_settings";
    /**
     * Renderer uuid meaning playback on this device; VideoPlayerManager skips casting when the
     * selected uuid equals it.
     */
    public static final String LOCAL_RENDERER = "-1";
    public static final String PRF_SELECTED_RENDER_UUID = "SELECTED_UUID";
    public static final String PRF_FAVORITE_URL = "favoriteURL";
    public static final String PRF_EXTERNAL_RENDERER_SELECTED = "isExternalRendererSelected";
    public static final String LANDINGPAGE_URL = "https://www.google.com/";
    public static final String EXTERNAL_ROOT_DIR_NAME = "/NetCast";
    public static final String EXTERNAL_CHILD_DIR_NAME = "browser_backup";
    public static final String SUPPORT_MAIL_ID = "support@mail.example";

    public static boolean PURCHASED = false;

    public static String REMOVE_ADD_KEY = "remove_ads";
    public static String INTRO_PAGE_LOADED = "intro_page_loaded";

    private Context myContext;
    private SharedPreferences sharedPreference;
    private SharedPreferences.Editor sharedPreferenceEditor;

    public AppConstance(Context context){
        myContext = context;
        sharedPreference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // One editor is created per instance and reused by every setter.
        sharedPreferenceEditor = sharedPreference.edit();
    }

    public boolean isAddRemoved(){
        return sharedPreference.getBoolean(REMOVE_ADD_KEY, false);
    }
    public void setAddRemoved(){
        sharedPreferenceEditor.putBoolean(REMOVE_ADD_KEY, true);
        sharedPreferenceEditor.commit();
    }

    public boolean isIntroPageLoaded() {
       return sharedPreference.getBoolean(INTRO_PAGE_LOADED, false);
    }

    public void setIntroPageLoaded(){
        sharedPreferenceEditor.putBoolean(INTRO_PAGE_LOADED, true);
        sharedPreferenceEditor.commit();
    }

    /**
     * Writes false rather than removing the key, so isIntroPageLoaded reads false in both cases.
     */
    public void setIntroPageNotLoaded(){
        sharedPreferenceEditor.putBoolean(INTRO_PAGE_LOADED, false);
        sharedPreferenceEditor.commit();
    }

}
