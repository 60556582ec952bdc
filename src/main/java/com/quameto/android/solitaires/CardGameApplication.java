package com.quameto.android.solitaires;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quameto.android.freecell.ErrorReporter;

/**
 * The application: gives every screen the app context and the app preferences, which are the
 * default shared preferences.
 */
public class CardGameApplication extends Application {
    public static CardAppConfig appConfig = new CardAppConfig();
    /**
     * Nobody signs in to Play Games in this build.
     */
    public static boolean isSignedIn;
    private static Context appContext;
    private static SolitairePreferences appPrefs;
    private static SharedPreferences.Editor appPrefsEditor;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        appPrefs = new SolitairePreferences(PreferenceManager.getDefaultSharedPreferences(this));
        appPrefsEditor = appPrefs.getRawPrefs().edit();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static CardAppConfig getAppConfig() {
        return appConfig;
    }

    public static SolitairePreferences getAppPrefs() {
        return appPrefs;
    }

    public static SharedPreferences.Editor getAppPrefsEditor() {
        return appPrefsEditor;
    }

    /**
     * Turns on the app's crash reporting: crashes are kept as files for ErrorReporter.
     */
    public static void enableCrashlytics() {
        ErrorReporter.getInstance().Init(appContext);
    }

    /**
     * Read access to the app preferences.
     */
    public static class SolitairePreferences {
        private final SharedPreferences prefs;

        SolitairePreferences(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public String getString(String key, String defValue) {
            return prefs.getString(key, defValue);
        }

        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        public int getInt(String key, int defValue) {
            return prefs.getInt(key, defValue);
        }

        public long getLong(String key, long defValue) {
            return prefs.getLong(key, defValue);
        }

        public boolean contains(String key) {
            return prefs.contains(key);
        }

        public SharedPreferences getRawPrefs() {
            return prefs;
        }
    }
}
