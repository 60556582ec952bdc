/*
 * Manages one pile of cards: its list of SolitaireCardRef in bottom-to-top order, its screen
 * origin, and the offsets used to fan the cards out. A deck owns an attribute image view at its
 * origin that shows the empty-pile picture and is tinted when the deck is empty. moveCard records
 * a Move, transfers a card with removeCard/addCard and then re-lays it out with lineUpCards.
 * lineUpCards places every card and recomputes _width and _height, which getRect exposes for hit
 * testing. allowLeftHanded must run after the shifts are set, because it snapshots them to build a
 * mirrored layout that setLeftHanded switches between.
 */
package com.quameto.android.freecell;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * A reference to a solitaire deck.
 */
public class SolitaireDeckRef {
    /**
     * Index 0 is the bottom card; the last element is the top card, drawn frontmost.
     */
    public ArrayList<SolitaireCardRef> _cards;
    /**
     * Extent of the fanned pile from the origin, recomputed by lineUpCards and calculateRect.
     */
    public int _width;
    public int _height;
    public int _originX;
    public int _originY;
    public int _deckType;
    /**
     * Offset added after a face-down card; the Faced variants apply after a face-up card.
     */
    public float _shiftX;
    public float _shiftY;
    public float _shiftFacedX;
    public float _shiftFacedY;
    public int _leftOriginX;
    public int _rightOriginX;
    public float _leftShiftX;
    public float _rightShiftX;
    public float _leftShiftFacedX;
    public float _rightShiftFacedX;
    boolean _isLeftHandSupported;
    /**
     * Drop destination index.
     */
    public int _destinationDropIndex;
    /**
     * Position of this deck in the activity's deck list, as stored in Move records.
     */
    public int _index;
    public int _state;
    public static final int NORMAL = 0;
    public static final int ACTIVE = 1;
    public static final int DESTINATION = 2;
    public SolitaireImageView _attributeImage;
    /**
     * Frame index currently shown by the attribute image; -1 means none is loaded.
     */
    private int currentAttribute;
    CardGameActivity _activity;
    /**
     * Is deck enabled.
     */
    public boolean _deckEnabled;
    /**
     * Can cards be dragged from this deck.
     */
    public boolean _dragEnabled;
    /**
     * Can this deck accept cards.
     */
    public boolean _acceptsCards;
    /**
     * Can cards be automatically moved to a home deck.
     */
    public boolean _autoHomeEnabled;

    public SolitaireDeckRef(int x, int y, int deckType, CardGameActivity activity) {
        currentAttribute = -1;
        _state = NORMAL;
        _isLeftHandSupported = false;
        _deckEnabled = true;
        _dragEnabled = true;
        _acceptsCards = true;
        _autoHomeEnabled = false;
        _activity = activity;
        _originX = x;
        _originY = y;
        _deckType = deckType;
        _cards = new ArrayList<SolitaireCardRef>(activity.CARDS_COUNT);
        _width = CardGameActivity.CARD_WIDTH;
        _height = CardGameActivity.CARD_HEIGHT;
        // Two pixels larger than a card in each direction.
        SolitaireImageView attrView = new SolitaireImageView(_originX, _originY,
                CardGameActivity.CARD_WIDTH + 2, CardGameActivity.CARD_HEIGHT + 2, _activity);
        attrView._isDeck = true;
        if (deckType == 0) {
            attrView._cardRef = D.EMPTY_BASE_REF;
        } else {
            attrView._cardRef = null;
        }
        _attributeImage = attrView;
        _activity.mainLayout.addView(attrView);
    }

    /**
     * Has no effect unless allowLeftHanded was called first. It only swaps the horizontal origin
     * and shifts; the vertical ones are shared by both layouts.
     */
    public void setLeftHanded(boolean value) {
        if (_isLeftHandSupported) {
            if (value) {
                _originX = _leftOriginX;
                _shiftX = _leftShiftX;
                _shiftFacedX = _leftShiftFacedX;
            } else {
                _originX = _rightOriginX;
                _shiftX = _rightShiftX;
                _shiftFacedX = _rightShiftFacedX;
            }
            AbsoluteLayout.LayoutParams params = _attributeImage._params;
            params.x = _originX;
            params.y = _originY;
            _attributeImage.invalidate();
        }
    }

    /**
     * Snapshots the current right-handed values and mirrors them across the screen. For example,
     * screen width 480, origin 10 and width 60 give a left origin of 410 and negated shifts.
     */
    public void allowLeftHanded() {
        _rightOriginX = _originX;
        _rightShiftX = _shiftX;
        _rightShiftFacedX = _shiftFacedX;
        _leftOriginX = CardGameActivity.SCREEN_WIDTH - _originX - _width;
        _leftShiftX = -_shiftX;
        _leftShiftFacedX = -_shiftFacedX;
        _isLeftHandSupported = true;
    }

    public void getRect(Rect rect) {
        int x = _originX;
        int y = _originY;
        rect.set(x, y, x + _width, y + _height);
    }

    /**
     * shiftX and shiftY are given in units of a 50x75 reference card and scaled to the real size.
     * Results above 1 are rounded to whole pixels; values of 1 or less stay fractional. For
     * example, shiftX 10 at card width 60 gives 60*10/50 = 12. The faced arguments are used only
     * when they are 1 or less; otherwise the per-width default chosen here is kept.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public void setDeckDirections(float shiftX, float shiftY, float shiftFacedX, float shiftFacedY) {
        // Default faced-up shifts depend on the card size.
        switch (CardGameActivity.CARD_WIDTH) {
            case 37:
            case 40:
                _shiftFacedX = 11;
                _shiftFacedY = 11;
                break;
            case 56:
            case 60:
                _shiftFacedX = 14;
                _shiftFacedY = 15;
                break;
            case 90:
                _shiftFacedX = 23;
                _shiftFacedY = 22;
                break;
            case 112:
            case 120:
                _shiftFacedX = 30;
                _shiftFacedY = 30;
                break;
            default:
                _shiftFacedX = 23;
                _shiftFacedY = 22;
                break;
        }
        _shiftX = CardGameActivity.CARD_WIDTH * shiftX / 50;
        _shiftY = CardGameActivity.CARD_HEIGHT * shiftY / 75;
        if (_shiftX > 1) {
            _shiftX = (int) (_shiftX + 0.5f);
        }
        if (_shiftY > 1) {
            _shiftY = (int) (_shiftY + 0.5f);
        }
        if (shiftFacedX <= 1)
            _shiftFacedX = CardGameActivity.CARD_WIDTH * shiftFacedX / 50;
        if (shiftFacedY <= 1)
            _shiftFacedY = CardGameActivity.CARD_HEIGHT * shiftFacedY / 75;
        if (_shiftFacedX > 1) {
            _shiftFacedX = (int) (_shiftFacedX + 0.5f);
        }
        if (_shiftFacedY > 1) {
            _shiftFacedY = (int) (_shiftFacedY + 0.5f);
        }
    }

    /**
     * Tints the top card's view, or the attribute image when the deck is empty. Cards and empty
     * decks use different filter sets. Any state other than ACTIVE or DESTINATION removes the
     * tint.
     */
    public void setDeckState(int state) {
        if (_state != state) {
            _state = state;
            SolitaireCardRef topCard = getTopCard();
            SolitaireImageView deckImage;
            if (topCard == null) {
                deckImage = _attributeImage;
            } else {
                deckImage = topCard._imageView;
            }
            if (deckImage != null) {
                Paint deckPaint = deckImage._paint;
                if (state == ACTIVE) {
                    deckPaint.setColorFilter(topCard != null ? CardGameActivity._cardColorFilter : CardGameActivity._deckColorFilter);
                } else if (state == DESTINATION) {
                    deckPaint.setColorFilter(topCard != null ? CardGameActivity._cardColorFilter_dest : CardGameActivity._deckColorFilter_dest);
                } else {
                    deckPaint.setColorFilter(null);
                }
                deckImage.invalidate();
            }
        }
    }

    /**
     * Raising the view to the front keeps the newest top card drawn over the rest of the pile.
     */
    public void addCard(SolitaireCardRef cardRef) {
        _cards.add(cardRef);
        cardRef._deckRef = this;
        cardRef._imageView.bringToFront();
    }

    /**
     * Measures from the origin to the last card's actual layout position, unlike lineUpCards,
     * which sums the planned shifts.
     */
    public void calculateRect() {
        int cardsCount = _cards.size();
        if (cardsCount > 0) {
            SolitaireCardRef lastCard = _cards.get(cardsCount - 1);
            AbsoluteLayout.LayoutParams params = lastCard._imageView._params;
            _width = params.x + CardGameActivity.CARD_WIDTH - _originX;
            _height = params.y + CardGameActivity.CARD_HEIGHT - _originY;
        } else {
            _width = CardGameActivity.CARD_WIDTH;
            _height = CardGameActivity.CARD_HEIGHT;
        }
    }

    /**
     * The card must belong to this deck: if indexOf returns -1, remove(-1) throws
     * IndexOutOfBoundsException.
     */
    public void removeCard(SolitaireCardRef cardRef) {
        int removeIndex = _cards.indexOf(cardRef);
        _cards.remove(removeIndex);
        cardRef._deckRef = null;
    }

    public SolitaireCardRef getTopCard() {
        int lastCard = _cards.size();
        if (lastCard > 0) {
            return _cards.get(lastCard - 1);
        } else {
            return null;
        }
    }

    /**
     * Detaches every card view from its parent and cancels its animation. The cards' _deckRef
     * links are not reset.
     */
    public void clear() {
        for (SolitaireCardRef card : _cards) {
            SolitaireImageView cardImage = card._imageView;
            ViewGroup parent = ((ViewGroup) cardImage.getParent());
            cardImage.setAnimation(null);
            if (parent != null) {
                parent.removeView(cardImage);
            }
        }
        _cards.clear();
    }

    public void setIndex(int value) {
        _index = value;
    }

    public int getIndex() {
        return _index;
    }

    /**
     * The destination index is taken before removal, so it is the size of the other deck at that
     * moment. When a card moves within a type-1 deck onto itself, removal and re-adding send it to
     * the top, and the re-layout is skipped. calculateRect then refreshes this source deck's
     * extent.
     */
    public void moveCard(SolitaireCardRef cardRef, SolitaireDeckRef otherDeckRef) {
        int deckFromIndex = getIndex();
        boolean deckFromFaced = cardRef._isFacedUp;
        int cardIndex = _cards.indexOf(cardRef);
        int deckToIndex = otherDeckRef.getIndex();
        int cardToIndex = otherDeckRef._cards.size();
        boolean deckToFaced = deckFromFaced;
        Move move = new Move(deckFromIndex, cardIndex, deckFromFaced, deckToIndex, cardToIndex, deckToFaced);
        _activity.movesList.add(move);
        removeCard(cardRef);
        otherDeckRef.addCard(cardRef);
        if (!((this == otherDeckRef) && (_deckType == 1))) {
            otherDeckRef.lineUpCards();
        }
        calculateRect();
    }

    public void moveCard(int cardIndex, SolitaireDeckRef otherDeckRef) {
        moveCard(_cards.get(cardIndex), otherDeckRef);
    }

    /**
     * Raises the given card and every card above it, so a dragged run draws over the other decks.
     * The card must be in this deck.
     */
    public void takeCards(SolitaireCardRef cardRef) {
        int cardsCount = _cards.size();
        int takeIndex = _cards.indexOf(cardRef);
        for (int index = takeIndex; index < cardsCount; ++index) {
            SolitaireCardRef takeCardRef = _cards.get(index);
            takeCardRef._imageView.bringToFront();
        }
    }

    public boolean isCardAcceptable(SolitaireCardRef cardRef) {
        return _activity.isCardAcceptable(this, cardRef);
    }

    /**
     * Places the cards from the origin outward. Each following card is offset by the faced or
     * unfaced shift, chosen by the face state of the card before it. For example, origin y 100
     * with three face-up cards and shiftFacedY 22 gives y 100, 122, 144 and a height of
     * CARD_HEIGHT + 44. While a drag is active, the dragged card jumps to the drag point minus the
     * drag shifts and the later cards follow it. Positions are set directly, without animation.
     */
    public void lineUpCards() {
        int cardsCount = _cards.size();
        float maxPointX = _originX;
        float maxPointY = _originY;
        float maxWidth = CardGameActivity.CARD_WIDTH;
        float maxHeight = CardGameActivity.CARD_HEIGHT;
        SolitaireCardRef draggingCard = _activity._draggingCard;
        float dragPointX = _activity._dragPointX;
        float dragPointY = _activity._dragPointY;
        float dragShiftsX = _activity._dragShiftsX;
        float dragShiftsY = _activity._dragShiftsY;
        int deckType = _deckType;
        // Leave 'cardsToDeal' gaps from bottom.
        int cardsToDeal = _activity._dealBy;
        boolean drawGaps = !_activity._hideGaps;
        float shiftX = _shiftX;
        float shiftXFaced = _shiftFacedX;
        float shiftY = _shiftY;
        float shiftYFaced = _shiftFacedY;
        ArrayList<SolitaireCardRef> cards = _cards;
        for (int index = 0; index < cardsCount; ++index) {
            SolitaireCardRef currentCard = cards.get(index);
            if (currentCard == draggingCard) {
                maxPointX = dragPointX - dragShiftsX;
                maxPointY = dragPointY - dragShiftsY;
            }
            int currentX = (int) (maxPointX + 0.5f);
            int currentY = (int) (maxPointY + 0.5f);
            if (draggingCard != null) {
                currentCard.setPosition(currentX, currentY);
            } else {
                currentCard.moveTo(currentX, currentY);
            }
            // The top card adds no shift, so the extent ends at its far edge.
            if (index != cardsCount - 1) {
                boolean isFaced = currentCard._isFacedUp;
                // Cards deck mode; implements gap.
                if (deckType == 1 && (index < cardsCount - cardsToDeal || !drawGaps))
                    isFaced = false;
                if (isFaced) {
                    maxPointX += shiftXFaced;
                    maxPointY += shiftYFaced;
                    maxWidth += shiftXFaced;
                    maxHeight += shiftYFaced;
                } else {
                    maxPointX += shiftX;
                    maxPointY += shiftY;
                    maxWidth += shiftX;
                    maxHeight += shiftY;
                }
            }
        }
        // Rounds the accumulated float extent to the nearest pixel.
        _width = (int) (maxWidth + 0.5f);
        _height = (int) (maxHeight + 0.5f);
    }

    /**
     * Forgets the cached frame so setDeckAttribute reloads the same frame's bitmap.
     */
    public void updateDeckAttribute() {
        int previousAttribute = currentAttribute;
        currentAttribute = -1;
        setDeckAttribute(previousAttribute);
    }

    /**
     * Only reloads the bitmap when the frame index changes.
     */
    public void setDeckAttribute(int frameIndex) {
        if (currentAttribute != frameIndex) {
            currentAttribute = frameIndex;
            Bitmap attrBitmap = CardGameActivity.round.getRoundedBitmap(_activity, CardGameActivity.elementsSheetRef, frameIndex, CardGameActivity.PREFIX, CardGameActivity.CARD_WIDTH, CardGameActivity.CARD_HEIGHT, true);
            _attributeImage.setImageBitmap(attrBitmap);
        }
    }
}
