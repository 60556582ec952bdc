package com.quameto.android.freecell;

/**
 * One recorded change: a card moved between decks, or turned in place (same deck and index at
 * both ends). Indexes are deck indexes in CardGameActivity.allDecks and card positions in them.
 */
public class Move {
    final int _deckFromIndex;
    final int _cardIndex;
    final boolean _deckFromFaced;
    final int _deckToIndex;
    final int _cardToIndex;
    final boolean _deckToFaced;

    public Move(int deckFromIndex, int cardIndex, boolean deckFromFaced, int deckToIndex, int cardToIndex, boolean deckToFaced) {
        _deckFromIndex = deckFromIndex;
        _cardIndex = cardIndex;
        _deckFromFaced = deckFromFaced;
        _deckToIndex = deckToIndex;
        _cardToIndex = cardToIndex;
        _deckToFaced = deckToFaced;
    }
}
