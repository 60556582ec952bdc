/*
 * Checks the personalized-ads consent flow under Robolectric. It covers the prompt activity's
 * dialog, which cannot be cancelled, and what Accept and Decline store under the
 * privacyConsentStatus preference. It also covers how ConsentRequestActivity.validateConsentStatus
 * uses the saved value, the network country and the consent SDK to store a status or start the
 * prompt. The static helpers all work on the Robolectric application's default preferences.
 * validate seeds a saved status, runs the check, joins its worker thread and drains the main
 * looper, so assertions see the final stored value. keepHandler and restoreHandler bracket each
 * test because accepting consent can replace the default uncaught-exception handler.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.quameto.android.freecell.ErrorReporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentRequestActivityTest {
    /**
     * Default uncaught-exception handler seen before each test; accepting consent, or a check that
     * finds a known place outside the EEA, replaces it with ErrorReporter.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void keepHandler() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Runs after every test so an ErrorReporter installed by one test does not make a later test's
     * handler assertion pass or fail by accident.
     */
    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static int storedStatus() {
        // Reads the stored status with 0 as the default, so an absent key and a stored 0 read the
        // same.
        return prefs().getInt("privacyConsentStatus", 0);
    }

    /**
     * Runs validateConsentStatus to its end: waits for its thread, then for the answer the consent
     * SDK posts to the main thread.
     */
    static void validate(int saved) throws InterruptedException {
        // A saved value of 0 leaves the preferences untouched, so a step can keep what an earlier
        // step stored; any other value is written synchronously with commit before the check reads
        // it.
        if (saved != 0)
            prefs().edit().putInt("privacyConsentStatus", saved).commit();
        ConsentRequestActivity.validateConsentStatus(app());
        // The check runs on a thread named Solitaire.ConsentStatus; joining each live thread with
        // that name waits for it, and if it has already ended the loop finds none.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Solitaire.ConsentStatus"))
                thread.join();
        // The SDK's answer is posted to the paused main looper, so without idling it the status
        // would not yet be stored.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setNetworkCountry(String country) {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
    }

    static boolean promptStarted() {
        // Takes the next started activity off the application's queue, so each call consumes one
        // intent; null means nothing was started since the last call.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().equals(ConsentRequestActivity.class.getName());
    }

    @Test
    public void promptIsADialogThatCannotBeCancelledWithItsTextAndLink() {
        ActivityController<ConsentRequestActivity> controller = Robolectric.buildActivity(ConsentRequestActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        // The dialog is not cancelable, so a back press must leave it showing.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Personalized ads", title.getText().toString());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("By tapping Accept you agree"));
        // The message must be a Spanned carrying exactly one URLSpan, with a LinkMovementMethod so
        // the link can be tapped.
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://policies.google.com/technologies/partner-sites", links[0].getURL());
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        // The activity stays open while the dialog waits for an answer.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void acceptStoresStatusTwoTurnsOnCrashReportingAndCloses() throws InterruptedException {
        ConsentRequestActivity activity = Robolectric.buildActivity(ConsentRequestActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Accept", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's effects reach preferences and finish through posted work, so the looper is
        // idled before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, storedStatus());
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
        assertSame(ErrorReporter.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // the consent SDK keeps the answer: a later check finds it and keeps 2
        prefs().edit().putInt("privacyConsentStatus", 0).commit();
        // Passing 0 keeps the reset value in place, so the 2 seen afterwards comes from the SDK's
        // stored answer.
        validate(0);
        assertEquals(2, storedStatus());
        assertFalse(promptStarted());
    }

    @Test
    public void declineStoresStatusThreeAndCloses() {
        ConsentRequestActivity activity = Robolectric.buildActivity(ConsentRequestActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, storedStatus());
        assertTrue(activity.isFinishing());
        // Declining does not install ErrorReporter as the default handler.
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
    }

    @Test
    public void newUserInTheEeaOrUnknownPlaceIsAskedAndAKeptOneIsAskedAgain() throws InterruptedException {
        // With no network country set and nothing stored, the check stores 1 and starts the prompt
        // activity.
        validate(0);
        assertEquals(1, storedStatus());
        assertTrue(promptStarted());

        setNetworkCountry("de");
        // A German network country with a kept 1 is asked again: the status stays 1 and a second
        // prompt intent is queued, since the first was consumed above.
        validate(1);
        assertEquals(1, storedStatus());
        assertTrue(promptStarted());
        // asked while the prompt waits: crash reporting is left as it was
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
    }

    @Test
    public void knownPlaceOutsideTheEeaStoresZeroWithoutAsking() throws InterruptedException {
        // A US network country turns a saved 1 into 0, starts nothing and installs ErrorReporter.
        setNetworkCountry("us");
        validate(1);
        assertEquals(0, storedStatus());
        assertFalse(promptStarted());
        assertSame(ErrorReporter.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void personalizedConsentFromTheSdkStoresTwo() throws InterruptedException {
        // Setting the SDK's status to PERSONALIZED before the check makes it store 2 in place of
        // the saved 1.
        ConsentInformation.getInstance(app()).setConsentStatus(ConsentStatus.PERSONALIZED);
        validate(1);
        assertEquals(2, storedStatus());
        assertFalse(promptStarted());
    }

    @Test
    public void statusesTwoAndThreeSkipTheCheck() throws InterruptedException {
        // outside the EEA the check would store 0
        setNetworkCountry("us");
        validate(2);
        assertEquals(2, storedStatus());
        // Both saved values survive the check despite the US country, and neither run starts the
        // prompt.
        validate(3);
        assertEquals(3, storedStatus());
        assertFalse(promptStarted());
    }
}
