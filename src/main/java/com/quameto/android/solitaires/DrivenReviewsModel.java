package com.quameto.android.solitaires;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks a player who has won a game for a store review, once: the request is pending until the
 * player answers it (action 1 review, 2 declined) and while the "freecellreviewRequestEnable"
 * setting allows it.
 */
public class DrivenReviewsModel {
    public static DrivenReviewsModel drivenReviewsModel = new DrivenReviewsModel();
    private boolean reviewRequestVisibility;

    public boolean getReviewRequestVisibility() {
        return reviewRequestVisibility;
    }

    public void setReviewRequestVisibility(boolean visible) {
        reviewRequestVisibility = visible;
    }

    public boolean isReviewRequestAllowed() {
        return CardGameApplication.getAppPrefs().getBoolean("freecellreviewRequestEnable", true);
    }

    public boolean isReviewRequestPending() {
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        return isReviewRequestAllowed() && !prefs.getBoolean("reviewRequestAnswered", false) && prefs.getInt("freecellWon", 0) > 0;
    }

    /**
     * 1 the player goes to review, 2 the player closes or declines, 3 the request is withdrawn.
     */
    public void reportUserAction(Activity activity, int action) {
        reviewRequestVisibility = false;
        if (action != 3)
            CardGameApplication.getAppPrefsEditor().putBoolean("reviewRequestAnswered", true).apply();
    }

    public void launchReviewAction(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e) {
            com.adwhirl.util.AdWhirlUtil.NonFatalError.collectReport(e);
        }
    }
}
