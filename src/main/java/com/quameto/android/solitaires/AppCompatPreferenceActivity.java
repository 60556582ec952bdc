package com.quameto.android.solitaires;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the settings screens: an AppCompat activity whose up button closes it.
 */
public class AppCompatPreferenceActivity extends AppCompatActivity {
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
