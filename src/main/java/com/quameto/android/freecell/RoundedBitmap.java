/*
 * Builds rounded card images: backs cut from a strip of backs, and faces cut from a sheet of 8 by
 * 7 cells. Each path first draws its cell scaled into a new ARGB bitmap of the requested size,
 * then hands it to getRoundedCornerBitmap, which clips the corners and draws a border.
 * getRoundedBitmap is the entry point for backs and reads the game's border colour from the
 * default shared preferences. The methods return null when the source sheet is null or a bitmap
 * cannot be created.
 */
package com.quameto.android.freecell;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;

public class RoundedBitmap {
	/**
	 * Set by getRoundedBitmap to the activity it was last given.
	 */
	Activity activity;
	
	public Bitmap getRoundedBitmap(Activity act, Bitmap backSheet,
            int back, String prefix, int width, int height,
            boolean filterAll) {
		Bitmap bmp = null;
		if (backSheet != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
    		// Same per-game key and default colour that the settings screen's border colour option
    		// passes to the colour picker.
    		int newBorderColor = prefs.getInt(prefix + "borderColor", 0xffa0e00b);			
			activity = act;
			// Both steps can return null, and a null at either leaves the result null.
			Bitmap customPicture = getBackWithIndex(backSheet, back, width, height);
			if (customPicture != null)
	            bmp = getRoundedCornerBitmap(
	            		customPicture,
	            	    newBorderColor, width, height, filterAll);
		}
		return bmp;
	}
	// Cuts the back with the given index out of a sheet of 120x180 backs and scales it to the given size
	public Bitmap getBackWithIndex(Bitmap backSheet, int back, int width, int height) {
		if (backSheet == null)
			return null;
        Paint paint = new Paint();
        Bitmap output = 
                MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (output == null)
            return null;
        Canvas canvas = new Canvas(output);
        // Each back is a 120 by 180 cell in one row: back 2 spans x from 240 to 360.
        Rect src = new Rect(back * 120, 0, (back + 1) * 120, 180);
        Rect dst = new Rect(0, 0, width, height);

        // The output starts transparent, and the draw filter smooths the scaling from 120 by 180
        // to width by height.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 
                                       Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        canvas.drawBitmap(backSheet, src, dst, paint);
        
        return output;
	}
	/**
	 * Cuts a card out of a source sheet laid out 8 by 7 like a generated sheet (values 7 to 12 in
	 * columns 4 to 7), scales it to the given size and rounds it. Returns null on failure.
	 */
	public Bitmap getRoundedCard(Bitmap sourceSheet, int value, int suit, int width, int height, int borderColor) {
		if (sourceSheet == null)
			return null;
		int cellW = sourceSheet.getWidth() / 8;
		int cellH = sourceSheet.getHeight() / 7;
		// Value 9 of suit 1 sits at column 5, row 2. On an 800 by 700 sheet that cell spans x 500
		// to 600 and y 200 to 300.
		int col = value > 6 ? suit + 4 : suit;
		int row = value > 6 ? value - 7 : value;
		Bitmap card = MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (card == null)
			return null;
		Canvas canvas = new Canvas(card);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(sourceSheet, new Rect(col * cellW, row * cellH, (col + 1) * cellW, (row + 1) * cellH),
				new Rect(0, 0, width, height), new Paint());
		// Faces get the border but no colour tint.
		return getRoundedCornerBitmap(card, borderColor, width, height, false);
	}
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int borderColor, 
                                         int width, int height, boolean filter) {
        if (bitmap == null)
            return null;
        // The corner radius is a twelfth of the width. The border is 2 pixels when the height
        // exceeds 80, otherwise 1. A 72 by 96 card gets radius 6 and a 2 pixel border.
        final float roundPx = (float)(width/12.0);
        int strokeWidth = (height > 80) ? 2:1;
        Bitmap output = 
                MyBitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (output == null)
            return null;
        Canvas canvas = new Canvas(output);
        
        final Paint paint = new Paint();
        final Paint paintBorder = new Paint();
        paint.setAntiAlias(true);
        paintBorder.setAntiAlias(true);
        paintBorder.setStrokeWidth(strokeWidth);
        if (filter)
            paint.setColorFilter(new PorterDuffColorFilter(borderColor, PorterDuff.Mode.MULTIPLY));
        paintBorder.setColor(borderColor);
        paintBorder.setStyle(Paint.Style.STROKE);
        
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        final Rect rect = new Rect(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);
        final RectF rectF = new RectF(rect);

        // The rounded rectangle, inset by the stroke, acts as a mask. With SRC_IN the card is
        // drawn only where the mask was painted, so the corners stay transparent. When filter is
        // set, the card's pixels are multiplied by the border colour.
        canvas.drawRoundRect(rectF, roundPx-strokeWidth, roundPx-strokeWidth, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        
        // The border rectangle is inset by half the stroke, rounded to 1 pixel for both stroke
        // widths. The stroke then lies over the mask edge with the full radius.
        final Rect rectBorder = new Rect((int)(strokeWidth / 2.0 + 0.5), (int)(strokeWidth / 2.0 + 0.5), 
                width - (int)(strokeWidth / 2.0 + 0.5), height - (int)(strokeWidth / 2.0 + 0.5));
        final RectF rectFBorder = new RectF(rectBorder);
        
        canvas.drawRoundRect(rectFBorder, roundPx, roundPx, paintBorder);
        
        return output;
    }
}
