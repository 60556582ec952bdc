/*
 * Models one playing card on screen: its suit and value, its face state, a highlight state and the
 * view that draws it. The constructor builds a SolitaireImageView, links it back to this card and
 * adds it to the activity's main layout. Position and face changes go through moveTo and
 * setFacedUp. Both either apply the change at once or start the shared CardAnimation, depending on
 * the activity's _canAnimate and _autoMoveInProgress flags. setFacedUp also appends a Move to the
 * activity's movesList.
 */
package com.quameto.android.freecell;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;

import java.util.Random;

public class SolitaireCardRef {
    /**
     * Not read or written anywhere in this class.
     */
    Bitmap _bitmapFacedUp;
    public SolitaireImageView _imageView;
    public SolitaireDeckRef _deckRef;
    public Runnable _landingAction;
    public int _suit;
    public int _value;
    public boolean _isFacedUp;
    /**
     * This flag informs that the card is shown faced up.
     * It can differ from _isFacedUp (e.g. during the flipping animation).
     */
    public boolean _shownFacedUp;
    /**
     * One of NORMAL, ACTIVE, INACTIVE, DISABLED or DESTINATION; it decides the paint's color
     * filter and alpha.
     */
    int _state;
    /////// Animation ///////
    CardAnimation _cardAnimation;
    /**
     * Built in the constructor but not started here.
     */
    ScaleAnimation _finAnimation;
    public static final int NORMAL = 0;
    public static final int ACTIVE = 1;
    public static final int INACTIVE = 2;
    public static final int DISABLED = 3;
    public static final int DESTINATION = 4;
    /**
     * Supplies animation flags, the interpolator, the random source, the moves list and the layout
     * the view lives in.
     */
    CardGameActivity _activity;

    public SolitaireCardRef() {
    }

    public SolitaireCardRef(int suit, int value, int x, int y, Boolean faced, CardGameActivity activity) {
        _state = NORMAL;
        _activity = activity;
        _suit = suit;
        _value = value;
        // One pixel larger than the card in each direction, matching the size
        // SolitaireImageView.onMeasure reports.
        SolitaireImageView imageCard = new SolitaireImageView(0, 0,
                CardGameActivity.CARD_WIDTH + 1, CardGameActivity.CARD_HEIGHT + 1, activity);
        imageCard.setDrawingCacheEnabled(false);
        imageCard._cardRef = this;
        _imageView = imageCard;
        // The view was created at (0, 0), so setPosition moves it to (x, y) unless both are zero.
        setPosition(x, y);
        _isFacedUp = faced;
        setFacedParams();
        _landingAction = null;
        // Animations setup.
        CardAnimation moveAnimation = new CardAnimation(this);
        moveAnimation.setDuration(250);
        moveAnimation.setInterpolator(_activity._linearInterpolator);
        _cardAnimation = moveAnimation;
        Random random = _activity.random;
        // Shrinks the card to nothing around its centre; with REVERSE and infinite repeats it then
        // grows back and pulses indefinitely.
        ScaleAnimation finAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, CardGameActivity.CARD_WIDTH / 2, CardGameActivity.CARD_HEIGHT / 2);
        // Duration and start offset are each random in 300..1299 ms, so cards pulse out of step
        // with each other.
        finAnimation.setDuration(random.nextInt(1000) + 300);
        finAnimation.setStartOffset(random.nextInt(1000) + 300);
        finAnimation.setFillAfter(true);
        finAnimation.setRepeatCount(-1);
        finAnimation.setRepeatMode(Animation.REVERSE);
        finAnimation.setInterpolator(_activity._linearInterpolator);
        _finAnimation = finAnimation;
        activity.mainLayout.addView(imageCard);
    }

    /**
     * Only acts on a real change, so repeated calls cost nothing. INACTIVE is the only state that
     * lowers alpha (to 96), which is why every branch restores 255 only when leaving INACTIVE.
     * Entering INACTIVE clears the filter unless coming from NORMAL. Entering NORMAL from INACTIVE
     * only restores alpha, since that filter was already cleared.
     */
    public void setCardState(int state) {
        int oldState = _state;
        if (oldState != state) {
            _state = state;
            Paint cardPaint = _imageView._paint;
            switch (state) {
                case ACTIVE:
                    cardPaint.setColorFilter(CardGameActivity._cardColorFilter);
                    if (oldState == INACTIVE) {
                        cardPaint.setAlpha(255);
                    }
                    break;
                case INACTIVE:
                    cardPaint.setAlpha(96);
                    if (oldState != NORMAL) {
                        cardPaint.setColorFilter(null);
                    }
                    break;
                case DISABLED:
                    cardPaint.setColorFilter(CardGameActivity._cardColorFilter_d);
                    if (oldState == INACTIVE) {
                        cardPaint.setAlpha(255);
                    }
                    break;
                case DESTINATION:
                    cardPaint.setColorFilter(CardGameActivity._cardColorFilter_dest);
                    if (oldState == INACTIVE) {
                        cardPaint.setAlpha(255);
                    }
                    break;
                case NORMAL:
                    if (oldState == INACTIVE) {
                        cardPaint.setAlpha(255);
                    } else {
                        cardPaint.setColorFilter(null);
                    }
                    break;
            }
            _imageView.invalidate();
        }
    }

    /**
     * Picks the sheet cell to draw: column = suit, row = value. With large cards, values above 6
     * wrap into columns 4 and up. For example, suit 2 value 9 gives column 6, row 2. Face-down
     * cards use the cell at (0, 0) of the back image.
     */
    public void setFacedParams() {
        if (_isFacedUp) {
            int posX = _suit;
            int posY = _value;
            if (posY > 6 && _activity._isLargeCards) {
                posX += 4;
                posY -= 7;
            }
            _imageView._srcRect.offsetTo(posX * CardGameActivity.CARD_WIDTH, posY * CardGameActivity.CARD_HEIGHT);
        } else {
            _imageView._srcRect.offsetTo(0, 0);
        }
        _shownFacedUp = _isFacedUp;
    }

    /**
     * Needs _deckRef to be set. The Move records the same deck and card index on both sides, with
     * only the faced flag differing. Without animation the face switches immediately. Otherwise
     * only the animation is started and _shownFacedUp is left as it was.
     */
    public void setFacedUp(boolean value) {
        if (value != _isFacedUp) {
            SolitaireDeckRef deckRef = _deckRef;
            int deckIndex = deckRef.getIndex();
            boolean prevFaced = _isFacedUp;
            int cardIndex = deckRef._cards.indexOf(this);
            boolean newFaced = value;
            _isFacedUp = newFaced;
            Move turnMove = new Move(deckIndex, cardIndex, prevFaced, deckIndex, cardIndex, newFaced);
            _activity.movesList.add(turnMove);
            CardAnimation _animation = _cardAnimation;
            if (!_activity._canAnimate) {
                setFacedParams();
                _animation._faced = value;
                _imageView.invalidate();
            } else {
                // 100 ms for auto-moves in power-saving mode, 200 ms for other auto-moves, 250 ms
                // otherwise.
                long duration = _activity._autoMoveInProgress ?
                        _activity._isPowerSaving ? 100 : 200 : 250;
                _animation.setDuration(duration);
                long offset = _activity._animationDelay;
                _animation.setStartOffset(offset);
                _imageView.startAnimation(_animation);
            }
        }
    }

    public void moveTo(int x, int y) {
        AbsoluteLayout.LayoutParams params = _imageView._params;
        // Auto-moves animate even when _canAnimate is false.
        Boolean animated = _activity._canAnimate || _activity._autoMoveInProgress;
        CardAnimation _animation = _cardAnimation;
        if (animated && (params.x != x || params.y != y)) {
            long duration = _activity._autoMoveInProgress ?
                    _activity._isPowerSaving ? 100 : 200 : 250;
            _animation.setDuration(duration);
            // Receives the old layout position, which is still current because setPosition runs
            // only after this.
            _animation.setNewPosition(params.x, params.y);
            _animation.setStartOffset(_activity._animationDelay);
            _imageView.startAnimation(_animation);
        } else if (!animated) {
            _animation._fromX = x;
            _animation._fromY = y;
            _animation._positionSet = false;
        }
        setPosition(x, y);
    }

    public void setPosition(int x, int y) {
        AbsoluteLayout.LayoutParams params = _imageView._params;
        // Skips setLayoutParams when nothing moved, avoiding a needless relayout request.
        if ((x != params.x) || (y != params.y)) {
            params.x = x;
            params.y = y;
            _imageView.setLayoutParams(params);
        }
    }

    public AbsoluteLayout.LayoutParams getPosition() {
        return _imageView._params;
    }

    /**
     * Without animation the action is posted to the layout's message queue and runs after the
     * current event. Otherwise it is kept in _landingAction for later.
     */
    public void executeOnLanding(Runnable action) {
        if (!_activity._canAnimate) {
            _activity.mainLayout.post(action);
            _landingAction = null;
        } else {
            _landingAction = action;
        }
    }
}
