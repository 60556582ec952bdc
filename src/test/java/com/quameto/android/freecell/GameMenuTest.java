/*
 * Robolectric tests of the in-game menu, reaching items by index in a table of three items per
 * row. Each test clicks an item and reads back the screen it started, or the game state it
 * changed. The tests cover undo, the battery level and clock on the title item, the options, help
 * and new-game screens, and exit. They also walk through resetting the statistics, setting the
 * status line colour through the colour picker and switching dress mode, which the game shows once
 * resumed. The last test checks that the menu button opens and closes the bottom sheet, which also
 * closes by itself.
 */
package com.quameto.android.freecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.quameto.android.solitaires.CustomMenuV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {

    static View item(CardGameActivity game, int index) {
        ViewGroup table = game.menu.findViewById(R.id.custom_menu_table);
        // Three items per row, so index 4 is row 1, column 1.
        ViewGroup row = (ViewGroup) table.getChildAt(index / 3);
        return row.getChildAt(index % 3);
    }

    static Intent select(CardGameActivity game, int index) {
        item(game, index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the click started no activity, as for undo.
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void menuItemsDealUndoShowTheClockAndOpenTheirScreens() {
        EasthavenActivity game = EasthavenActivityTest.start(4);
        String deal = EasthavenActivityTest.layout(game).toString();
        EasthavenActivityTest.tap(game, game.baseDeck.getTopCard());
        // Undoing the base tap has to bring back the layout of the deal.
        select(game, CustomMenuV2.UNDO_MENU_ID);
        assertEquals(deal, EasthavenActivityTest.layout(game).toString());

        // A sticky battery broadcast with level 50 of scale 100 must show as "50%" on the title
        // item.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup title = (ViewGroup) item(game, CustomMenuV2.TITLE_MENU_ID);
        assertEquals("50%", ((TextView) title.findViewById(R.id.custom_menu_item_icon)).getText().toString());
        // The caption has to match the time string the menu itself formats.
        assertEquals(game.menu.getCurrentTime(), ((TextView) title.findViewById(R.id.custom_menu_item_caption)).getText().toString());

        Intent options = select(game, CustomMenuV2.OPTIONS_MENU_ID);
        assertEquals(Preferences.class.getName(), options.getComponent().getClassName());
        // The options intent carries the card width, the card set and whether card backs are
        // present.
        assertEquals(60, options.getIntExtra("CARD_WIDTH", 0));
        assertEquals(R.drawable.cards2, options.getIntExtra("CARDSET", 0));
        assertFalse(options.getBooleanExtra("BACKS_PRESENT", true));
        assertEquals(Help.class.getName(), select(game, CustomMenuV2.HELP_MENU_ID).getComponent().getClassName());

        item(game, CustomMenuV2.NEWGAME_MENU_ID).performClick();
        // New game is started for a result, so it is read through getNextStartedActivityForResult,
        // and it carries the current score.
        Intent newGame = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("com.quameto.android.solitaires.NewGameV3Dialog", newGame.getComponent().getClassName());
        assertEquals(game.getScore(), newGame.getIntExtra("curScore", -1));
        select(game, CustomMenuV2.EXIT_MENU_ID);
        assertTrue(game.isFinishing());
    }

    @Test
    public void optionsResetStatsColourTheStatusLineAndDressTheCards() {
        // Built without start, so the deal uses whatever preset is already stored.
        ActivityController<EasthavenActivity> controller = Robolectric.buildActivity(EasthavenActivity.class).setup();
        EasthavenActivity game = controller.get();
        // A stored high score and win let the test see the reset remove them.
        EasthavenActivityTest.prefs().edit().putInt("freecellHiScoreStandardBy1", 520).putInt("freecellWon", 1).commit();
        Intent intent = select(game, CustomMenuV2.OPTIONS_MENU_ID);
        // Pausing the game while options is open and resuming it later makes the game show the
        // changed settings.
        controller.pause();
        Preferences options = Robolectric.buildActivity(Preferences.class, intent).setup().get();

        options.onPreferenceTreeClick(options.getPreferenceScreen(), options.findPreference("resetStats"));
        assertNull(EasthavenActivityTest.prefs().getAll().get("freecellHiScoreStandardBy1"));
        assertNull(EasthavenActivityTest.prefs().getAll().get("freecellWon"));

        options.onPreferenceTreeClick(options.getPreferenceScreen(), options.findPreference("statusLineColor"));
        Intent pick = shadowOf(options).getNextStartedActivity();
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, pick).setup().get();
        ((SeekBar) picker.findViewById(R.id.seek)).setProgress(64);
        picker.findViewById(R.id.ok).performClick();

        options.onPreferenceTreeClick(options.getPreferenceScreen(), options.findPreference("dressMode"));
        // Choosing dress mode closes the options screen.
        assertTrue(options.isFinishing());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EasthavenActivityTest.prefs().getInt("freecellstatusLineColor", 0), game.statusLine.getCurrentTextColor());
        for (SolitaireDeckRef deck : CardGameActivity.allDecks)
            for (SolitaireCardRef card : deck._cards)
                assertSame(card._finAnimation, card._imageView.getAnimation());
    }

    @Test
    public void menuButtonPeeksOpensClosesAndHidesByItself() {
        EasthavenActivity game = EasthavenActivityTest.start(4);
        View button = game.menu.findViewById(R.id.closeBut);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(game.menu.findViewById(R.id.bottomSheetLayout));
        // Collapsed, the sheet shows only the menu button's height.
        assertEquals(button.getLayoutParams().height, sheet.getPeekHeight());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        button.performClick();
        // The third click opens the sheet again; five idle seconds later it has collapsed by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }
}
