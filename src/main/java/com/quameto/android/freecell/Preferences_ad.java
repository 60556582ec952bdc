/*
 * Shows the larger settings screen from R.xml.prefs_ad, fitted to the game whose prefix comes in
 * the PREFIX intent extra. onCreate first removes options the display is too small for. It then
 * renames or drops keys by game with processParentPreference, and last loads the default
 * SharedPreferences used by the click handler and the dialog. onPreferenceTreeClick starts the
 * activities for card backs, card sets, high scores, backgrounds and colours. Turning on the
 * incremental deal option opens a dialog from onCreateDialog that stores the starting deal number.
 * isAdBlockerPresent is a separate static check of the hosts file.
 */
package com.quameto.android.freecell;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quameto.android.solitaires.Grid;
import com.quameto.android.solitaires.HighScoreTable;
import com.quameto.android.solitaires.PresetMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings({"unchecked", "deprecation"})
public class Preferences_ad extends PreferenceActivity
{
    final static String PREFIX_ALL = "__all";
    String _prefix;
    // _fullPrefix is "_" plus the game prefix. It marks keys meant for this game alone, which lose
    // the leading "_" when renamed.
    String _fullPrefix;
        
    // Renames the "__all"/"_<prefix>" keys to the current game prefix and drops preferences of other games
    void processParentPreference(PreferenceGroup root) {
        int count = root.getPreferenceCount();
        int i = 0;
        // Only kept children advance i. A removed child lets the next one slide into index i, so
        // count is lowered instead.
        while (i < count) {
            Preference p = root.getPreference(i);
            String newKey = null, 
                   key = p.getKey();
            if (key == null)
                key = "";
            // With prefix FC, "__allsound" becomes "FCsound" and "_FCtimer" becomes "FCtimer".
            // "_SPtimer" belongs to another game and is dropped, as is "cardsBack" when the caller
            // did not set BACKS_PRESENT.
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
            // A renamed entry is removed before its key changes and added back afterwards.
            if (key == null || newKey != null)
                root.removePreference(p);
            if (key != null) {
                String dep = p.getDependency();
                // Only dependencies on "__all" keys are renamed, matching how those keys
                // themselves are renamed.
                if (dep != null && dep.startsWith(PREFIX_ALL))
                    p.setDependency(dep.replace(PREFIX_ALL, _prefix));
                if (newKey != null) {
                    p.setKey(newKey);
                    root.addPreference(p);
                }
                i++;
                // Nested groups, keyed or not, get the same treatment.
                if (p instanceof PreferenceGroup)
                    processParentPreference((PreferenceGroup) p);                
            } else 
                count--;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_ad);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // These lookups use the original "__all" and plain keys, so they must run before
        // processParentPreference renames them. Displays with a density below 1 lose the
        // orientation option.
        if (dm.density < 1.0f) {
            ListPreference orientation = (ListPreference) findPreference(PREFIX_ALL + "screenOrientation");
            PreferenceScreen ps_app = (PreferenceScreen)findPreference("ps_app");
            ps_app.removePreference(orientation);
        }
        // Displays narrower than 1024 pixels lose the large card set option.
        if (dm.widthPixels < 1024) {
        	CheckBoxPreference largeCardsets = (CheckBoxPreference) findPreference("largeCardset");
            PreferenceScreen ps_app = (PreferenceScreen)findPreference("ps_app");
            ps_app.removePreference(largeCardsets);        	
        }
        // The prefix comes from the caller's intent. Without it, keys are renamed with "EMPTY".
        _prefix = getIntent().getStringExtra("PREFIX");
        if (_prefix == null)
            _prefix = "EMPTY";
        _fullPrefix = "_" + _prefix;
        processParentPreference(getPreferenceScreen());
        // prefs is read by the incSeed handler and by onCreateDialog, both of which run after
        // onCreate.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }
    
    // Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
    private static final int NUMBERED_GAME_DIALOG = 7;
    // Deal number last read from, or entered in, the dialog.
    private long _seed;
    SharedPreferences prefs;
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String str = preference.getKey();

        if (str == null)
            return false;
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
        } else if (str.equals("cardset")) {
            Intent i = new Intent(this, CardsetGrid.class);
            Intent current = getIntent();
            i.putExtra("CARD_WIDTH", current.getIntExtra("CARD_WIDTH", 0));
            i.putExtra("CARD_HEIGHT", current.getIntExtra("CARD_HEIGHT", 0));
            startActivity(i);           	
        } else if (str.equals("dressMode")) {
        	CardGameActivity._dressMode = true;
        	finish();
            Toast.makeText(this, R.string.dressMode, Toast.LENGTH_SHORT).show();                    
        } else if (str.equals(_prefix + "incSeed")) {
            boolean incremental = prefs.getBoolean(_prefix + "incSeed", false);
            // The game deals by the deal mode: ticked, the next deals go on from the number set.
            prefs.edit().putString("presetMode", (incremental ? PresetMode.INCREMENTAL : PresetMode.RANDOM).name()).apply();
        	// Only turning the box on asks for a starting number. Turning it off just stores
        	// RANDOM.
        	if (incremental) {
                showDialog(NUMBERED_GAME_DIALOG);
                return true;
        	}
        } else if (str.equals("hiscore")) {
        	Intent i = new Intent(this, HighScoreTable.class);
            // HighScoreTable gets the CGARun flag copied from this screen's intent, along with the
            // prefix.
            i.putExtra("CGARun", getIntent().getBooleanExtra("CGARun", false));
            i.putExtra("PREFIX", _prefix);
            startActivity(i); 
        } else if (str.equals("backgrSet")) {
        	Intent i = new Intent(this, BackgroundSettings.class);
            i.putExtra("PREFIX", _prefix);
            startActivity(i);        	
        } else if (str.equals("statusLineColor")) {
            Intent i = new Intent(this, ColorPickerActivity.class);
            // The colour picker gets a per-game preference key and a default colour.
            i.putExtra("prefId", _prefix + "statusLineColor");
            i.putExtra("defColor", 0xfffff000);
            startActivity(i);
        } else if (str.equals("borderColor")) {
            Intent i = new Intent(this, ColorPickerActivity.class);
            Intent current = getIntent();
            current.getIntExtra("CARD_WIDTH", 0);
            current.getIntExtra("CARD_HEIGHT", 0);
            // Same key and default colour that RoundedBitmap.getRoundedBitmap reads for the card
            // border.
            i.putExtra("prefId", _prefix + "borderColor");
            i.putExtra("defColor", 0xffa0e00b);
            startActivity(i);
        } else 
            return false;
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater factory;

        switch(id) {
        case NUMBERED_GAME_DIALOG:
            factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(
                                                  R.layout.dealnum, null);
            final EditText string_number =
                                  (EditText) textEntryView.findViewById(R.id.number_edit);
            final SharedPreferences.Editor editor = prefs.edit();
            // With no stored seed, the default 1 is read.
            _seed = prefs.getLong(_prefix + "seed", 1);
            
            // The dialog shows a number from 1 to 99999: the stored seed minus one, taken modulo
            // 99999, plus one. A stored 1 shows 1, and a stored 100000 also shows 1.
            string_number.setText(Integer.toString((int)(Math.abs(_seed - 1) % 99999) + 1));
            dialog = new AlertDialog.Builder(Preferences_ad.this)
                                        .setIcon(R.drawable.icon)
                                        .setTitle(getTitle())
                                        .setView(textEntryView)
                                        .setMessage(getString(R.string.incPres))
                                        .setNeutralButton(getString(R.string.set),
                                                          new DialogInterface.OnClickListener() {
                                                              public void onClick(
                                                                      DialogInterface dialog,
                                                                      int whichButton) {
                                                                  String testString = string_number
                                                                          .getText().toString();
                                                                  // Text that does not parse as an int leaves 0, so -1
                                                                  // gets stored.
                                                                  int tempSeed = 0;
                                                                  try {
                                                                      tempSeed = Integer
                                                                              .parseInt(testString);
                                                                  } catch (Exception e) {
                                                                  }
                                                                  _seed = tempSeed;
                                                                  // The entered number is stored minus one. commit
                                                                  // writes it before the dialog is removed.
                                                                  editor.putLong(_prefix + "seed", _seed - 1);
                                                                  editor.commit();
                                                                  // removeDialog drops the cached dialog, so the next
                                                                  // showDialog builds it again and reads the stored
                                                                  // seed afresh.
                                                                  removeDialog(NUMBERED_GAME_DIALOG);
                                                              }
                                                          })
                                        .setNegativeButton(getString(R.string.cancel),
                                                           new DialogInterface.OnClickListener() {
                                                               public void onClick(
                                                                       DialogInterface dialog,
                                                                       int whichButton) {
                                                                   // Cancelling also drops the dialog, so it is rebuilt
                                                                   // next time.
                                                                   removeDialog(NUMBERED_GAME_DIALOG);
                                                               }
                                                           }).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;        
    }
    // Returns true only when admobUsed is set and some line of the hosts file contains "admob". A
    // missing or unreadable file gives false.
    public static boolean isAdBlockerPresent(boolean admobUsed) {
        if (admobUsed) {
            BufferedReader in = null;
            String line, filename;
            filename = "/etc/hosts";
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
                while ((line = in.readLine()) != null) {
                    if (line.contains("admob"))
                        return true;
                }
                return false;
            }
            catch (Exception e) {
                return false;
            }
            catch (Throwable t) {
                throw t;
            }
            finally {
                try {
                    if (in != null)
                        in.close();
                }
                catch (IOException e) {
                }
            }
        } else 
            return false;
    }


}
