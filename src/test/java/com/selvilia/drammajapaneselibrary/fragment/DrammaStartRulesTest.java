/*
 * Robolectric tests that start DrammaMainActivity through the base class's start() and check what
 * the start-up itself decides. The decisions covered are settings read from "AppPrefsFile" into
 * Utilities static fields, the last lesson reopened, user data kept across a second start, the
 * translation language taken from the locale, and where background play runs. Each test writes its
 * preferences before start(), because the activity reads them while it is created. Utilities
 * fields are both set by the activity and read here, so a test can also overwrite one, such as
 * playMusicService, to force a case.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.selvilia.drammajapaneselibrary.DrammaMainActivity;
import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.tool.UserDataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The start's own rules: settings and data in place, the service's parent state, forwarded results. */
@RunWith(RobolectricTestRunner.class)
public class DrammaStartRulesTest extends DrammaTestBase {

    @Test
    public void savedSettingsAndLastLessonAreLoadedAndUserDataSurvivesARestart() {
        // The prefs are committed, not applied, so they are on disk before start() creates the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefsFile", 0).edit().putInt("FontSize", 2).putInt("PlaySoundSpeed", 3)
                .putBoolean("AutoPlayNext", true).putInt("LastLessonCategory", 2).putInt("LastLessonSubCategory", 3).commit();
        start();
        // The stored values arrive unchanged: FontSize 2 becomes m_iFontSize 2, and PlaySoundSpeed
        // 3 becomes m_iReadSpeed 3.
        assertEquals(2, Utilities.m_iFontSize);
        assertEquals(3, Utilities.m_iReadSpeed);
        assertTrue(Utilities.m_bAutoPlayNext);
        LessonViewFragment f = shown();
        // With LastLessonCategory 2 and LastLessonSubCategory 3 stored, the reopened lesson's
        // title begins with "003".
        assertTrue(f.labelTitle.getText().toString().startsWith("003"));
        // The key written here is the same one read back after the restart, so the mark can be
        // found again.
        new UserDataAccess(a).addItemToBookmark("2^3^0^0", "1^0^1^x;;x;;x;;103000");
        // Finishing the activity and calling start() again runs the whole start-up a second time
        // over the same app data.
        a.finish();
        start();                                            // the shipped user database is not copied over it again
        List<String> keys = new ArrayList<>();
        keys.add("2^3^0^0");
        List<Integer> marks = new ArrayList<>();
        new UserDataAccess(a).loadBookmarkInfo(keys, marks);
        // The mark count for the first key is still 1, so the second start left the user data in
        // place.
        assertEquals(1, (int) marks.get(0));
    }

    /**
     * The zh-rCN qualifier sets a Simplified Chinese resource locale for this test only; start-up
     * maps it to translation language 3.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void simplifiedChineseLocaleShowsSimplifiedTranslations() {
        start();
        assertEquals(3, Utilities.m_iTransLanguage);
        LessonViewFragment f = shown();
        assertTrue(page(f.webView).contains("见面时"));
    }

    /**
     * This test builds its own ActivityController instead of calling start(), so that it can pause
     * and resume the activity.
     */
    @Test
    public void backgroundPlayGoesThroughTheBoundServiceWhichIsToldWhenTheHostPauses() {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefsFile", 0).edit().putBoolean("BackgroundPlay", true).commit();
        ActivityController<DrammaMainActivity> c = Robolectric.buildActivity(DrammaMainActivity.class).setup();
        a = c.get();
        LessonViewFragment f = shown();
        // page() runs the page-finished callback first, so the lesson counts as loaded before
        // read-all is tapped.
        page(f.webView);
        click(f.getView(), R.id.btnReadAll);
        // The service was bound in the base class's @Before, so read-all plays through it rather
        // than in the activity.
        assertTrue(Utilities.playMusicService.isPlaying());
        // Each clip is 300 ms, so 2000 ms of looper time lets the service move the highlight past
        // the first sentence.
        idle(2000);
        assertTrue("the service's highlight reached the page", f.m_iCurSentIndex >= 1);
        c.pause();
        // The index is taken after the pause; if it is unchanged 2000 ms later, no highlight
        // message reached the paused host.
        int i = f.m_iCurSentIndex;
        idle(2000);
        assertEquals("no messages to a paused host", i, f.m_iCurSentIndex);
        c.resume();
    }

    @Test
    public void backgroundPlayBeforeTheServiceIsBoundReadsHere() {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefsFile", 0).edit().putBoolean("BackgroundPlay", true).commit();
        start();
        // Clearing the static after start-up stands for a service that is not bound yet, so
        // read-all has to play in the activity.
        Utilities.playMusicService = null;                  // not bound yet
        LessonViewFragment f = shown();
        markFirstLine(f.webView);
        click(f.getView(), R.id.btnReadAll);
        idle(600);
        assertTrue(Utilities.IsPlayingAudio());
        // The second tap stops reading before the bookmark tab is opened.
        click(f.getView(), R.id.btnReadAll);
        tab(2);
        BookmarkFragment b = shown();
        click(b.getView(), R.id.btnReadAll);
        idle(600);
        assertTrue(Utilities.IsPlayingAudio());
    }

    @Test
    public void recordPermissionAnswerReachesTheLessonScreen() {
        start();
        LessonViewFragment f = shown();
        page(f.webView);
        click(f.getView(), R.id.btnChangeMode);             // not granted: explain, then ask
        ((android.app.AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        // A denied answer with request code 222 must leave the shadowing view hidden. The granted
        // answer that follows must show it, which proves the activity passes the result on to the
        // lesson screen.
        a.onRequestPermissionsResult(222, new String[] {android.Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(View.INVISIBLE, f.shadowingModeView.getVisibility());
        a.onRequestPermissionsResult(222, new String[] {android.Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, f.shadowingModeView.getVisibility());
    }

    @Test
    public void lookUpOnASelectionOnlyInTheLessonPageAsksForTheDictionary() {
        start();
        LessonViewFragment f = shown();
        page(f.webView);
        // On the lesson tab the activity adds exactly one item to the selection menu.
        Menu menu = selectText();
        assertEquals(1, menu.size());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // The value is JSON-quoted, as evaluateJavascript delivers strings. With no dictionary app
        // installed, the answer is the purchase dialog.
        shadowOf(f.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"元気\"");
        assertEquals(a.getString(R.string.IfPurchaseTranswhizNowKey), dialogText(lastDialog()));
        tab(1);
        // On tab 1 the same selection gets no items.
        assertEquals(0, selectText().size());
    }

    /**
     * Hands a real but empty Menu to onActionModeStarted through a stub ActionMode, so the items
     * the activity adds can be counted. The PopupMenu serves only as a Menu container, and every
     * other stub method does nothing or returns null.
     */
    private Menu selectText() {
        final Menu menu = new PopupMenu(a, a.findViewById(android.R.id.tabhost)).getMenu();
        a.onActionModeStarted(new ActionMode() {
            @Override public void setTitle(CharSequence title) { }
            @Override public void setTitle(int resId) { }
            @Override public void setSubtitle(CharSequence subtitle) { }
            @Override public void setSubtitle(int resId) { }
            @Override public void setCustomView(View view) { }
            @Override public void invalidate() { }
            @Override public void finish() { }
            @Override public Menu getMenu() { return menu; }
            @Override public CharSequence getTitle() { return null; }
            @Override public CharSequence getSubtitle() { return null; }
            @Override public View getCustomView() { return null; }
            @Override public MenuInflater getMenuInflater() { return null; }
        });
        return menu;
    }
}
