package com.quameto.android.solitaires;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * An activity with a handler on the main thread.
 */
public class ActivityX extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }
}
