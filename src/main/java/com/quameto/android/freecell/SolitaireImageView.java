/*
 * A custom View that draws either a card or a deck's attribute picture, positioned by its own
 * AbsoluteLayout params. A card view draws the sheet region selected by _srcRect, from the card
 * sheet or the back image depending on its card's _shownFacedUp flag. A deck view draws its own
 * bitmap. Touches are swallowed while the activity blocks interaction; otherwise the first touched
 * view is recorded in the static CardGameActivity.clickedView and the event passes on.
 */
package com.quameto.android.freecell;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

public class SolitaireImageView extends View {
    // View-related members.
    final AbsoluteLayout.LayoutParams _params;
    Bitmap bitmap;
    boolean _isDeck = false;
    CardGameActivity _activity;
    /**
     * Card shown by this view.
     */
    SolitaireCardRef _cardRef;
    /**
     * Set to 0 in the constructor and not read in this class.
     */
    int _index;
    Paint _paint;
    // Cards and attribute images source rectangle.
    Rect _srcRect;
    // Card image destination rectangle.
    Rect _dstRect;

    public SolitaireImageView(int x, int y, int width, int height, CardGameActivity activity) {
        super(activity.getApplicationContext());
        _activity = activity;
        // Layout parameters.
        _params = new AbsoluteLayout.LayoutParams(
                width, height, x, y);
        setLayoutParams(_params);
        // Paint.
        _paint = new Paint();
        _index = 0;
        // Card image source rectangle.
        _srcRect = new Rect(0, 0, CardGameActivity.CARD_WIDTH, CardGameActivity.CARD_HEIGHT);
        // New rectangle from the source rectangle.
        _dstRect = new Rect(_srcRect);
        // Disable caching.
        setWillNotCacheDrawing(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always reports the card size plus one pixel, whatever the parent's measure specs.
        setMeasuredDimension(CardGameActivity.CARD_WIDTH + 1, CardGameActivity.CARD_HEIGHT + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!_isDeck) {
            // Non-deck views must have _cardRef set, or this line throws a NullPointerException.
            Bitmap cardsBitmap = _cardRef._shownFacedUp ? CardGameActivity.cardsSheetRef : CardGameActivity.backImageRef;
            if (cardsBitmap != null)
                canvas.drawBitmap(cardsBitmap, _srcRect, _dstRect, _paint);
        } else {
            if (bitmap != null) {
                // Using _dstRect as both source and destination copies the bitmap's top-left
                // card-sized area without scaling.
                canvas.drawBitmap(bitmap, _dstRect, _dstRect, _paint);
            }
        }
    }

    /**
     * No invalidate here, so the new bitmap appears at the next redraw.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean skipMessage = _activity._isInteractionDisabled || _activity._revertInProgress;
        if (skipMessage) {
            return true;
        } else {
            // Only the first view touched is kept; whoever reads clickedView must reset it to null
            // for later touches to register.
            if (CardGameActivity.clickedView == null) {
                CardGameActivity.clickedView = this;
            }
            // Returning false leaves the touch unconsumed, so it goes on to the parent layout.
            return false;
        }
    }

    /**
     * Uses the layout size, one pixel larger than the card for card views.
     */
    public void getRect(Rect rect) {
        rect.set(_params.x, _params.y,
                _params.x + _params.width, _params.y + _params.height);
    }
}
