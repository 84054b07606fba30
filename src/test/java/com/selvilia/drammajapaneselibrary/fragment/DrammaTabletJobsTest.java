/*
 * Robolectric tests of the tablet lesson screen, run in a portrait sw800dp layout where the lesson
 * list opens as a dialog instead of a side pane. startTablet() starts the activity and picks the
 * first lesson from that dialog. Every later job opens its dialog with a button on
 * ContentDetailTabletFragment and finds it by the tag "dialog". Rows are chosen with pick(), and
 * results are checked through the fragment's title, its web page, Utilities fields, saved
 * preferences and the latest dialog or toast. Each test begins from a fresh start, and only the
 * first-lesson pick is shared.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The tablet's lesson screen and the dialogs it opens, from the start Activity (portrait, so the list is a dialog). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
public class DrammaTabletJobsTest extends DrammaTestBase {

    /**
     * shown() is cast to ContentDetailTabletFragment, which holds on this tablet layout. The
     * sticky-header list is reached through getWrappedList() so that its plain ListView rows can
     * be clicked.
     */
    private ContentDetailTabletFragment startTablet() {
        start();
        ContentDetailTabletFragment t = shown();
        click(t.getView(), R.id.btnLessonList);             // first launch: the app page, so pick lesson 1
        pick(((LessonListDialogFragment) tagged("dialog")).lessonListView.getWrappedList(), 0);
        return t;
    }

    /**
     * performItemClick needs a row view, so the adapter builds one for the position, and the
     * position is also passed as the row id. Idling 1500 ms then lets the work posted by the click
     * finish, including a dialog closing and a lesson loading.
     */
    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(1500);
    }

    private static String title(ContentDetailTabletFragment t) {
        return t.labelTitle.getText().toString();
    }

    /**
     * Position 0 is the first lesson and position 2 is lesson 3. Position 3 is locked, so picking
     * it brings up the purchase question instead of a lesson.
     */
    @Test
    public void lessonListDialogOpensALessonAndAsksToBuyALockedOne() {
        ContentDetailTabletFragment t = startTablet();
        assertTrue(title(t), title(t).contains("朝の挨拶"));
        // The hiragana button is visible while the pattern-sentence button is gone, so the tablet
        // screen shows only the controls it owns.
        assertEquals(View.VISIBLE, t.getView().findViewById(R.id.btnDisplayHiragana).getVisibility());  // its own controls only
        assertEquals(View.GONE, t.getView().findViewById(R.id.btnPatternSentence).getVisibility());
        click(t.getView(), R.id.btnLessonList);
        LessonListDialogFragment d = tagged("dialog");
        pick(d.lessonListView.getWrappedList(), 2);          // lesson 3 (the headers are drawn apart)
        assertTrue(title(t), title(t).contains("値段を聞く"));
        assertTrue(page(t.webView).contains("これはいくらですか"));
        tab(2);                                             // messages and back: the lesson read stays
        tab(0);
        // The fragment is looked up again after the tab switch, because the content area may now
        // hold a new instance.
        t = shown();
        assertTrue(title(t), title(t).contains("値段を聞く"));
        click(t.getView(), R.id.btnLessonList);
        pick(((LessonListDialogFragment) tagged("dialog")).lessonListView.getWrappedList(), 3);
        assertEquals(a.getString(R.string.IfPurchaseNowKey), dialogText(lastDialog()));
    }

    /**
     * The first line of lesson 1 is marked, and then lesson 3 is opened. The bookmark dialog then
     * lists exactly that one line, and picking it brings back lesson 1's title.
     */
    @Test
    public void bookmarkDialogListsAndOpensASentence() {
        ContentDetailTabletFragment t = startTablet();
        markFirstLine(t.webView);
        click(t.getView(), R.id.btnLessonList);
        pick(((LessonListDialogFragment) tagged("dialog")).lessonListView.getWrappedList(), 2);
        click(t.getView(), R.id.btnBookmark);
        BookmarkDialogFragment b = tagged("dialog");
        ListView list = (ListView) b.getView().findViewById(R.id.myListView);
        assertEquals(1, list.getAdapter().getCount());
        pick(list, 0);
        assertTrue(title(t), title(t).contains("朝の挨拶"));
    }

    @Test
    public void displayModeAndHiraganaRebuildTheSameReadList() {
        ContentDetailTabletFragment t = startTablet();
        // The size is taken from the lesson that is already loaded; it must be the same after the
        // display mode and hiragana are both switched.
        int n = t.arrayReadIndex.size();
        click(t.getView(), R.id.btnDisplayMode);
        click(t.getView(), R.id.btnDisplayHiragana);
        assertEquals("the read list is rebuilt, not added to", n, t.arrayReadIndex.size());
    }

    @Test
    public void backgroundPlayBeforeTheServiceIsBoundReadsHere() {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefsFile", 0).edit().putBoolean("BackgroundPlay", true).commit();
        ContentDetailTabletFragment t = startTablet();
        // Clearing the static after start-up makes read-all play in the activity instead of in the
        // service.
        Utilities.playMusicService = null;                  // not bound yet
        markFirstLine(t.webView);
        click(t.getView(), R.id.btnReadAll);
        idle(600);
        assertTrue(Utilities.IsPlayingAudio());
        // The second tap stops the lesson reading before the bookmark dialog opens.
        click(t.getView(), R.id.btnReadAll);
        click(t.getView(), R.id.btnBookmark);
        BookmarkDialogFragment b = tagged("dialog");
        click(b.getView(), R.id.btnReadAll);
        idle(600);
        assertTrue(Utilities.IsPlayingAudio());
        ListView list = (ListView) b.getView().findViewById(R.id.myListView);
        list.performItemClick(list.getChildAt(0), 0, 0);   // a row while reading: reads from it
        idle(600);
        assertTrue(Utilities.IsPlayingAudio());
    }

    /**
     * The search runs in the second language: "千円" finds one hit, and "zzz" finds none and clears
     * the list.
     */
    @Test
    public void searchDialogFindsAndOpensAHit() {
        ContentDetailTabletFragment t = startTablet();
        click(t.getView(), R.id.btnFind);
        SearchDialogFragment s = tagged("dialog");
        View v = s.getView();
        ((RadioGroup) v.findViewById(R.id.langTypeSegment)).check(R.id.btnLanguage2);
        ((EditText) v.findViewById(R.id.editInputWord)).setText("千円");
        click(v, R.id.btnFind);
        ListView hits = (ListView) v.findViewById(R.id.myListView);
        assertEquals(1, hits.getAdapter().getCount());
        ((EditText) v.findViewById(R.id.editInputWord)).setText("zzz");
        click(v, R.id.btnFind);
        assertEquals(0, hits.getAdapter().getCount());     // no earlier hits stay listed
        // The shown-dialog count is taken before Enter. A key-down and key-up together must add
        // exactly one dialog, so one key press runs the search only once.
        int shown = ShadowDialog.getShownDialogs().size();
        enter(v.findViewById(R.id.editInputWord));          // Enter searches once
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        ((EditText) v.findViewById(R.id.editInputWord)).setText("千円");
        click(v, R.id.btnFind);
        // Searching "千円" again and picking its only hit opens lesson 3, whose title holds "値段を聞く".
        pick(hits, 0);
        assertTrue(title(t), title(t).contains("値段を聞く"));
    }

    /**
     * Done saves the settings: the auto-play switch turns on, and fontBigger becomes font size 1,
     * both in Utilities and in the saved FontSize preference.
     */
    @Test
    public void settingsDialogSavesAndAsksBillingWhichStaysUnpaid() {
        ContentDetailTabletFragment t = startTablet();
        click(t.getView(), R.id.btnSetting);
        SettingFragmentTablet s = tagged("dialog");
        View v = s.getView();
        click(v, R.id.switchAutoPlayNext);
        ((RadioGroup) v.findViewById(R.id.segmentFontSize)).check(R.id.fontBigger);
        click(v, R.id.btnDone);
        idle(100);
        assertTrue(Utilities.m_bAutoPlayNext);
        assertEquals(1, Utilities.m_iFontSize);
        assertEquals(1, a.getSharedPreferences("AppPrefsFile", 0).getInt("FontSize", 0));
        click(t.getView(), R.id.btnSetting);
        // Purchase is reached through a new settings dialog. Billing under Robolectric gives the
        // not-done toast, and the full version flag stays false.
        click(((SettingFragmentTablet) tagged("dialog")).getView(), R.id.btnPurchase);
        idle(100);
        assertEquals(a.getString(R.string.PurchaseNotDoneKey), ShadowToast.getTextOfLatestToast());
        assertFalse(Utilities.m_bIsFullVersion);
    }
}
