package com.quameto.android.solitaires;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the high score table.
 */
public class HighScoreTable extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The table stands on the back stack: when it is popped, the screen is left.
        getFragmentManager().addOnBackStackChangedListener(() -> {
            if (getFragmentManager().getBackStackEntryCount() == 0)
                finish();
        });
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(android.R.id.content, new HighScoreTableFragment()).addToBackStack(null).commit();
    }
}
