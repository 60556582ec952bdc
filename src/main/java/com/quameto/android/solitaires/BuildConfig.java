package com.quameto.android.solitaires;

/**
 * What this build's game supports. Easthaven has card backs to choose, and none of the other
 * features.
 */
public final class BuildConfig {
    public static final boolean IsSmartModeSupported = false;
    public static final boolean IsCardBackPresent = true;
    public static final boolean IsSqueezingPiles = false;
    public static final boolean IsGrayingOutPiles = false;
    public static final boolean IsFineDealSupported = false;
}
