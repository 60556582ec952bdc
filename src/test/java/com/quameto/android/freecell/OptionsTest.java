/*
 * Drives the options screen, Preferences_ad, the way a player reaches it, and checks that each
 * setting changes what a later game shows or deals. The helpers form one path: options() opens the
 * screen from the start screen's own intent, click() fires a preference and returns any screen it
 * started, and open() runs that screen. Every test then reads the default shared preferences that
 * these screens write and the game activity reads when it starts. Work posted to the main looper
 * is only seen after the looper is idled, so each helper idles before anything is asserted.
 */
package com.quameto.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quameto.android.solitaires.CardGameApplication;
import com.quameto.android.solitaires.HighScoreTable;
import com.quameto.stubs.CardsetFileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {

    /**
     * Default shared preferences of the test application: the options screens write this store and
     * the game reads it, so the tests and the app under test share it.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The options as the start screen's Options button opens them.
     */
    static Preferences_ad options() {
        Startup_ad startup = Robolectric.buildActivity(Startup_ad.class).setup().get();
        // Clicking the home button is what opens the options, so the next started intent carries
        // the extras the start screen sets rather than ones made up here.
        startup.findViewById(R.id.home).performClick();
        Intent intent = shadowOf(startup).getNextStartedActivity();
        return Robolectric.buildActivity(Preferences_ad.class, intent).setup().get();
    }

    static Intent click(Preferences_ad options, String key) {
        // Calls the screen's handler directly with its own preference screen, the same call a tap
        // on that preference makes.
        options.onPreferenceTreeClick(options.getPreferenceScreen(), options.findPreference(key));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric returns null here when the click started no activity.
        return shadowOf(options).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early when the click started a different screen than the test expects, before
        // anything is built from the intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String dealNumber(Preferences_ad options, String number) {
        CheckBoxPreference incSeed = (CheckBoxPreference) options.findPreference("freecellincSeed");
        // The box is ticked before the click so that the handler sees it switched on and opens the
        // number dialog.
        incSeed.setChecked(true);
        click(options, "freecellincSeed");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number_edit)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returned as text so tests can compare "4" or "-1"; the default 1 only shows up when
        // nothing was stored.
        return Long.toString(prefs().getLong("freecellseed", 1));
    }

    static List<String> texts(TableLayout table) {
        List<String> texts = new ArrayList<>();
        // Every direct child of the table must be a TableRow or the cast fails; only the TextView
        // cells of each row are collected, row by row.
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                if (row.getChildAt(c) instanceof TextView)
                    texts.add(((TextView) row.getChildAt(c)).getText().toString());
        }
        return texts;
    }

    @Test
    public void numberedDealIsStoredAndDealtNext() {
        // the new-game panel stored its deal mode before
        prefs().edit().putString("presetMode", "RANDOM").commit();
        Preferences_ad options = options();
        // Entering deal 5 stores 4 under freecellseed. The next game steps the seed by one as it
        // deals, so it plays deal 5 and the game after it plays deal 6.
        assertEquals("4", dealNumber(options, "5"));
        EasthavenActivity next = Robolectric.buildActivity(EasthavenActivity.class).setup().get();
        assertEquals(5, next._seed);
        // Layout of deal 5 reached through the options, kept to compare with a game started
        // directly on deal 5 below.
        List<String> numbered = EasthavenActivityTest.layout(next);
        next.startNewGame(false);
        assertEquals(6, next._seed);

        // unticked, the deals are random again; the panel's custom deal 5 is the same deal
        ((CheckBoxPreference) options.findPreference("freecellincSeed")).setChecked(false);
        click(options, "freecellincSeed");
        // Unticking leaves the deal mode that the panel stored in place.
        assertEquals("RANDOM", prefs().getString("presetMode", null));
        // EasthavenActivityTest.start(5) starts deal 5 directly; an equal layout shows deal 5 is
        // dealt the same either way.
        assertEquals(numbered, EasthavenActivityTest.layout(EasthavenActivityTest.start(5)));
    }

    @Test
    public void emptyOrNonNumericDealNumberStoresMinusOne() {
        Preferences_ad options = options();
        // An empty field stores -1, and so does text that is no number, without an exception
        // escaping the dialog.
        assertEquals("-1", dealNumber(options, ""));
        assertEquals("-1", dealNumber(options, "abc"));
    }

    @Test
    public void coloursChosenInThePickerShowInTheGame() {
        Preferences_ad options = options();
        Intent pick = click(options, "statusLineColor");
        // The picker learns which key to write from the prefId extra: the preference key prefixed
        // with freecell.
        assertEquals("freecellstatusLineColor", pick.getStringExtra("prefId"));
        ColorPickerActivity picker = open(ColorPickerActivity.class, pick);
        ((SeekBar) picker.findViewById(R.id.seek)).setProgress(128);
        // OK writes the colour built from the seek bar position; the test keeps the value that was
        // written and checks the game against it.
        picker.findViewById(R.id.ok).performClick();
        int status = prefs().getInt("freecellstatusLineColor", 0);
        assertEquals(Color.argb(255, 128, 120, 0), status);

        picker = open(ColorPickerActivity.class, click(options, "borderColor"));
        ((SeekBar) picker.findViewById(R.id.seek)).setProgress(255);
        picker.findViewById(R.id.ok).performClick();
        // Choosing the border colour also sets the borderColorChanged flag beside the colour
        // itself.
        assertTrue(prefs().getBoolean("borderColorChanged", false));

        EasthavenActivity game = EasthavenActivityTest.start(1);
        assertEquals(status, game.statusLine.getCurrentTextColor());
        // (CARD_WIDTH / 2, 1) is the middle of the back image's second pixel row, inside the
        // border the game paints, so it must carry the chosen colour.
        int border = CardGameActivity.backImageRef.getPixel(CardGameActivity.CARD_WIDTH / 2, 1);
        assertEquals(prefs().getInt("freecellborderColor", 0), border);
    }

    @Test
    public void dressModeDressesTheNextGame() {
        Preferences_ad options = options();
        click(options, "dressMode");
        // Choosing dress mode closes the options screen straight away; the setting takes effect in
        // the game started next.
        assertTrue(options.isFinishing());
        EasthavenActivityTest.start(1);
        // Each card's image view must be running that card's own _finAnimation.
        for (SolitaireDeckRef deck : CardGameActivity.allDecks)
            for (SolitaireCardRef card : deck._cards)
                assertSame(card._finAnimation, card._imageView.getAnimation());
    }

    @Test
    public void downloadedCardsetIsSavedAndUsedByTheGame() throws Exception {
        // The stub server serves files from this tree, so the sheet sits under the path fetched
        // for the first style at 60x90 cards.
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
        File sheet = new File(root, "cardset/classic/cards60x90.png");
        sheet.getParentFile().mkdirs();
        // 240x1170 is 4 columns by 13 rows of 60x90 cells; filling it with magenta makes any face
        // cut from it recognisable in the game.
        Bitmap cards = Bitmap.createBitmap(240, 1170, Bitmap.Config.ARGB_8888);
        cards.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(sheet)) {
            cards.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CardsetFileServer server = new CardsetFileServer(root);
        try {
            CardsetGrid grid = open(CardsetGrid.class, click(options(), "cardset"));
            ((GridView) grid.findViewById(R.id.cardsetgrid)).performItemClick(null, 0, 0);
            // Polls for up to 400 × 50 ms, about 20 seconds, idling the looper each time so the
            // download's answer reaches the grid; the server is stopped even when this throws.
            for (int i = 0; i < 400 && !grid.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop();
        }
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cardset60x90.png").exists());
        EasthavenActivity game = EasthavenActivityTest.start(1);
        // (30, 45) is the middle of the first 60x90 cell.
        assertEquals(Color.MAGENTA, CardGameActivity.cardsSheetRef.getPixel(30, 45));

        // a sheet laid out 8 by 7, made while the game runs: the faces are cut from it again
        SolitaireCardRef nine = EasthavenActivityTest.find(game, 1, 9);
        EasthavenActivityTest.place(nine, game.dealedDecks[0]);
        // On the 4-column sheet this suit-1 card sits in column 1, so its face starts at x = 60.
        assertEquals(60, nine._imageView._srcRect.left);
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "cardset60x90n.png"))) {
            Bitmap.createBitmap(480, 630, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The 8-by-7 sheet is written under the n-suffixed name; setModifiedState(16) then makes
        // the running game load it, as the new width shows.
        CardGameApplication.setModifiedState(16);
        assertEquals(480, CardGameActivity.cardsSheetRef.getWidth());
        // On this sheet values above 6 sit in columns 4 to 7: the card moves to column 1 + 4 = 5
        // and row 9 - 7 = 2, so its source is (300, 180).
        assertEquals(5 * 60, nine._imageView._srcRect.left);
        assertEquals(2 * 90, nine._imageView._srcRect.top);
    }

    @Test
    public void chosenBackgroundIsDrawnByTheGame() {
        BackgroundSettings picker = open(BackgroundSettings.class, click(options(), "backgrSet"));
        // The picker sets its grid as the content view, so the grid is the content's first child.
        GridView backgrounds = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        backgrounds.performItemClick(null, 2, 2);
        // The chosen position is stored as text, not as an int.
        assertEquals("2", prefs().getString("backgrSet", null));
        EasthavenActivity game = EasthavenActivityTest.start(1);
        // The pixel at (10, 10) must match the colour the test expects for background 2.
        assertEquals(0xff641923, game.backgroundBitmapRef.getPixel(10, 10));
    }

    @Test
    public void highScoresListWhatTheGameRecordedAndResetClearsThem() {
        prefs().edit().putInt("freecellPlayed", 4).putInt("freecellWon", 2).putInt("freecellHiScoreStandardBy1", 520).commit();
        HighScoreTable table = open(HighScoreTable.class, click(options(), "hiscore"));
        List<String> texts = texts(table.findViewById(R.id.tableContent));
        // The table shows a played count of 3 for the stored 4, and the win rate 2 of 3 as 66%,
        // rounded down.
        assertTrue(texts.toString(), texts.contains("520") && texts.contains("Played: 3, won: 2 (66%)"));

        TableLayout content = table.findViewById(R.id.tableContent);
        // Clicks each cell whose text is the reset label, which opens a confirmation dialog.
        for (int r = 0; r < content.getChildCount(); r++) {
            TableRow row = (TableRow) content.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                if (((TextView) row.getChildAt(c)).getText().toString().equals(table.getString(R.string.pref_ResetSt)))
                    row.getChildAt(c).performClick();
        }
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so any work queued by the positive button has run before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reset removes the keys rather than writing zeros, so they read back as null.
        assertNull(prefs().getAll().get("freecellHiScoreStandardBy1"));
        assertNull(prefs().getAll().get("freecellWon"));
        assertTrue(table.isFinishing());
    }

    @Test
    public void cardBacksStayHiddenForThisGameAndOtherwiseOpenTheBackPicker() {
        // Opened from the start screen, the options offer no card back choice for this game.
        assertNull(options().findPreference("cardsBack"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preferences_ad.class)
                .putExtra("PREFIX", "freecell").putExtra("BACKS_PRESENT", true);
        // BACKS_PRESENT with the freecell prefix adds the card back preference, whose click starts
        // the solitaires package's back picker, Grid.
        Preferences_ad options = Robolectric.buildActivity(Preferences_ad.class, intent).setup().get();
        assertNotNull(options.findPreference("cardsBack"));
        assertEquals("com.quameto.android.solitaires.Grid", click(options, "cardsBack").getComponent().getClassName());
    }
}
