/*
 * Stores the chosen entry value as a persisted String, shows the matching entry as the summary,
 * and on a tap opens a single-choice dialog with the current entry checked. The summary and the
 * checked item both come from indexOfValue, which finds the value's position in entryValues.
 * entries and entryValues therefore have to line up by position.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * A choice among entries, stored as the chosen entry value (a String). A tap lists the entries;
 * picking one, even the current one, stores it and tells the item click listener the old and the
 * new position.
 */
public class SpinnerPreference extends Preference {
    public interface OnItemClickListener {
        void onItemClick(int oldSetting, int newSetting);
    }

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String value;
    private OnItemClickListener onItemClickListener;

    public SpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read back by their position in this array: index 0 is entries, index
        // 1 is entryValues.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries, android.R.attr.entryValues});
        entries = a.getTextArray(0);
        entryValues = a.getTextArray(1);
        a.recycle();
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
        showValue();
    }

    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
        showValue();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the fallback is the current field, which is null before any value has
        // been set.
        value = restorePersistedValue ? getPersistedString(value) : (String) defaultValue;
        showValue();
    }

    private int indexOfValue() {
        if (entryValues != null)
            for (int i = 0; i < entryValues.length; i++)
                if (entryValues[i].toString().equals(value))
                    return i;
        // -1 when nothing matches or entryValues is null: the dialog then checks no item and the
        // summary is cleared.
        return -1;
    }

    private void showValue() {
        int index = indexOfValue();
        setSummary(index >= 0 && entries != null ? entries[index] : null);
    }

    @Override
    protected void onClick() {
        // Captured before the dialog opens, so the listener gets the position as it was before
        // this pick.
        int oldSetting = indexOfValue();
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, oldSetting, (dialog, newSetting) -> {
                    dialog.dismiss();
                    // The value is persisted and the summary refreshed before the listener is
                    // told, even when the pick repeats the current entry.
                    value = entryValues[newSetting].toString();
                    persistString(value);
                    showValue();
                    if (onItemClickListener != null)
                        onItemClickListener.onItemClick(oldSetting, newSetting);
                })
                .show();
    }
}
