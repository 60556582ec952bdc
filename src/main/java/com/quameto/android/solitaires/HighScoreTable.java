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
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(android.R.id.content, new HighScoreTableFragment()).commit();
    }
}
