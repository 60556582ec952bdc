package com.adwhirl;

import android.content.SharedPreferences;

/**
 * The ad mediation's settings. The mediation is not part of this build, so it keeps no
 * preferences.
 */
public class AdWhirlManager {
    /**
     * The editor of the mediation's preferences: none in this build.
     */
    public static SharedPreferences.Editor getPrefsEditor() {
        return null;
    }
}
