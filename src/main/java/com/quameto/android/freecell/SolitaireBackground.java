/*
 * Lays out the game screen and paints its backdrop: the activity's background bitmap at the top
 * left corner, or the activity's background colour when no bitmap is set.
 */
package com.quameto.android.freecell;

import android.graphics.Canvas;
import android.widget.FrameLayout;

public class SolitaireBackground extends FrameLayout {
	CardGameActivity _activity;

	public SolitaireBackground(CardGameActivity activity) {
		  super(activity.getApplicationContext());
		  _activity = activity;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Size changes refresh the status bar only once the activity's second setup stage is done.
		if (_activity._secondaryInitDone)
			_activity.updateStatusBar();
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        if (_activity.backgroundBitmapRef == null)
            canvas.drawColor(_activity._backGroundColor);
        else 
            canvas.drawBitmap(_activity.backgroundBitmapRef, 0, 0, null);
    }		
}
