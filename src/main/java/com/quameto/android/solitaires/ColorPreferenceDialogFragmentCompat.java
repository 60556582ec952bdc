/*
 * Builds a dialog with a colour sample above three sliders from 0 to 255, preset from the
 * preference's current colour. Moving any slider repaints the sample. The result is rebuilt from
 * the three slider values, so a stored colour is always opaque. OK stores that colour, Reset
 * stores the default given to newInstance, and cancelling stores nothing.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.preference.PreferenceDialogFragment;

/**
 * Picks the colour of a ColorPreference with a red, a green and a blue slider over a sample of
 * the colour. OK stores it, Reset stores the preference's default.
 */
public class ColorPreferenceDialogFragmentCompat extends PreferenceDialogFragment {
    private static final String ARG_DEFAULT = "defaultValue";
    private final SeekBar[] channels = new SeekBar[3];
    private View sample;

    public static ColorPreferenceDialogFragmentCompat newInstance(String key, Integer defaultValue) {
        ColorPreferenceDialogFragmentCompat fragment = new ColorPreferenceDialogFragmentCompat();
        Bundle arguments = new Bundle(2);
        // The base class reads ARG_KEY to find the preference that getPreference returns.
        arguments.putString(ARG_KEY, key);
        // putInt unboxes defaultValue, so it must not be null.
        arguments.putInt(ARG_DEFAULT, defaultValue);
        fragment.setArguments(arguments);
        return fragment;
    }

    private ColorPreference getColorPreference() {
        return (ColorPreference) getPreference();
    }

    private int getChosenColor() {
        // Color.rgb sets alpha to 255, so a stored 0x80FF0000 comes back from OK as 0xFFFF0000.
        return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
    }

    @Override
    protected View onCreateDialogView(Context context) {
        int color = getColorPreference().getColor();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        sample = new View(context);
        layout.addView(sample, LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (48 * context.getResources().getDisplayMetrics().density));
        int[] values = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            channels[i].setProgress(values[i]);
            // The listener is attached after setProgress, so presetting a slider fires nothing.
            // That matters because getChosenColor reads all three sliders, which do not all exist
            // yet.
            channels[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    sample.setBackgroundColor(getChosenColor());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(channels[i]);
        }
        // Paints the first sample once all three sliders are set.
        sample.setBackgroundColor(getChosenColor());
        return layout;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setNeutralButton(R.string.reset,
                (dialog, which) -> getColorPreference().setColor(getArguments().getInt(ARG_DEFAULT)));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Reset is not the positive button, so positiveResult is false after it and the default it
        // stored stays.
        if (positiveResult)
            getColorPreference().setColor(getChosenColor());
    }
}
