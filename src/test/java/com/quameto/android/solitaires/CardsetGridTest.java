/*
 * Runs the card style grid and the screens its entries start, which generate or download card
 * sheets, and the card back grid, then checks the files and preferences they leave and, for backs,
 * what the game draws. Each screen starts on a landscape 480x320 screen with the freecell prefix,
 * so cards are 60x90. pick() taps a style, runs the child screen it starts for a result, waits for
 * it to finish and hands the result back to the grid. Child screens work in the background, so
 * finished() polls, idling the main looper, until the screen closes.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.quameto.android.freecell.CardGameActivity;
import com.quameto.android.freecell.EasthavenActivity;
import com.quameto.stubs.CardsetFileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsetGridTest {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * A landscape 480x320 screen: its cards are 60x90, the size the game plays with.
     */
    static <T extends Activity> T start(Class<T> screen, Intent intent) throws Exception {
        // Sets the class on the given intent so a started intent can be reused as it is, with the
        // screen extras added on top.
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("SCREEN_WIDTH", 480).putExtra("SCREEN_HEIGHT", 320).putExtra("PREFIX", "freecell");
        // Built visible so the grids lay out their children, which tap() needs.
        T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Waits for a screen that works in the background to answer.
     */
    static <T extends Activity> T finished(T activity) throws Exception {
        // Up to 1200 × 50 ms, about a minute; the activity is returned even if it never finished,
        // so callers assert on it.
        for (int i = 0; i < 1200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    static void tap(GridView grid, int position) {
        assertTrue(grid.getChildCount() > position);
        // The position is passed as the item id too.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /**
     * Taps the style at the position, runs the screen it starts and hands its answer back.
     */
    @SuppressWarnings("unchecked")
    static Activity pick(int position) throws Exception {
        CardsetGrid grid = start(CardsetGrid.class, new Intent());
        // The style grid offers five entries.
        assertEquals(5, ((GridView) grid.findViewById(R.id.cardsetgrid)).getAdapter().getCount());
        tap(grid.findViewById(R.id.cardsetgrid), position);
        // The grid starts its child for a result, so the intent is taken from the for-result
        // queue.
        Intent started = shadowOf(grid).getNextStartedActivityForResult().intent;
        Activity child = finished(start((Class<Activity>) Class.forName(started.getComponent().getClassName()), started));
        assertTrue(child.isFinishing());
        // Delivering the child's result is what makes the grid finish.
        shadowOf(grid).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        assertTrue(grid.isFinishing());
        return child;
    }

    static Bitmap decode(int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without inScaled false the resource would be scaled for the screen density and the
        // 300x450 cell offsets would not hold.
        options.inScaled = false;
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), id, options);
    }

    @Test
    public void firstStyleGeneratesTheSheetWithEveryCardInItsCell() throws Exception {
        Activity generator = pick(0);
        assertTrue(generator instanceof CardsetGenerator);
        assertEquals(Activity.RESULT_OK, shadowOf(generator).getResultCode());
        Bitmap source = decode(R.drawable.sourcecardset300x450);
        Bitmap sheet = BitmapFactory.decodeFile(file("cardset60x90n.png").getPath());
        assertEquals(480, sheet.getWidth());
        assertEquals(630, sheet.getHeight());
        // Both sheets are 8 by 7: values 0-6 in columns 0-3 by suit, values 7-12 in columns 4-7.
        for (int value = 0; value < 13; value++)
            for (int suit = 0; suit < 4; suit++) {
                // Example: value 8, suit 2 gives column 6, row 1, compared at (1950, 675) in the
                // source and (390, 135) in the sheet.
                int col = value > 6 ? suit + 4 : suit, row = value > 6 ? value - 7 : value;
                assertEquals("value " + value + " suit " + suit, source.getPixel(col * 300 + 150, row * 450 + 225),
                        sheet.getPixel(col * 60 + 30, row * 90 + 45));
            }
        // Generating the sheet leaves the cardset preference unset.
        assertFalse(prefs().contains("cardset"));

        // Large sizes are written as four part sheets of 4, 3, 4 and 2 values.
        Intent large = new Intent().putExtra("CARDS_SIZE", 14);
        // CARDS_SIZE 14 gives 180x270 cards; each part is 720 = 4 × 180 wide, one column per suit,
        // and the four parts hold 4 + 3 + 4 + 2 = 13 values.
        assertEquals(Activity.RESULT_OK, shadowOf(finished(start(CardsetGenerator.class, large))).getResultCode());
        int[] values = {4, 3, 4, 2};
        for (int part = 0; part < 4; part++) {
            Bitmap bitmap = BitmapFactory.decodeFile(file("cards180x270n-" + part + ".png").getPath());
            assertEquals(720, bitmap.getWidth());
            assertEquals(270 * values[part], bitmap.getHeight());
        }
        // Value 8 of suit 2 is the second row of part 2.
        assertEquals(source.getPixel(6 * 300 + 150, 450 + 225),
                BitmapFactory.decodeFile(file("cards180x270n-2.png").getPath()).getPixel(2 * 180 + 90, 270 + 135));
    }

    @Test
    public void otherStylesAreDownloadedAndAFailedDownloadIsCancelled() throws Exception {
        // Only the second style's sheet, under cardset/legacy, is placed in the server's tree,
        // copied from the app's own cards2.png.
        File root = Files.createTempDirectory("cardsets").toFile();
        File held = new File(root, "cardset/legacy/cards60x90.png");
        held.getParentFile().mkdirs();
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable-nodpi/cards2.png").toPath());
        Files.write(held.toPath(), png);
        CardsetFileServer server = new CardsetFileServer(root);
        try {
            Activity download = pick(1);
            assertTrue(download instanceof DownloadFile);
            assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
            assertArrayEquals(png, Files.readAllBytes(file("cardset60x90.png").toPath()));
            // A successful download stores the style's position as the cardset preference.
            assertEquals(1, prefs().getInt("cardset", -1));

            // The server holds no sharp cards: the download is cancelled, the choice and the file stay.
            download = pick(2);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
            assertEquals(1, prefs().getInt("cardset", -1));
            assertArrayEquals(png, Files.readAllBytes(file("cardset60x90.png").toPath()));
            // No cardset.bin file exists after the cancelled download.
            assertFalse(file("cardset.bin").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void chosenBackIsSavedAndShownByTheGame() throws Exception {
        Grid grid = start(Grid.class, new Intent());
        // Position 2 of the back grid is kept as a custom back: the index is stored as -1 and the
        // image is written for 60x90 cards under the freecell prefix.
        tap(grid.findViewById(R.id.grid), 2);
        assertTrue(grid.isFinishing());
        assertEquals(-1, prefs().getInt("freecellbackIndex", 0));
        assertTrue(file("freecell60x90customBack.png").exists());

        Robolectric.buildActivity(EasthavenActivity.class).setup();
        assertEquals(60, CardGameActivity.backImageRef.getWidth());
        // The back drawable holds backs in 120-pixel-wide columns; the centre (30, 45) of the
        // 60-wide back must equal (2 × 120 + 60, 90) = (300, 90) of the drawable, inside its third
        // column.
        assertEquals(decode(R.drawable.back).getPixel(2 * 120 + 60, 90), CardGameActivity.backImageRef.getPixel(30, 45));
    }
}
