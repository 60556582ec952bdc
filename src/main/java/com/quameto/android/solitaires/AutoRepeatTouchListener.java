/*
 * Clicks a view as soon as it is touched, then again every 100 ms after a 400 ms wait, until the
 * finger lifts or the gesture is cancelled. Held for one second, the view is clicked at 0, 400,
 * 500 and so on up to 900 ms, seven clicks in all.
 */
package com.quameto.android.solitaires;

import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks the touched view at once and then repeatedly while it is held down.
 */
public class AutoRepeatTouchListener implements View.OnTouchListener {
    private View touchedView;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            touchedView.performClick();
            touchedView.postDelayed(this, 100);
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedView = view;
                view.performClick();
                view.postDelayed(repeat, 400);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.removeCallbacks(repeat);
                break;
        }
        // Consuming the down event keeps the later up or cancel coming here, and those stop the
        // repeats.
        return true;
    }
}
