/*
 * Declares the hooks through which one game's rules answer the engine: creating decks and cards,
 * dealing, clicks, drop checks, undo, automatic moves to home and scoring. preInit is the entry
 * point and runs init. The three super methods call A's matching methods, so a game that overrides
 * dropCards, loadUndo or autoHomeMove can still fall back to them.
 */
package com.quameto.android.freecell;

import java.util.ArrayList;

/**
 * Rules of one game, loaded by StubActivity, which forwards the engine's hooks here. The super*
 * methods reach the engine's own behaviour.
 */
public abstract class ExternalGame {
    protected StubActivity A;

    public void preInit(StubActivity activity) {
        init(activity);
    }

    public abstract void init(StubActivity activity);

    public abstract void onCreateDecks();

    public abstract void onCreateAllCards();

    public abstract void onDealCards();

    public abstract void onCardDoubleClick(SolitaireCardRef card);

    public abstract void onCardClick(SolitaireCardRef card);

    public abstract void onBaseClick(SolitaireDeckRef deck);

    public abstract void onEmptyBaseClick();

    public abstract SolitaireCardRef onGetBottomCard(SolitaireCardRef card);

    public abstract int onGetDropIndex(SolitaireDeckRef destination, SolitaireDeckRef source, int index);

    public abstract boolean checkForNoMoves();

    public abstract boolean isGameFinished();

    public abstract boolean isCardAcceptable(SolitaireDeckRef deckRef, SolitaireCardRef cardRef);

    public abstract int tryCardToHome(SolitaireCardRef card);

    public abstract boolean dropCards(SolitaireCardRef startingCard);

    public abstract boolean loadUndo();

    public abstract void autoHomeMove();

    /**
     * Both forms of autoHomeMove are abstract, so every game must implement both.
     */
    public abstract void autoHomeMove(boolean initial);

    /**
     * The parameters carry the finished game's scoring mode, deal setting, points, and its
     * rotation, move and second counts.
     */
    public abstract ArrayList<Integer> calculateAchievement(boolean isScoringVegas, int dealBy, long points, int rotationsCount, int movesCount, int secCount);

    public abstract boolean forceAutoPlacement();

    public boolean superDropCards(SolitaireCardRef card) {
        return A.superDropCards(card);
    }

    public boolean superLoadUndo() {
        return A.superLoadUndo();
    }

    public void superAutoHomeMove(boolean initial) {
        A.superAutoHomeMove(initial);
    }
}
