package com.adwhirl;

import android.content.SharedPreferences;

/**
 * Stand-in for the ad mediation's manager (the AdWhirl core, an ad service that is not rebuilt):
 * the mediation is not part of this build, so it keeps no preferences.
 */
public class AdWhirlManager {
    /**
     * The editor of the mediation's preferences: none in this build.
     */
    public static SharedPreferences.Editor getPrefsEditor() {
        return null;
    }
}
