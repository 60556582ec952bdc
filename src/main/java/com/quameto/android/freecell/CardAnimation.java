package com.quameto.android.freecell;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

/**
 * Slides a card from its previous position to its layout position and shows a pending turn
 * halfway through. Runs the card's landing action when it ends.
 */
public class CardAnimation extends Animation {
    final SolitaireCardRef _card;
    /**
     * The face the animation shows; it follows the card's _isFacedUp at half time.
     */
    boolean _faced;
    int _fromX;
    int _fromY;
    boolean _positionSet;

    public CardAnimation(SolitaireCardRef card) {
        _card = card;
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _positionSet = false;
                if (_card._shownFacedUp != _card._isFacedUp)
                    _card.setFacedParams();
                _faced = _card._isFacedUp;
                Runnable action = _card._landingAction;
                _card._landingAction = null;
                if (action != null)
                    action.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void setNewPosition(int fromX, int fromY) {
        _fromX = fromX;
        _fromY = fromY;
        _positionSet = true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (_positionSet) {
            AbsoluteLayout.LayoutParams params = _card.getPosition();
            float rest = 1 - interpolatedTime;
            t.getMatrix().setTranslate((_fromX - params.x) * rest, (_fromY - params.y) * rest);
        }
        if (interpolatedTime >= 0.5f && _faced != _card._isFacedUp) {
            _faced = _card._isFacedUp;
            _card.setFacedParams();
        }
    }
}
