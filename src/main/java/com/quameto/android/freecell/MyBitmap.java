/*
 * Creates or decodes bitmaps and turns an OutOfMemoryError into a null result, so every caller
 * must check for null before using the bitmap.
 */
package com.quameto.android.freecell;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap creation that answers null instead of throwing when memory runs out.
 */
public class MyBitmap {
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeResource(Resources res, int id) {
        // Null options mean BitmapFactory's defaults.
        return decodeResource(res, id, null);
    }

    public static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
        try {
            return BitmapFactory.decodeResource(res, id, opts);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
