package com.quameto.android.solitaires;

import android.text.Html;

/**
 * Small helpers shared by the screens.
 */
public class Utils {
    public static CharSequence fromHtmlCompat(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
