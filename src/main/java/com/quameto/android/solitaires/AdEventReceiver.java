package com.quameto.android.solitaires;

import android.content.Context;

/**
 * Hands the app's events to the ad mediation. The mediation is not part of this build, so no ad
 * reacts to them.
 */
public class AdEventReceiver {
    private static final AdEventReceiver instance = new AdEventReceiver();

    public static AdEventReceiver getInstance(Context context) {
        return instance;
    }

    /**
     * The user goes to change the look of the game.
     */
    public void onChangedAppearance() {
    }
}
