package com.quameto.android.solitaires;

import android.view.View;
import android.view.ViewGroup;

/**
 * A view looked up by id inside a parent once, then kept.
 */
public class ViewById<T extends View> {
    private final int resId;
    protected T object;

    public ViewById(int resId) {
        this.resId = resId;
    }

    public T get() {
        return object;
    }

    public T get(View parent) {
        object = parent.findViewById(resId);
        return object;
    }

    public void removeSelf(ViewGroup parent) {
        parent.removeView(get(parent));
    }
}
