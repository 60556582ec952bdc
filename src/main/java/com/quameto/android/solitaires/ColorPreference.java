/*
 * Holds a colour setting as a persisted int. When nothing is stored it falls back to the default
 * from the preference's XML attribute, or to 0 when that attribute is missing.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A colour setting, stored as an int. SettingsFragment shows its dialog,
 * ColorPreferenceDialogFragmentCompat.
 */
public class ColorPreference extends DialogPreference {
    private Integer defaultValue = 0;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // getDefaultValue exposes this value, and getColor falls back to it.
        defaultValue = a.getInt(index, 0);
        return defaultValue;
    }

    public Integer getDefaultValue() {
        return defaultValue;
    }

    public int getColor() {
        return getPersistedInt(defaultValue);
    }

    public void setColor(int color) {
        persistInt(color);
        // notifyChanged lets the shown preference redraw with the new colour.
        notifyChanged();
    }
}
