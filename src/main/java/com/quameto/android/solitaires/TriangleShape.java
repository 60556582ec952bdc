package com.quameto.android.solitaires;

import android.graphics.Path;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;

/**
 * The menu button's arrow: a chevron pointing up while the menu is closed (slideOffset 0) that
 * turns to point down as it opens (slideOffset 1).
 */
public class TriangleShape {
    public static Shape create(float width, float height, float slideOffset) {
        float tip = height * (1 - 2 * slideOffset);
        Path path = new Path();
        path.moveTo(0, height / 2 + tip / 2);
        path.lineTo(width / 2, height / 2 - tip / 2);
        path.lineTo(width, height / 2 + tip / 2);
        return new PathShape(path, width, height);
    }
}
