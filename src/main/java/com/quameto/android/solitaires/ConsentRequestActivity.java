/*
 * Decides whether to ask the user for ad consent and records the answer. validateConsentStatus
 * reads the saved status and stops if it is final. Otherwise it queries the Google consent SDK on
 * a background thread, rewrites the saved status from the result and launches this activity when a
 * prompt is due. The activity shows the dialog, and each button stores the choice through
 * processConsentResponse, which also refreshes the flags and finishes. updatePrivacyConsentFlags
 * turns on Crashlytics when the saved status is 0 or 2.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.adwhirl.util.AdWhirlUtil;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.quameto.android.freecell.R;

/**
 * Shows a non-cancelable consent dialog. The saved status is an int: 0 is the default, 1 opens
 * this prompt, 2 is personalized consent, 3 is a refusal, and 2 and 3 are never rechecked.
 */
public class ConsentRequestActivity extends SolitaireStubActivity {

    public static Intent prepareIntent() {
        Context context = CardGameApplication.getAppContext();
        Intent intent = new Intent(context, ConsentRequestActivity.class);
        // Brings an already running instance to the front instead of stacking a second prompt.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    public static void start(Context context) {
        context.startActivity(prepareIntent());
    }

    private void processConsentResponse(int consentConstant) {
        // The status is saved before the flags are refreshed, so updatePrivacyConsentFlags reads
        // the new value.
        setPrivacyConsentStatus(consentConstant);
        updatePrivacyConsentFlags();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        lifecycleBlockFor("onCreate", () -> {
            super.onCreate(savedInstanceState);
            // The prompt string is parsed as HTML so that its links render; LinkMovementMethod
            // below makes them clickable.
            Spanned policyMessage = Html.fromHtml(getString(R.string.consent_prompt));

            Dialog dialog = new MyAlertDialogBuilder(this, R.style.SolitaireDialogThemeExtraWide)
                    .setTitle(R.string.consent_title)
                    .setMessage(policyMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, (d, i) -> {
                        // User accepts showing personalized ads
                        processConsentResponse(2);
                        // This runs after processConsentResponse has called finish. The consent
                        // SDK is told PERSONALIZED, and the flags are refreshed a second time.
                        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
                        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                        updatePrivacyConsentFlags();
                    })
                    // User refuses personalized ads
                    .setNegativeButton(R.string.decline, (d, i) -> processConsentResponse(3))
                    .setOnDismissListener(di -> finish())
                    .show();

            if (dialog == null)
                return;

            // If the dialog has no standard message view, link handling and scrollbar styling are
            // both skipped.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView == null)
                return;
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            try {
                // Walks up the parents to the first NestedScrollView and gives it a permanently
                // visible, translucent white scrollbar. Any exception during styling is swallowed,
                // so the dialog still shows unstyled.
                for (ViewParent v = textView.getParent(); v != null; v = v.getParent()) {
                    if (v instanceof NestedScrollView) {
                        NestedScrollView scrollView = (NestedScrollView) v;
                        scrollView.setVerticalScrollBarEnabled(true);
                        scrollView.setVerticalScrollbarThumbDrawable(new ColorDrawable(0x40_ff_ff_ff));
                        scrollView.setVerticalScrollbarTrackDrawable(new ColorDrawable(0x10_ff_ff_ff));
                        scrollView.setScrollbarFadingEnabled(false);
                        return;
                    }
                }
            } catch (Throwable theThrowable) {
            }

        });
    }

    private static int getPrivacyConsentStatus() {
        // During tests the status reads as personalized, so no prompt appears and Crashlytics is
        // enabled; a missing preference reads as 0.
        if (AdWhirlUtil.isRunningTest())
            return 2;
        else
            return CardGameApplication.getAppPrefs().getInt("privacyConsentStatus", 0);
    }

    public static void setPrivacyConsentStatus(int consentStatus) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next getInt sees the new value.
        CardGameApplication.getAppPrefsEditor().putInt("privacyConsentStatus", consentStatus).apply();
    }

    public static void updatePrivacyConsentFlags() {
        int consentStatus = getPrivacyConsentStatus();
        // Only statuses 0 and 2 enable Crashlytics; nothing here disables it for 1 or 3.
        if (consentStatus == 0 || consentStatus == 2)
            CardGameApplication.enableCrashlytics();
    }

    public static void validateConsentStatus(final Context context) {
        final int savedConsentStatus = getPrivacyConsentStatus();
        // Final answers skip the network query entirely.
        if (savedConsentStatus == 2 || savedConsentStatus == 3)
            return;
        (new Thread(() -> {
            ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            consentInformation.requestConsentInfoUpdate(new String[]{context.getString(R.string.ADMOB_PUBLISHER_ID)}, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Outside the EEA the status becomes 0 whatever the SDK says. In the EEA,
                    // UNKNOWN with a saved 0 becomes 1, while UNKNOWN with a saved 1 stays 1 and
                    // prompts again. PERSONALIZED becomes 2, and any other result leaves the saved
                    // value unchanged.
                    if (!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                        setPrivacyConsentStatus(0);
                    } else if (consentStatus == ConsentStatus.UNKNOWN && savedConsentStatus == 0) {
                        setPrivacyConsentStatus(1);
                    } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                        setPrivacyConsentStatus(2);
                    }
                    // The status is read back from preferences rather than from
                    // savedConsentStatus, so it reflects the value just written.
                    if (ConsentRequestActivity.getPrivacyConsentStatus() == 1)
                        ConsentRequestActivity.start(context);
                    updatePrivacyConsentFlags();
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                }
            });
        }, "Solitaire.ConsentStatus")).start();
    }
}
