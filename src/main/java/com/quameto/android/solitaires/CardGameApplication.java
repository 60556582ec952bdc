package com.quameto.android.solitaires;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.freecell.CardGameActivity;

import com.quameto.android.freecell.ErrorReporter;

/**
 * The application: gives every screen the app context and the app preferences, which are the
 * default shared preferences.
 */
public class CardGameApplication extends Application {
    public static CardAppConfig appConfig = new CardAppConfig();
    /**
     * Nobody signs in to Play Games in this build.
     */
    public static boolean isSignedIn;
    private static Context appContext;
    private static SolitairePreferences appPrefs;
    private static SharedPreferences.Editor appPrefsEditor;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        appPrefs = new SolitairePreferences(PreferenceManager.getDefaultSharedPreferences(this));
        appPrefsEditor = appPrefs.getRawPrefs().edit();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        CardsParameters.cardsParameters = new CardsParameters(metrics.widthPixels, metrics.heightPixels, false);
    }

    /**
     * Sets up what the screens share, where it is not set up yet: the card parameters of the
     * screen.
     */
    public static void ensureGlobalsInitialized(Context context) {
        if (CardsParameters.cardsParameters == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            CardsParameters.cardsParameters = new CardsParameters(metrics.widthPixels, metrics.heightPixels, false);
        }
    }

    /**
     * Brings changed settings to the running game, by the parts they change: 1 (pile layout) and
     * 32 (left-handed layout) lay its decks out again, 16 (card back) and 256 (all settings
     * restored) load its bitmaps again, 64 (any setting) colours its status line. 4 (card size)
     * takes effect at the next deal. The game has no parts for 128 (keyboard) and 1024 (menu).
     */
    public static void setModifiedState(int flagBits) {
        CardGameActivity game = CardGameActivity.runningGame;
        if (game == null)
            return;
        if ((flagBits & (1 | 32)) != 0)
            game.updateLeftHanded();
        if ((flagBits & (16 | 256)) != 0)
            game.reloadBitmaps();
        if ((flagBits & 64) != 0)
            game.updateStatusBar();
    }

    private static final SolitaireStat solitaireStat = new SolitaireStat();

    public static SolitaireStat getSolitaireStat() {
        return solitaireStat;
    }

    /**
     * The state of the game being played, read from the running game screen.
     */
    public static class SolitaireStat {
        /**
         * A dealt game with at least one move that is not finished yet.
         */
        public boolean isGameInProgress() {
            CardGameActivity game = CardGameActivity.runningGame;
            return game != null && game._movesCount > 0 && !game._isInteractionDisabled;
        }

        /**
         * The rating change a lost game would bring: none, as this build has no rating service.
         */
        public float getDeltaIfLost() {
            return 0;
        }

        /**
         * Starts the count of the game in play over: the moves made so far no longer make it a
         * game in progress.
         */
        public void setStateNotInitialized() {
            CardGameActivity game = CardGameActivity.runningGame;
            if (game != null) {
                game._movesCount = 0;
                game.updateStatusBar();
            }
        }
    }

    /**
     * What the new-game panel asks of an interstitial ad manager.
     */
    public interface InterstitialAdManager {
        long getSecFromLastAdShown();
    }

    /**
     * The ad mediation is not part of this build, so there is no ad manager.
     */
    public static InterstitialAdManager getInterstitialAdManager() {
        return null;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static CardAppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * The analytics the screens report to.
     */
    public FirebaseAnalytics getFireBaseAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }

    public static SolitairePreferences getAppPrefs() {
        return appPrefs;
    }

    public static SharedPreferences.Editor getAppPrefsEditor() {
        return appPrefsEditor;
    }

    /**
     * Turns on the app's crash reporting: crashes are kept as files for ErrorReporter.
     */
    public static void enableCrashlytics() {
        ErrorReporter.getInstance().Init(appContext);
    }

    /**
     * Read access to the app preferences.
     */
    public static class SolitairePreferences {
        private final SharedPreferences prefs;

        SolitairePreferences(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        public String getString(String key, String defValue) {
            return prefs.getString(key, defValue);
        }

        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        public int getInt(String key, int defValue) {
            return prefs.getInt(key, defValue);
        }

        public long getLong(String key, long defValue) {
            return prefs.getLong(key, defValue);
        }

        public boolean contains(String key) {
            return prefs.contains(key);
        }

        public SharedPreferences getRawPrefs() {
            return prefs;
        }
    }
}
