/*
 * Checks the start screen: its texts, where each button leads, the card width it hands the options
 * on a small screen, and the dialogs it shows on start. start builds the screen and idles the main
 * looper so that dialogs posted during start-up are showing before a test looks for them.
 * Preferences and files written by one start are seen by the next start within the same test.
 */
package com.quameto.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    static Startup_ad start() {
        Startup_ad startup = Robolectric.buildActivity(Startup_ad.class).setup().get();
        // Without idling, dialogs posted while starting would not be showing yet.
        shadowOf(Looper.getMainLooper()).idle();
        return startup;
    }

    @Test
    public void startScreenShowsItsTextsAndItsButtonsStartTheirScreens() {
        Startup_ad startup = start();
        assertEquals("Version 1.0", ((TextView) startup.findViewById(R.id.version)).getText().toString());
        assertEquals(startup.getString(R.string.copyright), ((TextView) startup.findViewById(R.id.copyright)).getText().toString());

        // The ad button and the two link buttons each start a view intent; the link buttons carry
        // the app's package id in their query.
        startup.findViewById(R.id.ad).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(startup).getNextStartedActivity().getAction());
        startup.findViewById(R.id.twitter).performClick();
        assertEquals("http://ext.examplegames.example/twitter?id=com.quameto.android.freecell", shadowOf(startup).getNextStartedActivity().getDataString());
        startup.findViewById(R.id.facebook).performClick();
        assertEquals("http://ext.examplegames.example/facebook?id=com.quameto.android.freecell", shadowOf(startup).getNextStartedActivity().getDataString());

        startup.findViewById(R.id.rules).performClick();
        Intent rules = shadowOf(startup).getNextStartedActivity();
        assertEquals(Help.class.getName(), rules.getComponent().getClassName());
        // Help is built from the intent the rules button sent and loads the English rules page
        // from the assets.
        Help help = Robolectric.buildActivity(Help.class, rules).setup().get();
        WebView page = help.findViewById(R.id.view);
        assertEquals("file:///android_asset/en/index.htm", shadowOf(page).getLastLoadedUrl());

        startup.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Play starts the game and closes the start screen.
        assertEquals(EasthavenActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(startup.isFinishing());
    }

    @Test
    @Config(qualifiers = "w300dp-h480dp")
    public void optionsOnANarrowScreenPassTheSmallestCards() {
        Startup_ad startup = start();
        startup.findViewById(R.id.home).performClick();
        // On a 300x480 dp screen the options get CARD_WIDTH 37, the smallest card size.
        assertEquals(37, shadowOf(startup).getNextStartedActivity().getIntExtra("CARD_WIDTH", 0));
    }

    @Test
    public void whatsNewShowsOncePerVersion() {
        start();
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(whatsNew).getMessage().toString().startsWith("Easthaven"));
        ShadowAlertDialog.reset();
        // The second start in the same test shows no dialog, so the first start left a record that
        // the message was seen.
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void crashReportsAreOfferedAndRemovedEitherWay() throws Exception {
        // A first start shows and uses up the what's-new dialog, so the crash offer is the only
        // dialog on the next start.
        start();
        ShadowAlertDialog.reset();
        // A file ending in .stacktrace in the files directory is taken as a crash report.
        File crash = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.stacktrace");
        try (FileWriter out = new FileWriter(crash)) {
            out.write("java.lang.IllegalStateException: broken");
        }
        Startup_ad startup = start();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(startup.getString(R.string.sendCrash), shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is taken from the application and carries the mail intent in EXTRA_INTENT;
        // its text holds the report's content.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent sent = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("broken"));
        // Sending removes the report.
        assertFalse(crash.exists());

        try (FileWriter out = new FileWriter(crash)) {
            out.write("again");
        }
        ShadowAlertDialog.reset();
        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining removes the report as well, so it is not offered again.
        assertFalse(crash.exists());
    }
}
