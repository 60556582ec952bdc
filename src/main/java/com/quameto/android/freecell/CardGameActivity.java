/*
 * Runs a solitaire table on one screen: startNewGame seeds a Random, lets the subclass hooks build
 * decks and cards, shuffles them from openedBaseDeck into baseDeck, deals, plays automatic home
 * moves and closes the first undo step. Touches on mainLayout go through onTableTouch, which picks
 * up cards, tells taps from double taps and drags, and hands drops to dropCards. Every card
 * movement is recorded in movesList, and undoSteps marks where each user step ends so loadUndo can
 * revert a whole step. The static fields (allDecks, clickedView, bitmaps, card size) are shared
 * with the deck, card and view classes and are rebuilt on each deal.
 */
package com.quameto.android.freecell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quameto.android.solitaires.CardsParameters;
import com.quameto.android.solitaires.CustomMenuItem;
import com.quameto.android.solitaires.CustomMenuV2;
import com.quameto.android.solitaires.InitialGameState;
import com.quameto.android.solitaires.NewGameV3Dialog;
import com.quameto.android.solitaires.PresetMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The card table: builds the screen, deals from the deal settings, moves cards by touch, keeps
 * the undo steps and counts the results. The rules come from the hooks that a game overrides.
 */
public abstract class CardGameActivity extends Activity {
    public static String PREFIX = Startup_ad.PREFIX;
    public static boolean _dressMode;
    public static int CARD_WIDTH = 60;
    public static int CARD_HEIGHT = 90;
    public static int SCREEN_WIDTH = 480;
    /**
     * Translucent tints drawn over a card or deck image; the alpha byte sets how strongly each
     * state colours it, so deck tints show more than card tints.
     */
    public static ColorFilter _cardColorFilter = new PorterDuffColorFilter(0x6000c0ff, PorterDuff.Mode.SRC_ATOP);
    public static ColorFilter _cardColorFilter_d = new PorterDuffColorFilter(0x80808080, PorterDuff.Mode.SRC_ATOP);
    public static ColorFilter _cardColorFilter_dest = new PorterDuffColorFilter(0x6000ff40, PorterDuff.Mode.SRC_ATOP);
    public static ColorFilter _deckColorFilter = new PorterDuffColorFilter(0xa000c0ff, PorterDuff.Mode.SRC_ATOP);
    public static ColorFilter _deckColorFilter_dest = new PorterDuffColorFilter(0xa000ff40, PorterDuff.Mode.SRC_ATOP);
    public static Bitmap cardsSheetRef;
    public static Bitmap backImageRef;
    public static Bitmap elementsSheetRef;
    /**
     * Set by the view the user touched before the table's touch listener runs; onTableTouch reads
     * it to know which card was hit and clears it when a gesture ends.
     */
    public static SolitaireImageView clickedView;
    public static RoundedBitmap round = new RoundedBitmap();
    /**
     * Every deck of the deal; a deck's index here is the one its moves record.
     */
    public static final ArrayList<SolitaireDeckRef> allDecks = new ArrayList<SolitaireDeckRef>();
    /**
     * The game screen in use, if any.
     */
    public static CardGameActivity runningGame;

    ExternalGame game;
    boolean _initialized;
    public boolean _secondaryInitDone;
    public Bitmap backgroundBitmapRef;
    public int _backGroundColor = 0xff0b5a2a;
    public Interpolator _linearInterpolator = new LinearInterpolator();
    public Random random = new Random();
    public AbsoluteLayout mainLayout;
    /**
     * Every card movement of the deal, oldest first; loadUndo pops from the end, so moves must be
     * appended in the order they happen.
     */
    public final ArrayList<Move> movesList = new ArrayList<Move>();
    /**
     * Sizes of movesList at the end of each user step; the first closes the deal.
     */
    final ArrayList<Integer> undoSteps = new ArrayList<Integer>();
    public boolean _isLargeCards;
    public boolean _canAnimate;
    public boolean _autoMoveInProgress;
    public boolean _isPowerSaving;
    public long _animationDelay;
    public boolean _isInteractionDisabled;
    public boolean _revertInProgress;
    public SolitaireCardRef _draggingCard;
    public float _dragPointX, _dragPointY, _dragShiftsX, _dragShiftsY;
    public int _dealBy = 1;
    public boolean _hideGaps;
    public long _seed;
    public int _movesCount;
    long _startTime;
    boolean _dragged;
    SolitaireCardRef _selectedCard;
    SolitaireCardRef _lastTapCard;
    long _lastTapTime;
    TextView statusLine;
    CustomMenuV2 menu;
    int cardsSheetId;

    // Layout and contents of the game, set by the rules.
    public boolean[][] suitMap;
    /**
     * The rules set these in onCreateDecks; the engine itself reads only the deck references
     * below.
     */
    public int DEALED_DECKS, DECKS_GAP_X, DECKS_GAP_X_UP, DECKS_GAP_Y, SUITS_COUNT, VALUES_COUNT, HOME_DECKS, CARDS_COUNT;
    public SolitaireDeckRef[] homeDecks, dealedDecks;
    public SolitaireDeckRef baseDeck, openedBaseDeck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
        // The stored value is an orientation constant as text; "-1" is the unspecified
        // orientation, leaving the choice to the system.
        setRequestedOrientation(Integer.parseInt(getPrefs().getString(PREFIX + "screenOrientation", "-1")));
        SolitaireBackground background = new SolitaireBackground(this);
        background.setWillNotDraw(false);
        mainLayout = new AbsoluteLayout(this);
        // The listener always returns true so the table keeps receiving the MOVE and UP events of
        // a gesture it started.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTableTouch(event);
                return true;
            }
        });
        background.addView(mainLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusLine = new TextView(this);
        statusLine.setPadding(8, 4, 8, 4);
        background.addView(statusLine, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        menu = new CustomMenuV2(this, new CustomMenuV2.OnMenuItemSelectedListener() {
            @Override
            public void MenuItemSelectedEvent(CustomMenuItem selection) {
                onMenuItemSelected(selection.getId());
            }
        }, getLayoutInflater());
        menu.loadMenuItems();
        menu.init(background);
        menu.setMenuButtonEnabled(true);
        // Added last so the menu overlay lies above the table and the status line.
        background.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(background);
        // Set before the deal so code run from the hooks can already reach this screen through
        // runningGame.
        runningGame = this;
        startNewGame(false);
    }

    @Override
    protected void onDestroy() {
        if (runningGame == this)
            runningGame = null;
        super.onDestroy();
    }

    /**
     * The battery level and charging state go to the menu's title item with the clock.
     */
    final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Level as a percentage of scale; a missing or zero scale counts as 100. Example:
            // level 45 with scale 50 gives 90. Any non-zero plugged value means charging.
            menu.updateMenu(100f * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / (scale > 0 ? scale : 100),
                    intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once; onPause unregisters it, so both must stay paired.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        updateStatusBar();
        // A pending dress request is consumed here, once, by playing every card's finishing
        // animation when the table comes back.
        if (_dressMode) {
            _dressMode = false;
            for (SolitaireDeckRef deck : allDecks)
                for (SolitaireCardRef card : deck._cards)
                    card._imageView.startAnimation(card._finAnimation);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(batteryReceiver);
        menu.pause();
        super.onPause();
    }

    static final int NEW_GAME_REQUEST = 1;

    /**
     * The new-game panel answers 15086 for a new deal from the settings and 15085 for a replay of
     * this deal, or for the numbered deal that the settings now hold.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a matching result the table keeps the current deal. For 15085 a CUSTOM preset
        // deals from the stored seed, while any other preset replays the current _seed.
        if (requestCode == NEW_GAME_REQUEST && resultCode == 15086)
            startNewGame(false);
        else if (requestCode == NEW_GAME_REQUEST && resultCode == 15085) {
            InitialGameState state = new InitialGameState();
            state.loadParams();
            startNewGame(state.presetMode != PresetMode.CUSTOM);
        }
    }

    void onMenuItemSelected(int id) {
        switch (id) {
            case CustomMenuV2.NEWGAME_MENU_ID:
                // The current score goes to the panel; its answer arrives in onActivityResult
                // under NEW_GAME_REQUEST.
                startActivityForResult(new Intent(this, NewGameV3Dialog.class).putExtra("curScore", getScore()), NEW_GAME_REQUEST);
                break;
            case CustomMenuV2.UNDO_MENU_ID:
                loadUndo();
                break;
            case CustomMenuV2.OPTIONS_MENU_ID:
                Intent options = new Intent(this, Preferences.class);
                options.putExtra("CARD_WIDTH", CARD_WIDTH);
                options.putExtra("CARD_HEIGHT", CARD_HEIGHT);
                options.putExtra("CARDSET", cardsSheetId);
                // The option screen gets the card size and sheet in use so it can show matching
                // faces.
                options.putExtra("BACKS_PRESENT", false);
                startActivity(options);
                break;
            case CustomMenuV2.HELP_MENU_ID:
                startActivity(new Intent(this, Help.class));
                break;
            case CustomMenuV2.EXIT_MENU_ID:
                finish();
                break;
        }
    }

    SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Deals a new game from the deal settings, or the current seed again when replay is set.
     */
    public void startNewGame(boolean replay) {
        SharedPreferences prefs = getPrefs();
        InitialGameState state = new InitialGameState();
        state.loadParams();
        _dealBy = state.dealBy;
        // A replay keeps _seed as it is. Otherwise INCREMENTAL advances the stored seed and saves
        // it so the next deal gets the following number, CUSTOM uses the stored seed unchanged,
        // and any other mode draws a seed from 1 to 200000.
        if (!replay) {
            if (state.presetMode == PresetMode.INCREMENTAL) {
                state.seed++;
                state.storeParams(true);
                _seed = state.seed;
            } else if (state.presetMode == PresetMode.CUSTOM)
                _seed = state.seed;
            else
                _seed = new Random().nextInt(200000) + 1;
        }
        // All shuffling uses this generator, so the same seed and the same cards created in the
        // same order give the same deal.
        random = new Random(_seed);
        _isPowerSaving = prefs.getBoolean("powSave", false);
        // Animation stays off during the deal and end checks stay off until _secondaryInitDone is
        // set at the end, so dealing and early auto moves neither animate nor finish the game.
        _canAnimate = false;
        _secondaryInitDone = false;
        _isInteractionDisabled = false;
        _draggingCard = null;
        _selectedCard = null;
        clickedView = null;
        // Every trace of the previous deal is dropped: views, decks, moves and undo steps; deck
        // indices recorded in old moves would not match the new decks.
        mainLayout.removeAllViews();
        allDecks.clear();
        movesList.clear();
        undoSteps.clear();
        _movesCount = 0;
        Point size = new Point();
        CardsParameters.cardsParameters.updateCardsMetrics();
        CardsParameters.cardsParameters.getMaxCardDimensionForDevice(size);
        // The card size must be set before loadBitmaps, which builds file names and scales sheets
        // from it.
        CARD_WIDTH = size.x;
        CARD_HEIGHT = size.y;
        loadBitmaps();
        onCreateDecks();
        // openedBaseDeck must exist after onCreateDecks; it is added if the rules did not list it,
        // so it gets an index like every other deck.
        if (openedBaseDeck != null && !allDecks.contains(openedBaseDeck))
            allDecks.add(openedBaseDeck);
        // Each deck learns its position in allDecks, which is the index that Move records and that
        // loadUndo looks up.
        for (int i = 0; i < allDecks.size(); i++)
            allDecks.get(i).setIndex(i);
        updateLeftHanded();
        onCreateAllCards();
        // The hooks create the cards on openedBaseDeck; they are copied out, shuffled with the
        // seeded generator and stacked on baseDeck before onDealCards spreads them.
        ArrayList<SolitaireCardRef> cards = new ArrayList<SolitaireCardRef>(openedBaseDeck._cards);
        openedBaseDeck._cards.clear();
        Collections.shuffle(cards, random);
        for (SolitaireCardRef card : cards)
            baseDeck.addCard(card);
        baseDeck.lineUpCards();
        onDealCards();
        // undoSteps is still empty here, so automatic moves of the deal leave no step; saveUndo
        // then records the move count after them as the first step, which undo never crosses.
        autoHomeMove();
        saveUndo();
        // Counts the deal as played in the statistics that clearStats removes.
        prefs.edit().putInt(PREFIX + "Played", prefs.getInt(PREFIX + "Played", 1) + 1).apply();
        _startTime = SystemClock.elapsedRealtime();
        _canAnimate = !_isPowerSaving;
        _secondaryInitDone = true;
        updateStatusBar();
    }

    /**
     * The face sheet for the card size: a downloaded or generated one in the files dir wins over
     * the bundled one of that width; without either, the largest bundled one is scaled to the
     * size. The back is the chosen cell of the back sheet, or the saved custom back.
     */
    void loadBitmaps() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Example: a 60 by 90 card looks for "cardset60x90n.png", which also marks large cards,
        // then "cardset60x90.png".
        String size = CARD_WIDTH + "x" + CARD_HEIGHT;
        File large = new File(getFilesDir(), "cardset" + size + "n.png");
        File plain = new File(getFilesDir(), "cardset" + size + ".png");
        _isLargeCards = large.exists();
        cardsSheetRef = _isLargeCards || plain.exists() ? BitmapFactory.decodeFile((_isLargeCards ? large : plain).getPath()) : null;
        int[] widths = {90, 84, 60, 56, 40, 37};
        int[] sheets = {R.drawable.cards0, R.drawable.cards1, R.drawable.cards2, R.drawable.cards3, R.drawable.cards4, R.drawable.cards5};
        cardsSheetId = R.drawable.cards0;
        // Picks the bundled sheet drawn for exactly this width; any other width keeps cards0.
        for (int i = 0; i < widths.length; i++)
            if (widths[i] == CARD_WIDTH)
                cardsSheetId = sheets[i];
        if (cardsSheetRef == null) {
            _isLargeCards = false;
            cardsSheetRef = BitmapFactory.decodeResource(getResources(), cardsSheetId, options);
            // A sheet holds 4 columns and 13 rows of faces, so a sheet of the wrong width is
            // scaled to 4 × CARD_WIDTH by 13 × CARD_HEIGHT; a width of 70 gives 280 by 13 ×
            // CARD_HEIGHT.
            if (cardsSheetRef.getWidth() != 4 * CARD_WIDTH)
                cardsSheetRef = Bitmap.createScaledBitmap(cardsSheetRef, 4 * CARD_WIDTH, 13 * CARD_HEIGHT, true);
        }
        elementsSheetRef = BitmapFactory.decodeResource(getResources(), R.drawable.elements, options);
        int background = Integer.parseInt(getPrefs().getString("backgrSet", "0"));
        // Power saving skips the background image; otherwise the chosen one is stretched to the
        // screen size without filtering.
        backgroundBitmapRef = _isPowerSaving ? null : Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), BackgroundSettings.BACKGROUNDS[background], options),
                SCREEN_WIDTH, getResources().getDisplayMetrics().heightPixels, false);
        int backIndex = getPrefs().getInt(PREFIX + "backIndex", 0);
        Bitmap backs = BitmapFactory.decodeResource(getResources(), R.drawable.back, options);
        // Random backs take any back of the sheet; the user's own image ("cardsBack" 2) is the
        // saved custom back.
        if (getPrefs().getBoolean("rndCardBack", false))
            backIndex = new Random().nextInt(backs.getWidth() / 120);
        else if (getPrefs().getString("cardsBack", "0").equals("2"))
            backIndex = -1;
        backImageRef = null;
        if (backIndex == -1)
            backImageRef = BitmapFactory.decodeFile(new File(getFilesDir(), PREFIX + size + "customBack.png").getPath());
        // A missing or unreadable custom back, or a chosen cell, falls through here; -1 becomes
        // cell 0.
        if (backImageRef == null)
            backImageRef = round.getRoundedBitmap(this, backs,
                    Math.max(backIndex, 0), PREFIX, CARD_WIDTH, CARD_HEIGHT, false);
    }

    /**
     * Loads the bitmaps again from the settings and redraws the table with them; the faces are
     * cut again when the face sheet changes its layout.
     */
    public void reloadBitmaps() {
        // The old value is kept to see whether the new face sheet has a different layout, which is
        // the only case that needs the faces cut again.
        boolean largeCards = _isLargeCards;
        loadBitmaps();
        for (SolitaireDeckRef deck : allDecks) {
            if (deck._attributeImage.bitmap != null)
                deck.updateDeckAttribute();
            if (largeCards != _isLargeCards)
                for (SolitaireCardRef card : deck._cards)
                    card.setFacedParams();
        }
        updateStatusBar();
        ((View) mainLayout.getParent()).invalidate();
        // Every card and deck view repaints with the new bitmaps; the parent is invalidated for
        // the background.
        for (int i = 0; i < mainLayout.getChildCount(); i++)
            mainLayout.getChildAt(i).invalidate();
    }

    /**
     * Lays the decks and their cards out again for the left-handed setting.
     */
    public void updateLeftHanded() {
        boolean leftHanded = getPrefs().getBoolean(PREFIX + "leftHanded", false);
        for (SolitaireDeckRef deck : allDecks) {
            deck.setLeftHanded(leftHanded);
            deck.lineUpCards();
        }
    }

    public void updateStatusBar() {
        if (statusLine == null)
            return;
        // The default colour is opaque yellow.
        statusLine.setTextColor(getPrefs().getInt(PREFIX + "statusLineColor", 0xfffff000));
        statusLine.setText(getString(R.string.statusLine, _movesCount, getScore()));
    }

    /**
     * 10 points for each card on a home deck.
     */
    public int getScore() {
        // Example: home decks holding 13, 5 and 0 cards score 180. Without home decks the score is
        // 0.
        int score = 0;
        if (homeDecks != null)
            for (SolitaireDeckRef home : homeDecks)
                score += 10 * home._cards.size();
        return score;
    }

    void onTableTouch(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A card counts only when the touched view is a card; otherwise the deck under the
                // finger is looked up by position.
                SolitaireCardRef card = clickedView != null && !clickedView._isDeck ? clickedView._cardRef : null;
                SolitaireDeckRef deck = card != null ? card._deckRef : deckAt((int) x, (int) y);
                _dragged = false;
                // A touch on baseDeck never starts a drag: an empty base and a base with cards
                // each go to their own hook.
                if (deck != null && deck == baseDeck) {
                    clickedView = null;
                    if (baseDeck.getTopCard() == null)
                        onEmptyBaseClick();
                    else
                        onBaseClick(baseDeck);
                    return;
                }
                // Only a face-up card on an enabled deck that allows dragging can be picked up.
                if (card == null || !card._isFacedUp || !deck._deckEnabled || !deck._dragEnabled)
                    return;
                // The previous tapped card is kept only if this touch comes on the same card
                // within the double-tap timeout; ACTION_UP then treats the tap as a double tap.
                _lastTapCard = _lastTapTime + ViewConfiguration.getDoubleTapTimeout() >= event.getEventTime() && _lastTapCard == card ? card : null;
                // The rules may choose a lower card to lift with the touched one; the drag starts
                // from that card, and the finger offset from its corner is kept in _dragShifts.
                SolitaireCardRef bottom = onGetBottomCard(card);
                if (bottom == null)
                    bottom = card;
                AbsoluteLayout.LayoutParams position = bottom.getPosition();
                _dragShiftsX = x - position.x;
                _dragShiftsY = y - position.y;
                _dragPointX = x;
                _dragPointY = y;
                _draggingCard = bottom;
                _selectedCard = card;
                card.setCardState(SolitaireCardRef.ACTIVE);
                deck.takeCards(bottom);
                break;
            case MotionEvent.ACTION_MOVE:
                if (_draggingCard != null) {
                    // Once the finger has moved more than the touch slop in x plus y from the last
                    // drag point, the gesture stays a drag for good.
                    _dragged |= Math.abs(x - _dragPointX) + Math.abs(y - _dragPointY) > ViewConfiguration.get(this).getScaledTouchSlop();
                    if (_dragged) {
                        _dragPointX = x;
                        _dragPointY = y;
                        // Lining up the source deck redraws it with the lifted cards at the new
                        // drag point.
                        _draggingCard._deckRef.lineUpCards();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                clickedView = null;
                SolitaireCardRef dragging = _draggingCard;
                if (dragging == null)
                    return;
                SolitaireCardRef tapped = _selectedCard;
                resetSelection();
                // A drag that no deck accepts returns the cards to their deck; a plain tap also
                // returns them first and then runs the click or double-click hook.
                if (_dragged) {
                    if (!dropCards(dragging))
                        dragging._deckRef.lineUpCards();
                } else {
                    _draggingCard = null;
                    dragging._deckRef.lineUpCards();
                    if (_lastTapCard == tapped) {
                        _lastTapCard = null;
                        onCardDoubleClick(tapped);
                    } else {
                        // The first tap on a card arms the double tap with this card and its time.
                        _lastTapCard = tapped;
                        _lastTapTime = event.getEventTime();
                        onCardClick(tapped);
                    }
                }
                break;
        }
    }

    SolitaireDeckRef deckAt(int x, int y) {
        Rect rect = new Rect();
        // The first deck in allDecks whose rectangle holds the point wins where decks overlap.
        for (SolitaireDeckRef deck : allDecks) {
            deck.getRect(rect);
            if (rect.contains(x, y))
                return deck;
        }
        return null;
    }

    public void resetSelection() {
        if (_selectedCard != null)
            _selectedCard.setCardState(SolitaireCardRef.NORMAL);
        _selectedCard = null;
    }

    public void initSelectedDeck() {
        for (SolitaireDeckRef deck : allDecks)
            deck.setDeckState(SolitaireDeckRef.NORMAL);
    }

    public void incrementUserMoves() {
        _movesCount++;
        updateStatusBar();
    }

    /**
     * Closes the current user step; a step without moves is not kept.
     */
    public void saveUndo() {
        int size = movesList.size();
        // Example: with undoSteps [3, 5] and 8 moves recorded, 8 is added; with 5 moves nothing
        // changes, so an empty step cannot be undone.
        if (undoSteps.isEmpty() || undoSteps.get(undoSteps.size() - 1) != size)
            undoSteps.add(size);
    }

    /**
     * Reverts the moves of the last user step, newest first. False when there is none, or when
     * the game is finished.
     */
    public boolean loadUndo() {
        int steps = undoSteps.size();
        // The first entry closes the deal, so at least two entries are needed. A finished game
        // also disables undo.
        if (steps < 2 || _isInteractionDisabled)
            return false;
        // Example: undoSteps [3, 5, 8] with 8 moves drops the 8 and reverts moves 7, 6 and 5,
        // leaving [3, 5].
        int from = undoSteps.get(steps - 2);
        undoSteps.remove(steps - 1);
        _revertInProgress = true;
        for (int i = movesList.size() - 1; i >= from; i--) {
            Move move = movesList.remove(i);
            SolitaireDeckRef fromDeck = allDecks.get(move._deckFromIndex);
            SolitaireDeckRef toDeck = allDecks.get(move._deckToIndex);
            // Reverting newest first means each card is still where its move left it, at
            // _cardToIndex of the target deck.
            SolitaireCardRef card = toDeck._cards.get(move._cardToIndex);
            // A move that only turned the card stays in place and only restores the face below.
            if (fromDeck != toDeck || move._cardIndex != move._cardToIndex) {
                toDeck.removeCard(card);
                fromDeck._cards.add(move._cardIndex, card);
                card._deckRef = fromDeck;
                fromDeck.takeCards(card);
                toDeck.lineUpCards();
                fromDeck.lineUpCards();
            }
            card._isFacedUp = move._deckFromFaced;
            // The animation's face is synced too, so CardAnimation does not flip the card again at
            // half time.
            card._cardAnimation._faced = card._isFacedUp;
            card.setFacedParams();
            card._imageView.invalidate();
        }
        _revertInProgress = false;
        updateStatusBar();
        return true;
    }

    /**
     * Moves the dragged card and those above it onto the deck under them that takes them; the
     * cards fly back when none does.
     */
    public boolean dropCards(SolitaireCardRef card) {
        SolitaireDeckRef source = card._deckRef;
        int index = source._cards.indexOf(card);
        Rect cardRect = new Rect(), deckRect = new Rect();
        card._imageView.getRect(cardRect);
        SolitaireDeckRef target = null;
        int targetIndex = -1, bestArea = 0;
        for (SolitaireDeckRef deck : allDecks) {
            // The source deck and decks that refuse cards or are disabled are never targets.
            if (deck == source || !deck._acceptsCards || !deck._deckEnabled)
                continue;
            deck.getRect(deckRect);
            // intersect replaces deckRect with the overlap, so area is the overlap area: a 40 by
            // 90 overlap (3600) wins over a 20 by 90 one (1800).
            if (!deckRect.intersect(cardRect))
                continue;
            int area = deckRect.width() * deckRect.height();
            // A negative index from the rules means this deck refuses the cards.
            int dropIndex = onGetDropIndex(deck, source, index);
            if (dropIndex >= 0 && area > bestArea) {
                bestArea = area;
                target = deck;
                targetIndex = dropIndex;
            }
        }
        _draggingCard = null;
        if (target == null)
            return false;
        // The cards from the drop index to the top of the source are copied first, because
        // moveCard changes the source list while they move; their order is kept.
        ArrayList<SolitaireCardRef> moving = new ArrayList<SolitaireCardRef>(source._cards.subList(targetIndex, source._cards.size()));
        for (SolitaireCardRef moved : moving)
            source.moveCard(moved, target);
        source.lineUpCards();
        turnTopCard(source);
        incrementUserMoves();
        // The step is closed before the automatic moves, which then extend it so one undo reverts
        // both.
        saveUndo();
        autoHomeMove();
        return true;
    }

    /**
     * A pile whose top card lies face down turns it up.
     */
    void turnTopCard(SolitaireDeckRef deck) {
        SolitaireCardRef top = deck.getTopCard();
        // The card is turned only on decks of type 3.
        if (deck._deckType == 3 && top != null && !top._isFacedUp)
            top.setFacedUp(true);
    }

    /**
     * Sends the card home; a user's move counts and closes a step, an automatic one joins the
     * current step.
     */
    public void moveCardToHome(SolitaireDeckRef home, SolitaireCardRef card) {
        SolitaireDeckRef source = card._deckRef;
        source.moveCard(card, home);
        turnTopCard(source);
        // An automatic move is neither counted nor closes a step; autoHomeMove adds it to the last
        // step itself.
        if (!_autoMoveInProgress) {
            incrementUserMoves();
            saveUndo();
        }
    }

    public void autoHomeMove() {
        autoHomeMove(false);
    }

    /**
     * Offers the top cards of the decks that allow it to the home decks until none moves. The
     * moves join the last step. Then checks for the end of the game.
     */
    public void autoHomeMove(boolean initial) {
        boolean moved = false, again = true;
        _autoMoveInProgress = true;
        // Moving a card can free a card on a deck already visited, so passes repeat until a whole
        // pass moves nothing.
        while (again) {
            again = false;
            for (SolitaireDeckRef deck : allDecks) {
                SolitaireCardRef top = deck.getTopCard();
                if (deck._autoHomeEnabled && top != null && top._isFacedUp && tryCardToHome(top) > 0)
                    again = moved = true;
            }
        }
        _autoMoveInProgress = false;
        // The last step's end moves to the current move count, so the automatic moves are undone
        // with the step before them.
        if (moved && !undoSteps.isEmpty())
            undoSteps.set(undoSteps.size() - 1, movesList.size());
        updateStatusBar();
        // The end check waits for the deal to finish and runs only once, as onGameFinished
        // disables interaction.
        if (_secondaryInitDone && !_isInteractionDisabled && isGameFinished())
            onGameFinished();
    }

    /**
     * Counts the win and the score, and shows the achievements.
     */
    void onGameFinished() {
        _isInteractionDisabled = true;
        SharedPreferences prefs = getPrefs();
        int score = getScore();
        int seconds = (int) ((SystemClock.elapsedRealtime() - _startTime) / 1000);
        // High scores are kept per number of cards dealt at once; the missing-key default of
        // Integer.MIN_VALUE makes any first win a record.
        String scoreKey = PREFIX + "HiScoreStandardBy" + _dealBy;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFIX + "Won", prefs.getInt(PREFIX + "Won", 0) + 1);
        if (score > prefs.getInt(scoreKey, Integer.MIN_VALUE))
            editor.putInt(scoreKey, score);
        editor.apply();
        StringBuilder message = new StringBuilder(getString(R.string.gameWon, score));
        if (game != null)
            for (int achievement : game.calculateAchievement(false, _dealBy, score, 0, _movesCount, seconds))
                message.append("\n").append(getString(achievement));
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.okBut, null).show();
    }

    public static void clearStats(Context ctx, String prefix) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // Removes both plain and timed high scores of each mode for deal-by values 1 to 4, then
        // the played and won counts.
        for (int i = 1; i <= 4; i++)
            for (String mode : new String[]{"Standard", "Vegas", "Simple"}) {
                editor.remove(prefix + "HiScore" + mode + "By" + i);
                editor.remove(prefix + "HiScore" + mode + "By" + i + "Timed");
            }
        editor.remove(prefix + "Played").remove(prefix + "Won").apply();
    }

    // Hooks of the rules; the engine's own behaviour is above.
    public void onCreateDecks() {
    }

    public void onCreateAllCards() {
    }

    public void onDealCards() {
    }

    public void onCardDoubleClick(SolitaireCardRef card) {
    }

    public void onCardClick(SolitaireCardRef card) {
    }

    public void onBaseClick(SolitaireDeckRef base) {
    }

    public void onEmptyBaseClick() {
    }

    /**
     * Default: the touched card itself is the lowest card lifted.
     */
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
        return card;
    }

    /**
     * Default: the dragged card and all above it move; a negative value refuses the drop.
     */
    public int onGetDropIndex(SolitaireDeckRef place, SolitaireDeckRef where, int whereIndex) {
        return whereIndex;
    }

    public boolean checkForNoMoves() {
        return false;
    }

    /**
     * Default never reports an end, so a game that does not override it is never counted as won.
     */
    public boolean isGameFinished() {
        return false;
    }

    public boolean isCardAcceptable(SolitaireDeckRef toDeck, SolitaireCardRef fromCard) {
        return false;
    }

    /**
     * autoHomeMove treats any result above 0 as a card moved home.
     */
    public int tryCardToHome(SolitaireCardRef card) {
        return 0;
    }
}
