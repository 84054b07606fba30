/*
 * Robolectric test that runs start() under two screen qualifiers and checks which layout the
 * program picks: the pad flag, the first fragment shown and the tab count, and on the phone also
 * the player service, the audio folder and the first locked subgroup ID. Native graphics mode
 * makes shot() record real pixels.
 */
package com.selvilia.drammajapaneselibrary;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selvilia.drammajapaneselibrary.fragment.ContentDetailTabletFragment;
import com.selvilia.drammajapaneselibrary.fragment.DrammaTestBase;
import com.selvilia.drammajapaneselibrary.fragment.LessonViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the program on the shipped data at a phone and a tablet size and saves each first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrammaStartTest extends DrammaTestBase {

    /**
     * Draws the window's decor view into a bitmap of its own size, so the view must already be
     * laid out; a width or height of 0 makes createBitmap throw.
     */
    private void shot(String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("target").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/" + name)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void startsOnAPhone() throws Exception {
        // At w360dp the phone layout shows six tabs, and the shipped data puts the first locked
        // subgroup ID at 4.
        start();
        assertFalse(Utilities.isPad);
        assertTrue(shown() instanceof LessonViewFragment);
        assertEquals(6, tabBar().getChildCount());
        assertNotNull(Utilities.playMusicService);
        assertTrue(Utilities.FILE_PATH.endsWith("/"));
        assertEquals(4, Utilities.m_iStartDisabledSubgroupID);
        shot("dramma-phone.png");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void startsOnATablet() throws Exception {
        // A smallest width of 800dp sets the pad flag and gives a three-tab bar around the tablet
        // content fragment.
        start();
        assertTrue(Utilities.isPad);
        assertTrue(shown() instanceof ContentDetailTabletFragment);
        assertEquals(3, tabBar().getChildCount());
        shot("dramma-tablet.png");
    }
}
