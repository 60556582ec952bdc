/*
 * Shows the game settings from R.xml.new_prefs, fitted to the current game. onCreate takes the
 * game prefix from CardGameActivity.PREFIX and then walks the whole preference tree once with
 * processParentPreference, which renames or removes entries by key. onPreferenceTreeClick then
 * handles clicks on a few keys: it starts another activity, sets a flag on CardGameActivity or
 * clears the statistics of the game.
 */
package com.quameto.android.freecell;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.quameto.android.solitaires.Grid;

@SuppressWarnings({"unchecked", "deprecation"})
public class Preferences extends PreferenceActivity
{
    // Key start shared by all games: with prefix FC, "__allsound" becomes "FCsound".
    final static String PREFIX_ALL = "__all";
    String _prefix;
    // Keys that start with "_" plus the prefix belong to this game only. Keys that start with "_"
    // and something else belong to other games.
    String _fullPrefix;

    // Renames the "__all"/"_<prefix>" keys to the current game prefix and drops preferences of other games
    void processParentPreference(PreferenceGroup root) {
        int count = root.getPreferenceCount();
        int i = 0;
        // count is the number of children still in the group. A dropped child is removed, so the
        // next one slides into index i: count shrinks and i stays. Only kept children advance i.
        while (i < count) {
            Preference p = root.getPreference(i);
            String newKey = null, 
                   key = p.getKey();
            if (key == null)
                key = "";
            // With prefix FC, "_FCtimer" is renamed to "FCtimer", while "_SPtimer" belongs to
            // another game and is dropped.
            if (key.startsWith("_")) {
                if (key.startsWith(PREFIX_ALL))
                    newKey = key.replace(PREFIX_ALL, _prefix);
                else if (key.startsWith(_fullPrefix))
                    newKey = key.replace(_fullPrefix, _prefix);
                else
                    key = null;
            } else if (key.equals("cardsBack"))
                    if (!getIntent().getBooleanExtra("BACKS_PRESENT", false))
                        key = null;
            // A renamed entry is taken out before setKey and added back after it. A dropped entry
            // is only removed.
            if (key == null || newKey != null)
                root.removePreference(p);
            if (key != null) {
                String dep = p.getDependency();
                // A dependency on an "__all" key is pointed at the renamed form, so it still finds
                // its target. Other dependency keys are left as they are.
                if (dep != null && dep.startsWith(PREFIX_ALL))
                    p.setDependency(dep.replace(PREFIX_ALL, _prefix));
                if (newKey != null) {
                    p.setKey(newKey);
                    root.addPreference(p);
                }
                i++;
                // Kept groups are walked the same way, including those without a key, which count
                // as "".
                if (p instanceof PreferenceGroup)
                    processParentPreference((PreferenceGroup) p);                
            } else 
                count--;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.new_prefs);
        // The prefix must be set before the tree is walked, because the renaming reads it. With no
        // prefix, keys become "EMPTY" followed by the rest of the key.
        _prefix = CardGameActivity.PREFIX;
        if (_prefix == null)
            _prefix = "EMPTY";
        _fullPrefix = "_" + _prefix;
        processParentPreference(getPreferenceScreen());                 
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String str = preference.getKey();

        if (str == null)
            return false;
        // Card backs are chosen in Grid, which gets the screen size and the card size, card set
        // and prefix passed in.
        if (str.equals("cardsBack")) {
            Intent i = new Intent(this, Grid.class);
            Intent current = getIntent();
            i.putExtra("SCREEN_WIDTH", getResources().getDisplayMetrics().widthPixels);
            i.putExtra("SCREEN_HEIGHT", getResources().getDisplayMetrics().heightPixels);
            i.putExtra("CARD_WIDTH", current.getIntExtra("CARD_WIDTH", 0));
            i.putExtra("CARD_HEIGHT", current.getIntExtra("CARD_HEIGHT", 0));
            i.putExtra("CARDSET", current.getIntExtra("CARDSET", 0));
            i.putExtra("PREFIX", _prefix);
            startActivity(i);
        } else if (str.equals("dressMode")) {
        	CardGameActivity._dressMode = true;
        	finish();
            Toast.makeText(this, R.string.dressMode, Toast.LENGTH_SHORT).show();                    
        }
        // Returning true marks the click as handled. Unmatched keys return false, so the usual
        // handling, such as opening nested screens, still happens.
        if (str.equals("resetStats")) {
            CardGameActivity.clearStats(this, _prefix);
            Toast.makeText(this, R.string.resetStat,
                           Toast.LENGTH_SHORT).show();
        } else if (str.equals("statusLineColor")) {
            Intent i = new Intent(this, ColorPickerActivity.class);
            i.putExtra("prefId", CardGameActivity.PREFIX + "statusLineColor");
            i.putExtra("defColor", 0xfffff000);
            startActivity(i);
        } else 
            return false;
        return true;
    }
    
}
