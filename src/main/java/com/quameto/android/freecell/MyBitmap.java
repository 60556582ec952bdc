package com.quameto.android.freecell;

import android.graphics.Bitmap;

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
}
