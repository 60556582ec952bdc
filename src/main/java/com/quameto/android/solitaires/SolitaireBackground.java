/*
 * Full-size background view for the card game: it paints the activity's background bitmap at the
 * top-left corner, or its plain background color when no bitmap is set, and triggers a re-layout
 * whenever its size changes.
 */
package com.quameto.android.solitaires;

import android.graphics.Canvas;

public class SolitaireBackground extends MyFrameLayout {
  public SolitaireBackground(CardGameActivity activity) {
    super(activity.getApplicationContext());
    _activity = activity;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Every size change, including the first layout, triggers reinit; the old size is ignored.
    _activity.reinit();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (_activity.backgroundBitmapRef == null) {
      canvas.drawColor(_activity._backGroundColor);
    } else {
      canvas.drawBitmap(_activity.backgroundBitmapRef, 0f, 0f, null);
    }
  }

  CardGameActivity _activity;
}
