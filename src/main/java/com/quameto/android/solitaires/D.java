package com.quameto.android.solitaires;

/**
 * Flags of the game this build plays; Easthaven is none of these.
 */
public class D {
    public static boolean klondikeGame = false;
    public static boolean pyramidGame = false;
    public static boolean spiderGame = false;
    public static boolean spideretteGame = false;
    public static boolean gladiatorGame = false;
    public static boolean freecellGame = false;

    /**
     * Card sizes, smallest first; an index here is a resolution index of CardsParameters.
     */
    public static final int[] cardWidthForResolution = { 37, 40, 56, 60, 84, 90, 100, 112, 120, 130, 140, 150, 160, 170, 180, 195, 210, 225 };
    public static final int[] cardHeightForResolution = { 57, 60, 86, 90, 129, 135, 150, 168, 180, 195, 210, 225, 240, 255, 270, 292, 315, 338 };
}
