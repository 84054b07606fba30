/*
 * Each test runs the base class's start() to set up MainActivity, draws the whole window's decor
 * view into an ARGB bitmap and writes it as a PNG; the two tests differ only in the Robolectric
 * device qualifiers and the output file name.
 */
package com.selvilia.talkengbravelibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the program on the shipped data and saves its first screen, at a phone and at a tablet size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartShotTest extends TalkEngTestBase {

    private void shot(String file) throws Exception {
        start();
        View v = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so start() must have finished setup
        // first; a zero width or height would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void phone() throws Exception {
        shot("target/talkeng-phone.png");
    }

    @Test @Config(qualifiers = "sw800dp-w800dp-h1280dp-port-mdpi")
    public void tablet() throws Exception {
        shot("target/talkeng-tablet.png");
    }
}
