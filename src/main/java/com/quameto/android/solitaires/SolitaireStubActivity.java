package com.quameto.android.solitaires;

import android.app.Activity;
import android.os.Trace;

/**
 * Base of the solitaires screens: runs the body of each lifecycle method as a trace section
 * named after the screen and the method.
 */
public class SolitaireStubActivity extends Activity {

    protected void lifecycleBlockFor(String name, Runnable block) {
        Trace.beginSection(getClass().getSimpleName() + "." + name);
        try {
            block.run();
        } finally {
            Trace.endSection();
        }
    }
}
