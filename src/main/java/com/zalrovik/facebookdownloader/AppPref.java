/*
 * Keeps two launch flags in a private SharedPreferences file, behind one shared instance created
 * from the first context given to getInstance. Writes use apply, so they are saved in the
 * background, and a read right after sees the new value from memory.
 */
package com.zalrovik.facebookdownloader;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class AppPref {
    private static final String PREF_NAME = "app_pref";
    private SharedPreferences preferences;
    private static AppPref INSTANCE;

    private AppPref(Context context) {
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static AppPref getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AppPref(context);
        }

        return INSTANCE;
    }


    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install reports a first launch until setFirstLaunch(false)
        // is stored.
        return preferences.getBoolean(Constants.FIRST_LAUNCH, true);
    }

    public void setFirstLaunch(boolean isFirstLaunch) {
        preferences.edit().putBoolean(Constants.FIRST_LAUNCH, isFirstLaunch).apply();
    }

    public boolean isRated() {
        return preferences.getBoolean(Constants.IS_RATED, false);
    }

    public void setIsRated(boolean isRated) {
        preferences.edit().putBoolean(Constants.IS_RATED, isRated).apply();
    }

    public @interface Constants {
        String FIRST_LAUNCH = "first_launch";
        String IS_RATED = "is_rated";
        String PARENT_SPLASH = "parent_splash";
    }
}
