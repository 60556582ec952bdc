package com.quameto.android.solitaires;

import android.content.ActivityNotFoundException;
import android.text.Html;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.freecell.CardGameActivity;

import java.io.File;

/**
 * Small helpers shared by the screens.
 */
public class Utils {
    public static CharSequence fromHtmlCompat(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Deletes the files; any that cannot be deleted stay.
     */
    public static void deleteSilently(File[] files) {
        if (files != null)
            for (File file : files)
                file.delete();
    }

    /**
     * Runs a start of another app's activity; when no app can handle it, the user is told so.
     */
    public static void safeStartActivityWrapper(Runnable start) {
        try {
            start.run();
        } catch (ActivityNotFoundException e) {
            AdWhirlUtil.NonFatalError.showLongUIToast(R.string.externalIntentError);
        }
    }

    /**
     * Logs the user's choice in a setting.
     */
    public static void logAppItemSelected(String what, String item) {
        Log.i("AppItemSelected", what + ": " + item);
    }

    /**
     * Draws the running game again with the background and colours of the settings.
     */
    public static void applyNewColorTheme() {
        CardGameActivity game = CardGameActivity.runningGame;
        if (game != null)
            game.reloadBitmaps();
    }
}
