/*
 * Builds the app's AppCompat alert dialogs and lets the caller pass an optional theme.
 */
package com.quameto.android.solitaires;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialogs: an AppCompat AlertDialog.Builder.
 */
public class MyAlertDialogBuilder extends AlertDialog.Builder {

    public MyAlertDialogBuilder(Context context) {
        this(context, null);
    }

    public MyAlertDialogBuilder(Context context, Integer themeResId) {
        // A null theme becomes 0, which the builder takes as the context's default alert dialog
        // theme.
        super(context, themeResId != null ? themeResId : 0);
    }
}
