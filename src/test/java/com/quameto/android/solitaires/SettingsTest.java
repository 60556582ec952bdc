/*
 * Exercises the settings screens and checks both the stored preferences and their effect on a
 * running EasthavenActivity. These screens are the top menu ThemedPreferences_ad, the
 * SettingsFragment sections hosted by ThemedPreferencesExecutor, and the pickers and dialogs they
 * open. The helpers chain together: menu builds the menu, and click on a menu key returns the
 * intent it started. section builds the host from that intent and returns the fragment in
 * android.R.id.content, and pick opens a list dialog and taps an item. Native graphics mode lets
 * tests read real pixels from the bitmaps the game draws. noGameRuns clears the static running
 * game before each test.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.Preference;

import com.quameto.android.freecell.BackgroundSettings;
import com.quameto.android.freecell.CardGameActivity;
import com.quameto.android.freecell.EasthavenActivity;
import com.quameto.android.freecell.Startup_ad;
import com.quameto.android.solitaires.crop.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ThemedPreferences_ad menu() {
        return Robolectric.buildActivity(ThemedPreferences_ad.class).setup().get();
    }

    static Intent click(ThemedPreferences_ad menu, String key) {
        // Calls the tree-click handler directly with the menu's screen and the keyed preference,
        // then takes the activity it started, or null if none was.
        menu.onPreferenceTreeClick(menu.getPreferenceScreen(), menu.findPreference(key));
        return shadowOf(menu).getNextStartedActivity();
    }

    static SettingsFragment section(String entry) {
        Activity host = Robolectric.buildActivity(ThemedPreferencesExecutor.class, click(menu(), entry)).setup().get();
        idle();
        // The fragment is found through the framework fragment manager in the content container,
        // so the host must place the section there.
        return (SettingsFragment) host.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static Intent click(SettingsFragment fragment, String key) {
        fragment.findPreference(key).performClick();
        idle();
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    static Intent pick(SettingsFragment fragment, String spinner, int item) {
        click(fragment, spinner);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
        return shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    static String result(SettingsFragment fragment, int request, Uri data) {
        // Feeds a picker result straight into the fragment with RESULT_OK and the given URI, then
        // returns the text of the latest toast it showed.
        fragment.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(data));
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static Uri backupFile(String name, byte[] content) throws Exception {
        // With null content only the directory is made, leaving the file for the backup to write.
        // The URI comes from the app's FileProvider authority, so the fragment gets a content URI.
        File file = new File(Environment.getExternalStorageDirectory(), "Quameto_Backups/" + name);
        file.getParentFile().mkdirs();
        if (content != null)
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
        return FileProvider.getUriForFile(app(), "com.quameto.android.freecell.fileprovider", file);
    }

    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // Depth-first search that collects matching views in layout order; a matching ViewGroup is
        // added without searching its own children.
        if (type.isInstance(view))
            found.add(type.cast(view));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    static void setColor(SettingsFragment fragment, String key, int... rgb) {
        click(fragment, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = views(dialog.getWindow().getDecorView(), SeekBar.class, new ArrayList<>());
        // The first three SeekBars found are set from rgb in order, so rgb needs at least three
        // values; the positive button then applies the colour.
        for (int i = 0; i < 3; i++)
            bars.get(i).setProgress(rgb[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static EasthavenActivity game() {
        EasthavenActivity game = Robolectric.buildActivity(EasthavenActivity.class).setup().get();
        idle();
        return game;
    }

    @Before
    public void noGameRuns() {
        // runningGame is static, so a game built by an earlier test would otherwise still receive
        // settings changes.
        CardGameActivity.runningGame = null;
    }

    @Test
    public void menuOpensEachSectionWithItsOwnKeys() {
        // Each section shows only its own keys: gameplay has freecellleftHanded but not squeezing,
        // and appearance has no twoRowsLayout.
        SettingsFragment gameplay = section("ps_opt");
        assertNotNull(gameplay.findPreference("freecellleftHanded"));
        assertNull(gameplay.findPreference("squeezing"));
        assertNull(section("ps_app").findPreference("twoRowsLayout"));
        assertNotNull(section("ps_other").findPreference("defaults"));
        assertNotNull(section("backupmenu").findPreference("restore"));

        assertEquals(HighScoreTable.class.getName(), click(menu(), "hiscore").getComponent().getClassName());
        assertEquals(ShopActivity.class.getName(), click(menu(), "shop").getComponent().getClassName());
        // The shop entry depends on gPlusEnabled; the shared static config is restored in finally
        // so later tests still see the shop.
        CardGameApplication.appConfig.getFeaturesConfig().gPlusEnabled = false;
        try {
            assertNull(menu().findPreference("shop"));
        } finally {
            CardGameApplication.appConfig.getFeaturesConfig().gPlusEnabled = true;
        }
    }

    @Test
    public void backupWritesTheSettingsAndRestoreReadsThemBack() throws Exception {
        // The unique id lives in its own preference file, and the test checks that restore brings
        // it back too.
        SharedPreferences uniqueId = app().getSharedPreferences("PREF_UNIQUE_ID", 0);
        uniqueId.edit().putString("PREF_UNIQUE_ID", "id-1").commit();
        prefs().edit().putBoolean("freecellleftHanded", true).putString("GameState_1", "x").commit();
        SettingsFragment fragment = section("backupmenu");
        Intent create = click(fragment, "backup");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("freecell.prf", create.getStringExtra(Intent.EXTRA_TITLE));
        // The test passes request 6 for the backup result and 5 for restore results; the backup
        // target is created empty for the fragment to write into.
        Uri backup = backupFile("freecell.prf", null);
        assertEquals(app().getString(R.string.BackedUpOK), result(fragment, 6, backup));

        prefs().edit().putBoolean("freecellleftHanded", false).commit();
        uniqueId.edit().clear().commit();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, click(fragment, "restore").getAction());
        assertEquals(app().getString(R.string.RestoredOK), result(fragment, 5, backup));
        assertTrue(prefs().getBoolean("freecellleftHanded", false));
        // Restore brings back freecellleftHanded and the unique id, but GameState_1, set before
        // the backup, is absent afterwards.
        assertFalse(prefs().contains("GameState_1"));
        assertEquals("id-1", uniqueId.getString("PREF_UNIQUE_ID", null));

        // A file not named freecell.prf is refused with wrongFileSelected; a freecell.prf whose
        // content is not a backup gives RestoreError and leaves the setting unchanged.
        result(fragment, 5, backupFile("other.prf", new byte[1]));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.wrongFileSelected)));
        prefs().edit().putBoolean("freecellleftHanded", false).commit();
        assertEquals(app().getString(R.string.RestoreError), result(fragment, 5, backupFile("freecell.prf", new byte[8])));
        assertFalse(prefs().getBoolean("freecellleftHanded", false));
    }

    @Test
    public void defaultsClearSettingsAndFilesAndRestartAtTheStartScreen() throws Exception {
        prefs().edit().putBoolean("powSave", true).commit();
        // An empty file in the files directory, to show that defaults delete files as well as
        // settings.
        new File(app().getFilesDir(), "cardset60x90.png").createNewFile();
        SettingsFragment fragment = section("ps_other");
        click(fragment, "defaults");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming empties the default preferences, deletes every file in the files directory,
        // restarts at Startup_ad and finishes the settings host.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, app().getFilesDir().listFiles().length);
        Intent restart = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(Startup_ad.class.getName(), restart.getComponent().getClassName());
        assertTrue(fragment.getActivity().isFinishing());
    }

    @Test
    public void cardsetAndBackgroundPickersOpenAndTheBackgroundReachesTheGame() {
        EasthavenActivity game = game();
        SettingsFragment fragment = section("ps_app");
        Intent cardsets = click(fragment, "cardset");
        assertEquals(CardsetGrid.class.getName(), cardsets.getComponent().getClassName());
        // The cardset grid gets the game prefix through the PREFIX extra; building it checks that
        // it sets up with that intent.
        assertEquals("freecell", cardsets.getStringExtra("PREFIX"));
        Robolectric.buildActivity(CardsetGrid.class, cardsets).setup();

        BackgroundSettings picker = Robolectric.buildActivity(BackgroundSettings.class, click(fragment, "backgrSel")).setup().get();
        // Taps item 2 in the picker's first GridView: it is stored as the string 2, and the
        // running game's background bitmap is redrawn from it.
        views(picker.getWindow().getDecorView(), GridView.class, new ArrayList<>()).get(0).performItemClick(null, 2, 2);
        idle();
        assertEquals("2", prefs().getString("backgrSet", null));
        assertEquals(0xff641923, game.backgroundBitmapRef.getPixel(10, 10));
    }

    @Test
    public void cardSizeSpinnerOffersTheSizesCardsParametersAllows() {
        // 540x960 portrait cards are 60x90, index 3: one step smaller or larger
        EasthavenActivity game = game();
        SettingsFragment fragment = section("ps_app");
        // Standard is the summary before any change; list item 2 stores 1, one step larger than
        // the 60x90 default.
        assertEquals("Standard", fragment.findPreference("cardsVCorrection").getSummary().toString());
        pick(fragment, "cardsVCorrection", 2);
        assertEquals("1", prefs().getString("cardsVCorrection", null));

        // the next deal plays 84x129 cards from their bundled sheet, with the back picked in Grid
        Grid grid = Robolectric.buildActivity(Grid.class, pick(fragment, "cardsBack", 0)).setup().visible().get();
        idle();
        GridView backs = grid.findViewById(R.id.grid);
        // Clicking a back needs the cell's view, which is why the grid was made visible so its
        // children are laid out.
        backs.performItemClick(backs.getChildAt(2), 2, 2);
        // The card width stays 60 until a new deal applies the size correction.
        assertEquals(60, CardGameActivity.CARD_WIDTH);
        game.startNewGame(false);
        assertEquals(129, CardGameActivity.CARD_HEIGHT);
        // The card sheet is four card widths wide, so 84-wide cards give a 336-pixel sheet, and
        // the back is 84 wide.
        assertEquals(4 * 84, CardGameActivity.cardsSheetRef.getWidth());
        assertEquals(84, CardGameActivity.backImageRef.getWidth());
        // A point in the bundled back drawable is matched with the centre of the 84x129 back,
        // showing the grid's item 2 became the back.
        assertEquals(CardsetGridTest.decode(R.drawable.back).getPixel(2 * 120 + 60, 90), CardGameActivity.backImageRef.getPixel(42, 64));

        // the largest size on a wide screen: two steps smaller, or +2
        CardsParameters portrait = CardsParameters.cardsParameters;
        // CardsParameters is shared static state, so the 1920x1080 landscape one is swapped in and
        // the portrait one put back in finally.
        CardsParameters.cardsParameters = new CardsParameters(1920, 1080, false);
        try {
            pick(section("ps_app"), "cardsCorrection", 3);
            assertEquals("2", prefs().getString("cardsCorrection", null));
            // no bundled sheet is 225 wide: the largest is scaled
            game.startNewGame(false);
            assertEquals(4 * 225, CardGameActivity.cardsSheetRef.getWidth());
        } finally {
            CardsParameters.cardsParameters = portrait;
        }
    }

    @Test
    public void cardBackComesFromGridRandomBacksOrACroppedImage() throws Exception {
        game();
        SettingsFragment fragment = section("ps_app");
        Intent grid = pick(fragment, "cardsBack", 0);
        // Item 0 opens Grid with the game prefix, and item 1 turns on random card backs.
        assertEquals(Grid.class.getName(), grid.getComponent().getClassName());
        assertEquals("freecell", grid.getStringExtra("PREFIX"));
        pick(fragment, "cardsBack", 1);
        assertTrue(prefs().getBoolean("rndCardBack", false));

        // Item 2 asks for a picture with ACTION_PICK; the test answers request 2 with a 300x200
        // blue PNG, which starts CropImage.
        assertEquals(Intent.ACTION_PICK, pick(fragment, "cardsBack", 2).getAction());
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File image = new File(app().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent crop = shadowOf(fragment.getActivity()).getNextStartedActivity();
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropImage).getResultCode());
        // Request 4 with no data completes the crop: random backs are turned off and the back
        // image shows the cropped blue picture.
        fragment.onActivityResult(4, Activity.RESULT_OK, null);
        assertFalse(prefs().getBoolean("rndCardBack", true));
        assertEquals(Color.BLUE, CardGameActivity.backImageRef.getPixel(30, 45));
    }

    @Test
    public void powerSaveDisablesWhatItCovers() {
        // With power save on, each listed appearance key and freecellsuperMoves must be disabled.
        prefs().edit().putBoolean("powSave", true).commit();
        SettingsFragment appearance = section("ps_app");
        for (String key : new String[]{"backgrSet", "newAnimationPref", "statusLine", "freecellstatusLineColor"})
            assertFalse(key, appearance.findPreference(key).isEnabled());
        assertFalse(section("ps_opt").findPreference("freecellsuperMoves").isEnabled());

        SettingsFragment other = section("ps_other");
        Preference noDim = other.findPreference("noDim");
        // While disabled, noDim shows the power-save summary; clicking powSave turns power save
        // off, re-enables noDim and restores its normal summary.
        assertEquals(app().getString(R.string.pref_disabledByPowerSave), noDim.getSummary());
        other.findPreference("powSave").performClick();
        assertTrue(noDim.isEnabled());
        assertEquals(app().getString(R.string.pref_noDimSum), noDim.getSummary());
    }

    @Test
    public void leftHandedAndColourChangesReachTheRunningGame() {
        EasthavenActivity game = game();
        int width = CardGameActivity.SCREEN_WIDTH;
        // Right-handed layout puts the base deck's origin in the left half; toggling
        // freecellleftHanded moves it to the right half at once, and its first card follows.
        assertTrue(game.baseDeck._originX < width / 2);
        section("ps_opt").findPreference("freecellleftHanded").performClick();
        assertTrue(game.baseDeck._originX > width / 2);
        assertEquals(game.baseDeck._originX, game.baseDeck._cards.get(0).getPosition().x);

        SettingsFragment appearance = section("ps_app");
        setColor(appearance, "freecellstatusLineColor", 0, 128, 255);
        // The first TextView in the game's window is taken as the status line, whose colour must
        // become the picked 0, 128, 255.
        TextView status = views(game.getWindow().getDecorView(), TextView.class, new ArrayList<>()).get(0);
        assertEquals(Color.rgb(0, 128, 255), status.getCurrentTextColor());
        setColor(appearance, "freecellborderColor", 255, 0, 0);
        // The border colour is drawn into the back image, so the pixel one row down at the middle
        // of the card width turns red.
        assertEquals(Color.RED, CardGameActivity.backImageRef.getPixel(CardGameActivity.CARD_WIDTH / 2, 1));
    }
}
