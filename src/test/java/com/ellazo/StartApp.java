/*
 * A single Robolectric test prepares the phone, starts the launcher activity and then builds each
 * activity the app asks to start until none remain, so the last one is the screen shown. After
 * running what the main looper has due, it draws that activity's decor view into an ARGB bitmap of
 * the window's size and writes it as a PNG.
 */
package com.ellazo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: runs the app's launcher under Robolectric with the contacts stand-in, follows
 * the activities it opens, and saves the window shown to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        TestSupport.setUpPhone();
        Activity shown = TestSupport.launch();
        // Each built activity may start another; the loop ends once no started intent is left to
        // consume.
        for (Activity next = TestSupport.startNextActivity(); next != null; next = TestSupport.startNextActivity()) {
            shown = next;
        }
        shadowOf(Looper.getMainLooper()).idle();

        View window = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is ignored; it returns false when the folder already exists, and
        // writing proceeds either way.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
