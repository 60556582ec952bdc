/*
 * Sends adapter error messages to the Android error log under one shared tag, with the caller's
 * tag as a prefix; debug calls produce no output.
 */
package com.adwhirl.adapters;

import android.util.Log;

public class AdapterLog {
    public static void e(String TAG, String text) {
        Log.e("Ads::Adwhirl", TAG + ": " + text);
    }


    public static void e(String TAG, String text, Throwable t) {
        Log.e("Ads::Adwhirl", TAG + ": " + text, t);
    }

    // Debug output is disabled
    public static void d(String TAG, String text) {
    }

    public static void d(String TAG, String text, Throwable t) {
    }
}
