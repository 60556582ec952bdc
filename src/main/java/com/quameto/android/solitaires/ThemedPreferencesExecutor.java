package com.quameto.android.solitaires;

import android.os.Bundle;

/**
 * Shows one settings section in a SettingsFragment. The "Layout" extra names the section by its
 * XML: R.xml.pref_opts gameplay, pref_app appearance, pref_other other, pref_backup backup.
 */
public class ThemedPreferencesExecutor extends AppCompatPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            int layout = getIntent().getIntExtra(ThemedPreferences_ad.LAYOUT, R.xml.pref_opts);
            String section = "gameplay";
            if (layout == R.xml.pref_app)
                section = "appearance";
            else if (layout == R.xml.pref_other)
                section = "other";
            else if (layout == R.xml.pref_backup)
                section = "backup";
            Bundle arguments = new Bundle();
            arguments.putString("settings", section);
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
