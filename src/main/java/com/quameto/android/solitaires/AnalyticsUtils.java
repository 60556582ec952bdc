package com.quameto.android.solitaires;

import android.util.SparseArray;

/**
 * Names of the settings' values as they are logged (Utils.logAppItemSelected).
 */
public class AnalyticsUtils {
    /**
     * By card size correction, -2 to 2.
     */
    public static final SparseArray<String> cardsSizes = new SparseArray<>();
    /**
     * By "newAnimationPref" value.
     */
    public static final SparseArray<String> animations = new SparseArray<>();
    /**
     * By card back setting: 0 picked, 1 random, 2 own image.
     */
    public static final SparseArray<String> cardBacksType = new SparseArray<>();

    static {
        String[] sizes = {"smallest", "smaller", "standard", "larger", "largest"};
        for (int i = 0; i < sizes.length; i++)
            cardsSizes.put(i - 2, sizes[i]);
        animations.put(0, "none");
        animations.put(1, "fast");
        animations.put(2, "normal");
        cardBacksType.put(0, "picked");
        cardBacksType.put(1, "random");
        cardBacksType.put(2, "own image");
    }
}
