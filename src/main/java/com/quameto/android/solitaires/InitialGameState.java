/*
 * Holds the settings a deal starts with and moves them between these fields and the app
 * preferences. loadParams fills every field, falling back to migratePresetModesFromLegacy when no
 * preset mode is stored or its name is unknown, and forces the difficulty into 1 to 5. storeParams
 * writes the fields back, the seed only on request, and enforceRandomPresetMode sets and saves
 * just the RANDOM preset mode.
 */
package com.quameto.android.solitaires;

import android.content.SharedPreferences;

import com.adwhirl.util.AdWhirlUtil;

public class InitialGameState {
    public boolean isVegas;
    public boolean pyramidSimple;
    public int dealBy;
    public long seed;
    public int difficultyLevel; // 1..5, default 3

    public PresetMode presetMode;
    /**
     * Maps the old level string: 0 gives random, 6 custom and any other value difficulty at that
     * level, while the incremental flag overrides all. Random and custom return 3; incremental
     * leaves difficultyLevel as it was, e.g. 0 on a new object, which loadParams then turns into
     * 3.
     */
    public int migratePresetModesFromLegacy() {
        // Migrate preset mode from the legacy game level prefs
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        int gamelevelPref = Integer.parseInt(prefs.getString("freecellgameLevel", String.valueOf(3)));
        boolean incSeedPref = prefs.getBoolean("freecellincSeed", false);
        // The old keys are removed and applied before the mapping runs.
        editor.remove("freecellgameLevel");
        editor.remove("freecellincSeed");
        editor.apply();
        boolean random = gamelevelPref == 0;
        boolean custom = gamelevelPref == 6;
        if (incSeedPref) {
            // Incremental
            presetMode = PresetMode.INCREMENTAL;
        }
        else if (random) {
            // Random
            presetMode = PresetMode.RANDOM;
            difficultyLevel = 3;
        }
        else if (custom) {
            // Custom Deal
            presetMode = PresetMode.CUSTOM;
            difficultyLevel = 3;
        }
        else {
            // Difficulty Level
            presetMode = PresetMode.DIFFICULTY;
            difficultyLevel = gamelevelPref;
        }
        // Save migrated pref
        editor.putString("presetMode", presetMode.name());
        editor.putInt("difficultyLevel1To5", difficultyLevel);
        return difficultyLevel;
    }

    public void enforceRandomPresetMode() {
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        presetMode = PresetMode.RANDOM;
        editor.putString("presetMode", presetMode.name());
        editor.apply();
    }

    /**
     * dealBy is stored as a string because loadParams reads it back with parseInt; the simple flag
     * is stored only for the pyramid and spider variants.
     */
    public void storeParams(boolean updateSeed) {
        SharedPreferences.Editor e = CardGameApplication.getAppPrefsEditor();
        e.putString("freecelldealBy", Integer.toString(dealBy));
        e.putString("presetMode", presetMode.name());
        e.putInt("difficultyLevel1To5", difficultyLevel);

        e.putBoolean("freecellscoringVegas", isVegas);
        if (D.pyramidGame || D.spiderGame) {
            e.putBoolean("pyramidsimple", pyramidSimple);
        }
        if (updateSeed)
            e.putLong("freecellseed", seed);
        e.apply();
    }

    public void loadParams() {
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();

        try {
            presetMode = PresetMode.valueOf(prefs.getString("presetMode", "LEGACY"));
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
            presetMode = PresetMode.LEGACY;
        }
        // A legacy or unknown preset mode takes its level from the migration instead of the stored
        // key.
        difficultyLevel = presetMode != PresetMode.LEGACY ? prefs.getInt("difficultyLevel1To5", 3) : migratePresetModesFromLegacy();

        // incremental mode with an out-of-range level silently falls back to the default
        if (presetMode == PresetMode.INCREMENTAL && (difficultyLevel < 1 || difficultyLevel > 5)) {
            difficultyLevel = 3;
        }
        // Any other out-of-range level is reported before falling back to 3; an incremental one
        // was already fixed above and so is not reported.
        if (difficultyLevel < 1 || difficultyLevel > 5) {
            AdWhirlUtil.NonFatalError.collectReport("difficultyLevel out of bounds: " + difficultyLevel);
            difficultyLevel = 3;
        }

        dealBy = Integer.parseInt(prefs.getString("freecelldealBy", "1"));

        // Vegas scoring is read only when D.klondikeGame is set and is false otherwise, while the
        // simple flag is true unless D.pyramidGame or D.spiderGame is set, where it defaults to
        // true.
        isVegas = D.klondikeGame
                && prefs.getBoolean("freecellscoringVegas", false);
        pyramidSimple = !(D.pyramidGame || D.spiderGame)
                || prefs.getBoolean("pyramidsimple", true);
        // The seed defaults to 1 when none has been stored.
        seed = prefs.getLong("freecellseed", 1);
    }


}
