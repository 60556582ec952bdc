package com.quameto.android.freecell;

/**
 * Build switches and shared markers of the freecell package.
 */
public class D {
    public static boolean CRASH_REPORT = true;
    /**
     * Card reference of the base deck's empty slot view.
     */
    public static SolitaireCardRef EMPTY_BASE_REF = new SolitaireCardRef();
}
