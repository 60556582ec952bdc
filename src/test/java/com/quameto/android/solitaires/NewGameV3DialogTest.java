/*
 * Drives the new-game panel NewGameV3Dialog as a player would: it opens the panel from a game's
 * menu, chooses a deal mode and hands the result back to the game. open clicks the first entry of
 * the game's custom menu table, builds the panel from the intent the game started for a result,
 * and polls until the layout holding editPreset exists. click and answer idle the main looper
 * after acting, so posted work has run before assertions. The tests check the preferences the
 * panel writes, the result code it finishes with, and the seed the game deals after receiving that
 * result.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.quameto.android.freecell.CardGameActivity;
import com.quameto.android.freecell.EasthavenActivity;
import com.quameto.android.freecell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NewGameV3DialogTest {

    static SharedPreferences prefs() {
        // Raw preferences behind the application's app-preferences object, where the panel's mode,
        // seed and options flags are read back.
        return CardGameApplication.getAppPrefs().getRawPrefs();
    }

    /**
     * Opens the panel from the game's menu, as a player does, and waits for its layouts.
     */
    static NewGameV3Dialog open(CardGameActivity game) {
        ((android.view.ViewGroup) ((android.view.ViewGroup) game.findViewById(R.id.custom_menu_table)).getChildAt(0)).getChildAt(0).performClick();
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        NewGameV3Dialog panel = Robolectric.buildActivity(NewGameV3Dialog.class, intent).setup().get();
        // The panel's layouts appear only after posted or background work. This loop polls up to
        // 2000 times, each time advancing the main looper's clock by 20 ms and sleeping 10 ms of
        // real time. If editPreset never appears, the panel is returned anyway.
        for (int i = 0; i < 2000 && panel.findViewById(R.id.editPreset) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        return panel;
    }

    static void click(Activity panel, int id) {
        panel.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands the panel's answer back to the game, as Android does when the panel finishes.
     */
    static void answer(CardGameActivity game, NewGameV3Dialog panel) {
        ShadowActivity shadow = shadowOf(panel);
        // The game learns the outcome only through receiveResult; the intent names the panel, and
        // the data is null, so only the result code is passed on.
        shadowOf(game).receiveResult(new Intent(game, NewGameV3Dialog.class), shadow.getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void numberedDealIsStoredAndDealtWithThePickerWrappingAndColouring() {
        ActivityController<EasthavenActivity> controller = Robolectric.buildActivity(EasthavenActivity.class).setup();
        EasthavenActivity game = controller.get();
        NewGameV3Dialog panel = open(game);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.dealGroup).getVisibility());
        // With nothing stored in advance the replay button is gone; the second test shows it
        // visible once a custom seed is stored.
        assertEquals(View.GONE, panel.findViewById(R.id.buttonReplay).getVisibility());

        click(panel, R.id.radioPresetByNumber);
        EditText picker = panel.findViewById(R.id.editPreset);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.pickerFrame).getVisibility());
        picker.setText("1");
        // The picker wraps at its ends: one step down from 1 gives 200000, and one step up from
        // there gives 1 again.
        click(panel, R.id.presetDown);
        assertEquals("200000", picker.getText().toString());
        click(panel, R.id.presetUp);
        assertEquals("1", picker.getText().toString());
        picker.setText("300000");
        // 300000 lies past the 200000 end and is shown in the pink accent; 42 is in range and gets
        // the normal accent.
        assertEquals(panel.getColor(R.color.colorAccentPink), picker.getCurrentTextColor());
        picker.setText("42");
        assertEquals(panel.getColor(R.color.colorAccent), picker.getCurrentTextColor());

        click(panel, R.id.buttonGameDeal);
        assertTrue(panel.isFinishing());
        // A numbered deal finishes with 15085 and stores CUSTOM, seed 42, dealBy 1 and Vegas
        // scoring off under freecell-prefixed keys.
        assertEquals(15085, shadowOf(panel).getResultCode());
        assertEquals("CUSTOM", prefs().getString("presetMode", null));
        assertEquals(42, prefs().getLong("freecellseed", 0));
        assertEquals("1", prefs().getString("freecelldealBy", null));
        assertFalse(prefs().getBoolean("freecellscoringVegas", true));
        answer(game, panel);
        assertEquals(42, game._seed);
    }

    @Test
    public void incrementalRandomReplayAndTheOptionsSection() {
        // Stores a custom seed of 7 and an expanded options section before the game starts, so its
        // first deal uses 7.
        prefs().edit().putString("presetMode", "CUSTOM").putLong("freecellseed", 7).putBoolean("freecelloptionsSectionExpanded", true).commit();
        EasthavenActivity game = Robolectric.buildActivity(EasthavenActivity.class).setup().get();
        assertEquals(7, game._seed);

        NewGameV3Dialog panel = open(game);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.buttonReplay).getVisibility());
        // Each options-button tap flips the stored expanded flag: true becomes false, then true
        // again.
        click(panel, R.id.buttonGameOptions);
        assertFalse(prefs().getBoolean("freecelloptionsSectionExpanded", true));
        click(panel, R.id.buttonGameOptions);
        assertTrue(prefs().getBoolean("freecelloptionsSectionExpanded", false));
        click(panel, R.id.radioIncremental);
        click(panel, R.id.buttonGameDeal);
        // Incremental mode finishes with 15086, and the game then deals the stored seed plus one,
        // so 7 becomes 8.
        assertEquals(15086, shadowOf(panel).getResultCode());
        assertEquals("INCREMENTAL", prefs().getString("presetMode", null));
        answer(game, panel);
        assertEquals(8, game._seed);

        panel = open(game);
        click(panel, R.id.radioRandomPreset);
        click(panel, R.id.buttonGameDeal);
        assertEquals("RANDOM", prefs().getString("presetMode", null));
        answer(game, panel);
        // A random deal changes the game's seed but leaves the stored seed at 8; the dealt value
        // is kept to compare with the replay.
        long random = game._seed;
        assertEquals(8, prefs().getLong("freecellseed", 0));

        panel = open(game);
        // Replay finishes with the same code as a numbered deal, and the game deals the random
        // seed again rather than the stored 8.
        click(panel, R.id.buttonReplay);
        assertEquals(15085, shadowOf(panel).getResultCode());
        answer(game, panel);
        assertEquals(random, game._seed);
    }

    @Test
    public void backTwiceWithoutAGameInProgressSendsTheTaskBack() {
        EasthavenActivity game = Robolectric.buildActivity(EasthavenActivity.class).setup().get();
        NewGameV3Dialog panel = open(game);
        assertFalse(CardGameApplication.getSolitaireStat().isGameInProgress());
        // With no game in progress, a press 5 seconds after the previous one does not send the
        // task back, while a second press right after one does.
        panel.onBackPressed();
        assertFalse(shadowOf(panel).isTaskMovedToBack());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        panel.onBackPressed();
        assertFalse(shadowOf(panel).isTaskMovedToBack());
        panel.onBackPressed();
        assertTrue(shadowOf(panel).isTaskMovedToBack());
    }
}
