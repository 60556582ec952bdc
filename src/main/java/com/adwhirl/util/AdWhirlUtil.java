package com.adwhirl.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.quameto.android.solitaires.CardGameApplication;

/**
 * Helpers shared by the app's screens.
 */
public class AdWhirlUtil {

    /**
     * True while instrumentation tests drive the app (Espresso is on the class path).
     */
    public static boolean isRunningTest() {
        try {
            Class.forName("androidx.test.espresso.Espresso");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Reports of faults the app survives: they go to the log.
     */
    public static class NonFatalError {
        public static void collectReport(Throwable e) {
            Log.w("NonFatalError", e);
        }

        public static void collectReport(String message) {
            Log.w("NonFatalError", message);
        }

        /**
         * Reports when the condition holds, and hands the condition back.
         */
        public static boolean checkAndReportIf(boolean condition) {
            if (condition)
                collectReport(new IllegalStateException("Unexpected state"));
            return condition;
        }

        /**
         * Tells the user about the fault in a long toast, from any thread.
         */
        public static void showLongUIToast(int stringResId) {
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(CardGameApplication.getAppContext(), stringResId, Toast.LENGTH_LONG).show());
        }
    }
}
