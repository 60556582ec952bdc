package com.quameto.android.solitaires;

/**
 * Puts the colour settings into the running game: the border colour is drawn into the card back
 * and the deck frames, so the game loads its bitmaps again.
 */
public class RuntimeColoring {
    public static RuntimeColoring runtimeColoring = new RuntimeColoring();

    public void initColors() {
        Utils.applyNewColorTheme();
    }
}
