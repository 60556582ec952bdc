package com.quameto.android.solitaires;

import android.app.Activity;

import com.quameto.android.freecell.CardGameActivity;

/**
 * Gives the running game the card set for its card size: a downloaded or generated sheet in the
 * files dir, else the bundled one.
 */
public class CardsetProvider {
    /**
     * Runs onUpdated, if given, once the game has its card set.
     */
    public static void updateCurrentCardset(Activity activity, Runnable onUpdated) {
        CardGameActivity game = CardGameActivity.runningGame;
        if (game != null)
            game.reloadBitmaps();
        if (onUpdated != null)
            onUpdated.run();
    }
}
