/*
 * Launches MainActivity through the launcher intent and saves a picture of its screen. The
 * package's first launcher entry must be MainActivity. After launch, the test waits, runs pending
 * main-thread work, and draws the activity's decor view into a bitmap. If a dialog is showing, a
 * dim layer and the dialog card are drawn centered on top, and the picture is written as a PNG.
 * NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.jalvirex.lunaoverlay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: opens Luna as the launcher does and writes a picture of its screen to
 * target/luna-screen.png. Run with: mvn test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LauncherStart {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.app().getPackageName());
        List<ResolveInfo> entries = Phone.app().getPackageManager().queryIntentActivities(launcher, 0);
        // If the query returns no entries, get(0) throws before anything is launched.
        assertEquals(MainActivity.class.getName(), entries.get(0).activityInfo.name);
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Time for the update check on launch, which shows its prompt when a newer version is served.
        Thread.sleep(2500);
        // Runs the main-thread work posted while sleeping, such as a prompt shown by the check.
        Phone.idle();
        View screen = main.getWindow().getDecorView();
        // The size comes from the configured screen: 411dp by 891dp at xxhdpi (a factor of 3)
        // gives 1233 by 2673 pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View card = dialog.getWindow().getDecorView();
            // The dialog has its own window and is not part of the activity's decor view, so it is
            // composited by hand. Alpha 122 of 255 dims the screen to about half.
            canvas.drawColor(Color.argb(122, 0, 0, 0));
            // Centers the card. For example, a card 1000 pixels wide on a 1233-pixel screen is
            // shifted by 116.5 pixels.
            canvas.translate((screen.getWidth() - card.getWidth()) / 2f, (screen.getHeight() - card.getHeight()) / 2f);
            card.draw(canvas);
        }
        // The path is relative to the working directory, and try-with-resources closes the file.
        // PNG is lossless, so the quality value does not change the output.
        try (FileOutputStream output = new FileOutputStream("target/luna-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
