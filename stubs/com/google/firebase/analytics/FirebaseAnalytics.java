package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Stands in for Firebase Analytics (an analytics service that is not used here): the screens and
 * events the app reports go to the log under the tag FirebaseAnalytics, an event's
 * parameters in the order of their names.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "Screen: " + screenName);
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("Event: " + name);
        for (String key : new TreeSet<String>(params.keySet()))
            text.append(", ").append(key).append("=").append(params.get(key));
        Log.i(TAG, text.toString());
    }
}
