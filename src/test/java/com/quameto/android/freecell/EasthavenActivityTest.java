/*
 * Robolectric tests of the Easthaven game that drive it both through real touch events and through
 * its engine methods. start deals a reproducible game by storing a CUSTOM preset and a seed before
 * the activity is built. tap and drag send touches at a card's on-screen position, place
 * rearranges decks directly to set up a position, find locates a card by suit and value, and
 * layout renders every deck as text so whole positions can be compared. Most tests arrange a
 * position, call saveUndo so undo and the move count start there, act, then check the decks, the
 * move count, undo and the stored statistics.
 */
package com.quameto.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EasthavenActivityTest {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static EasthavenActivity start(long seed) {
        // commit writes synchronously, so the preset and seed are stored before the activity reads
        // them during setup.
        prefs().edit().putString("presetMode", "CUSTOM").putLong("freecellseed", seed).commit();
        EasthavenActivity activity = Robolectric.buildActivity(EasthavenActivity.class).setup().get();
        // Runs any work the activity posted during setup before the test inspects the decks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void touch(CardGameActivity activity, int action, float x, float y) {
        // Pending main-thread work from the previous event finishes before the next event is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Down time 0 and meta state 0; x and y are in mainLayout's coordinates, the same space as
        // a card's layout position.
        activity.mainLayout.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static void tap(CardGameActivity activity, SolitaireCardRef card) {
        AbsoluteLayout.LayoutParams p = card.getPosition();
        // The 5-pixel offset puts the touch just inside the card's top-left corner.
        touch(activity, MotionEvent.ACTION_DOWN, p.x + 5, p.y + 5);
        touch(activity, MotionEvent.ACTION_UP, p.x + 5, p.y + 5);
    }

    static void drag(CardGameActivity activity, SolitaireCardRef card, SolitaireDeckRef to) {
        AbsoluteLayout.LayoutParams p = card.getPosition();
        touch(activity, MotionEvent.ACTION_DOWN, p.x + 5, p.y + 5);
        SolitaireCardRef top = to.getTopCard();
        // An empty target deck has no top card, so the drop aims at the deck's origin instead.
        int x = top != null ? top.getPosition().x : to._originX, y = top != null ? top.getPosition().y : to._originY;
        // Dropping 10 right of and 20 below the top card's corner puts the point over that card.
        touch(activity, MotionEvent.ACTION_MOVE, x + 10, y + 20);
        touch(activity, MotionEvent.ACTION_UP, x + 10, y + 20);
    }

    /**
     * Moves a card by the engine's own deck move, as a position the test sets up.
     */
    static void place(SolitaireCardRef card, SolitaireDeckRef to) {
        // The card is also turned face up and redrawn, so a card taken from a face-down spot
        // becomes playable.
        card._deckRef.moveCard(card, to);
        card._isFacedUp = true;
        card.setFacedParams();
    }

    static SolitaireCardRef find(CardGameActivity activity, int suit, int value) {
        // Searches the static list of every deck, so a card is found wherever it lies; the result
        // is null only if no deck holds it.
        for (SolitaireDeckRef deck : CardGameActivity.allDecks)
            for (SolitaireCardRef card : deck._cards)
                if (card._suit == suit && card._value == value)
                    return card;
        return null;
    }

    static List<String> layout(CardGameActivity activity) {
        List<String> result = new ArrayList<>();
        for (SolitaireDeckRef deck : CardGameActivity.allDecks) {
            StringBuilder cards = new StringBuilder();
            for (SolitaireCardRef card : deck._cards)
                cards.append(card._suit).append('/').append(card._value).append(card._isFacedUp ? "+ " : "- ");
            result.add(cards.toString());
        }
        return result;
    }

    @Test
    public void freshDealHasSevenPilesOfThreeAndTheRestInTheBase() {
        EasthavenActivity activity = start(7);
        int dealt = 0;
        // Cards left in the homes count as dealt, so piles and homes together must hold 21, and 52
        // − 21 = 31 remain in the base.
        for (SolitaireDeckRef home : activity.homeDecks)
            dealt += home._cards.size();
        for (SolitaireDeckRef pile : activity.dealedDecks) {
            assertTrue(pile.getTopCard()._isFacedUp);
            for (SolitaireCardRef card : pile._cards.subList(0, pile._cards.size() - 1))
                assertFalse(card._isFacedUp);
            dealt += pile._cards.size();
        }
        assertEquals(21, dealt);
        assertEquals(31, activity.baseDeck._cards.size());
        assertEquals(List.of(), activity.openedBaseDeck._cards);
        // The same seed deals the same layout, and seed 8 must deal a different one.
        assertEquals(layout(activity), layout(start(7)));
        assertFalse(layout(activity).equals(layout(start(8))));
    }

    @Test
    public void dragOntoAcceptingPileMovesTheRunAndARefusedDropFliesBack() {
        EasthavenActivity activity = start(3);
        SolitaireDeckRef from = activity.dealedDecks[0], to = activity.dealedDecks[1];
        SolitaireCardRef target = to.getTopCard();
        // a card one lower and of a suit that stacks on the target's goes onto pile 0's top
        if (target._value == 0) {
            target = find(activity, target._suit, 5);
            place(target, to);
        }
        // suitMap picks the stacking suit: suit 0 when the entry is true, otherwise suit 1; for a
        // target of value 7 this finds a 6.
        SolitaireCardRef card = find(activity, activity.suitMap[target._suit][0] ? 0 : 1, target._value - 1);
        place(card, from);
        activity.saveUndo();
        int moves = activity._movesCount;
        SolitaireDeckRef other = activity.dealedDecks[2];
        // Walks the piles from index 2 upward until one refuses the card; that pile is the target
        // for the refused drop.
        for (int i = 3; activity.isCardAcceptable(other, card); i++)
            other = activity.dealedDecks[i];
        AbsoluteLayout.LayoutParams before = card.getPosition();
        int x = before.x, y = before.y;

        // A refused drop leaves the card in its pile at its old position and counts no move.
        drag(activity, card, other);
        assertSame(from, card._deckRef);
        assertEquals(x, card.getPosition().x);
        assertEquals(y, card.getPosition().y);
        assertEquals(moves, activity._movesCount);

        // An accepted drop makes the card the top of to, leaves from's new top face up and counts
        // one move.
        drag(activity, card, to);
        assertSame(to, card._deckRef);
        assertSame(card, to.getTopCard());
        assertTrue(from.getTopCard()._isFacedUp);
        assertEquals(moves + 1, activity._movesCount);
    }

    @Test
    public void baseTapDealsOneCardToEachPileAndUndoTakesItBack() {
        EasthavenActivity activity = start(11);
        List<String> before = layout(activity);
        int[] sizes = new int[7];
        for (int i = 0; i < 7; i++)
            sizes[i] = activity.dealedDecks[i]._cards.size();
        int homes = 0;
        for (SolitaireDeckRef home : activity.homeDecks)
            homes -= home._cards.size();

        // A base tap deals one card to each of the seven piles, so 31 − 7 = 24 stay in the base;
        // cards that went home are summed with the pile growth to make 7.
        tap(activity, activity.baseDeck.getTopCard());

        assertEquals(24, activity.baseDeck._cards.size());
        int piles = 0;
        for (int i = 0; i < 7; i++)
            piles += activity.dealedDecks[i]._cards.size() - sizes[i];
        for (SolitaireDeckRef home : activity.homeDecks)
            homes += home._cards.size();
        assertEquals(7, piles + homes);
        assertEquals(1, activity._movesCount);

        // Only the start position was saved, so one undo restores it exactly and a second finds
        // nothing.
        assertTrue(activity.loadUndo());
        assertEquals(before, layout(activity));
        assertFalse(activity.loadUndo());
    }

    @Test
    public void doubleTapSendsACardHomeAndLowCardsGoHomeByThemselves() {
        EasthavenActivity activity = start(5);
        SolitaireDeckRef home = activity.homeDecks[0];
        // the ace and two of suit 0 are home, the three on a pile waits for the other colour
        for (int value = 0; value < 2; value++) {
            SolitaireCardRef low = find(activity, 0, value);
            // Cards already in a home deck (type 2 in these checks) are left where they are.
            if (low._deckRef._deckType != 2)
                place(low, home);
        }
        SolitaireCardRef three = find(activity, 0, 2);
        place(three, activity.dealedDecks[3]);
        activity.saveUndo();
        SolitaireCardRef ace = find(activity, 1, 0);
        if (ace._deckRef._deckType != 2)
            place(ace, activity.dealedDecks[4]);

        // A single tap leaves the three on its pile; the second tap, making a double tap, moves it
        // onto the home holding suit 0's ace.
        tap(activity, three);
        assertSame(activity.dealedDecks[3], three._deckRef);
        tap(activity, three);
        assertSame(find(activity, 0, 0)._deckRef, three._deckRef);
        assertSame(three, three._deckRef.getTopCard());
        // the double tap's automatic moves took the ace home too
        assertEquals(2, find(activity, 1, 0)._deckRef._deckType);
    }

    @Test
    public void undoAcrossAFlipTurnsTheCardBackDown() {
        EasthavenActivity activity = start(9);
        // Nothing is undoable before any saveUndo.
        assertFalse(activity.loadUndo());
        SolitaireDeckRef pile = activity.dealedDecks[6];
        SolitaireCardRef top = pile.getTopCard(), below = pile._cards.get(pile._cards.size() - 2);
        assertFalse(below._isFacedUp);
        SolitaireDeckRef home = activity.homeDecks[0];
        home.clear();
        // an ace on the pile's top goes home on a double tap and turns the card below
        SolitaireCardRef ace = find(activity, top._suit, 0);
        // When the top is not the ace, the ace is put on the pile by hand and the old top becomes
        // the face-down card beneath it.
        if (ace != top) {
            ace._deckRef.removeCard(ace);
            pile._cards.add(ace);
            ace._deckRef = pile;
            ace._isFacedUp = true;
            below = top;
            below._isFacedUp = false;
            below.setFacedParams();
        }
        // Clearing the lists makes the next saveUndo the only step, so the second loadUndo must
        // fail.
        activity.movesList.clear();
        activity.undoSteps.clear();
        activity.saveUndo();
        // Sending the ace home uncovers below, which turns face up; undo has to turn it down
        // again.
        activity.moveCardToHome(home, ace);
        assertTrue(below._isFacedUp);
        assertTrue(activity.loadUndo());
        assertSame(pile, ace._deckRef);
        assertFalse(below._isFacedUp);
        assertFalse(activity.loadUndo());
    }

    @Test
    public void finishingCountsTheWinAndShowsTheAchievements() {
        EasthavenActivity activity = start(2);
        // Fifty-one cards go to their homes by suit; only suit 3's king stays out, on pile 0.
        for (int suit = 0; suit < 4; suit++)
            for (int value = 0; value < 13; value++) {
                SolitaireCardRef card = find(activity, suit, value);
                if (suit < 3 || value < 12)
                    place(card, activity.homeDecks[suit]);
            }
        SolitaireCardRef king = find(activity, 3, 12);
        place(king, activity.dealedDecks[0]);
        activity.saveUndo();

        // Two taps make a double tap, which sends the king home and finishes the game.
        tap(activity, king);
        tap(activity, king);

        // Ten points per card: 52 cards give 520, the same value stored as the StandardBy1 high
        // score.
        assertEquals(52, activity.getScore() / 10);
        assertEquals(1, prefs().getInt("freecellWon", 0));
        assertEquals(2, prefs().getInt("freecellPlayed", 0));
        assertEquals(520, prefs().getInt("freecellHiScoreStandardBy1", 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        String message = shadowOf(dialog).getMessage().toString();
        // The win message has to name the 500-point achievement and not the 1000-point one.
        assertTrue(message, message.contains("Game won") && message.contains("500 points"));
        assertFalse(message.contains("1000 points"));

        // a won game takes no undo
        assertFalse(activity.loadUndo());
        assertEquals(52, activity.getScore() / 10);
    }

    @Test
    public void rulesRefuseWhatEasthavenDoesNotAllow() {
        EasthavenActivity activity = start(6);
        SolitaireDeckRef home = activity.homeDecks[0], pile = activity.dealedDecks[0], empty = activity.dealedDecks[1];
        // Emptying home 0 and pile 1 gives an empty home and an empty pile to test against.
        home.clear();
        empty.clear();
        SolitaireCardRef ace = find(activity, 0, 0), two = find(activity, 0, 1), otherTwo = find(activity, 1, 1);
        SolitaireCardRef king = find(activity, 2, 12), queen = find(activity, 2, 11);
        place(two, pile);
        // A two cannot start a home.
        assertFalse(activity.isCardAcceptable(home, two));
        place(ace, pile);
        assertTrue(activity.isCardAcceptable(home, ace));
        // only a pile's top card goes home
        assertFalse(activity.isCardAcceptable(home, two));
        place(ace, home);
        // With suit 0's ace home, only suit 0's two follows it; suit 1's two is refused.
        assertFalse(activity.isCardAcceptable(home, otherTwo));
        assertTrue(activity.isCardAcceptable(home, two));
        // an empty pile takes a king only, and a queen needs a king of a suit that stacks on it
        assertFalse(activity.isCardAcceptable(empty, queen));
        assertTrue(activity.isCardAcceptable(empty, king));
        place(king, empty);
        assertFalse(activity.isCardAcceptable(empty, queen));
        assertTrue(activity.isCardAcceptable(empty, find(activity, 0, 11)));
    }

    @Test
    public void dragFromARunMovesTheRunWhole() {
        EasthavenActivity activity = start(12);
        SolitaireDeckRef from = activity.dealedDecks[0], to = activity.dealedDecks[1];
        // The nine, eight and seven alternate between suits 0 and 1, so each one stacks on the
        // card before it.
        SolitaireCardRef nine = find(activity, 0, 9), eight = find(activity, 1, 8), seven = find(activity, 0, 7);
        place(nine, to);
        place(eight, from);
        place(seven, from);
        activity.saveUndo();
        // The seven does not fit on the nine but the eight under it does, so the drag moves the
        // eight-and-seven run onto the nine.
        drag(activity, seven, to);
        assertEquals(List.of(nine, eight, seven), to._cards.subList(to._cards.size() - 3, to._cards.size()));
    }
}
