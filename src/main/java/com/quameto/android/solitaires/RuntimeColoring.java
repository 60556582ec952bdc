package com.quameto.android.solitaires;

import com.quameto.android.freecell.CardGameActivity;

/**
 * Puts the colour settings into the running game: the border colour is drawn into the card back
 * and the deck frames.
 */
public class RuntimeColoring {
    public static RuntimeColoring runtimeColoring = new RuntimeColoring();

    public void initColors() {
        CardGameActivity game = CardGameActivity.runningGame;
        if (game != null)
            game.reloadBitmaps();
    }
}
