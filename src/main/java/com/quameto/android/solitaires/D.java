package com.quameto.android.solitaires;

/**
 * Flags of the game this build plays; Easthaven is none of these.
 */
public class D {
    public static boolean klondikeGame = false;
    public static boolean pyramidGame = false;
    public static boolean spiderGame = false;
}
