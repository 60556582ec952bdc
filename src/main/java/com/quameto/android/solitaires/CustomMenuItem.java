package com.quameto.android.solitaires;

import android.graphics.drawable.BitmapDrawable;

/**
 * One cell of the bottom menu: caption, icon and id.
 */
public class CustomMenuItem {
    private String caption;
    private int imageResourceId;
    private int id;

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setImageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * No item carries its own bitmap; the resource id is used.
     */
    public BitmapDrawable getImageBitmap() {
        return null;
    }
}
