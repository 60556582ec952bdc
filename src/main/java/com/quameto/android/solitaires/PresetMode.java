package com.quameto.android.solitaires;

/**
 * How a new deal picks its seed. LEGACY marks settings still to be migrated.
 */
public enum PresetMode {
    LEGACY, RANDOM, CUSTOM, DIFFICULTY, INCREMENTAL
}
