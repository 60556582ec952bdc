/*
 * Runs the app from the start screen into a game under Robolectric with native graphics, dumping
 * each screen to standard output and to a PNG. start clicks the play button and builds the game
 * from the intent the start screen sent, so the game gets the same extras it would on a device.
 * show then settles, lays out, prints and draws each screen in turn.
 */
package com.quameto.android.freecell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app under Robolectric, prints what each screen shows and
 * writes a PNG of it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Startup_ad startup = Robolectric.buildActivity(Startup_ad.class).setup().visible().get();
        show(startup, "start");
        startup.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(startup).getNextStartedActivity();
        Activity game = Robolectric.buildActivity(EasthavenActivity.class, started).setup().visible().get();
        show(game, "game");
    }

    static void show(Activity activity, String name) throws Exception {
        // Runs two seconds of posted and delayed main-looper work so the screen has settled before
        // it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out the whole window at exactly the display size, since no real window
        // does it here.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws the view tree into a bitmap of the same size; the target/screens directory is
        // created when missing.
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + file.getPath());
    }

    static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children; visible text views
        // with text are printed depth first, indented by two spaces.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
