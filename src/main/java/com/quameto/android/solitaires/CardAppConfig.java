package com.quameto.android.solitaires;

/**
 * The app's feature switches.
 */
public class CardAppConfig {
    private final FeaturesConfig featuresConfig = new FeaturesConfig();

    public FeaturesConfig getFeaturesConfig() {
        return featuresConfig;
    }

    public static class FeaturesConfig {
        /**
         * Play Games features (global scores, the shop entry) are offered.
         */
        public boolean gPlusEnabled = true;
    }
}
