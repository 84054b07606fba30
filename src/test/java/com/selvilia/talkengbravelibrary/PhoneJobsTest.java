/*
 * Robolectric tests of the phone layout in portrait. Each one starts the main activity and does
 * one job the way a user would: it browses the course table, reads and looks up words, moves
 * through read-all, records shadowing, bookmarks, searches, changes settings, meets a locked
 * lesson or swipes between lessons. Helpers from TalkEngTestBase drive the screens, and assertions
 * compare the item ids the helpers report as heard, such as "101" and "101002". Utilities static
 * fields carry settings and player state between the app and the tests. One test clears those
 * fields on purpose to prove a fresh start reloads them from preferences. Idle times are chosen
 * around clip lengths and the read-all delay.
 */
package com.selvilia.talkengbravelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvilia.talkengbravelibrary.fragment.BookmarkFragment;
import com.selvilia.talkengbravelibrary.fragment.LessonViewFragment;
import com.selvilia.talkengbravelibrary.fragment.SearchFragment;
import com.selvilia.talkengbravelibrary.fragment.SettingFragment;
import com.selvilia.talkengbravelibrary.fragment.contentTableFragment;
import com.selvilia.talkengbravelibrary.tool.UserDataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

/** Each job of the phone screens, from the start Activity, as a user does it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneJobsTest extends TalkEngTestBase {

    /**
     * The course table has four rows, and row 1 is "Lesson 2  Asking the Way". Tapping that row
     * opens its lesson, and the page shows the key phrase in brown.
     */
    @Test public void browseTheCourseTableAndOpenALesson() {
        start();
        ExpandableStickyListHeadersListView list = view(shown(), R.id.WordList);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(((TextView) list.getAdapter().getView(1, null, list.getWrappedList()).findViewById(R.id.list_item_entry_title)).getText().toString().startsWith("Lesson 2  Asking the Way"));
        tapRow(list.getWrappedList(), 1);
        LessonViewFragment lvf = shown();
        WebView web = web(lvf);
        assertTrue(page(web).contains("Where is <font color=\"brown\">the station</font>?"));
        assertTrue(view(lvf, R.id.btnPanelSwitch).isShown()); // its own controls only
        assertFalse(view(lvf, R.id.btnMorePanel).isShown());
        assertEquals(View.GONE, view(lvf, R.id.btnDisplayHiragana).getVisibility());
        // The conversation and related-pattern buttons each reload the web view with a different
        // section of the same lesson.
        click(lvf.getView(), R.id.btnConversation);
        assertTrue(page(web).contains("Excuse me, where is the station?"));
        click(lvf.getView(), R.id.btnRelatedPattern);
        assertTrue(page(web).contains("Where is the museum?"));
        click(lvf.getView(), R.id.btnBack); // Back returns from the lesson to the course table
        assertTrue(shown() instanceof contentTableFragment);
    }

    /**
     * btnRead reads the current item, which at the start is the lesson title, id 101.
     */
    @Test public void readASentenceAndLookUpAWord() throws Exception {
        LessonViewFragment lvf = openLesson(0);
        WebView web = web(lvf);
        click(lvf.getView(), R.id.btnRead);
        idle(600);
        assertEquals("101", heard("word_audio_file.mp3")); // the lesson title is the first item
        // A "vid:" link plays the item it names, 101002. Nothing is heard in the next 600 ms, so
        // the link plays that one item and no more.
        link(web, "vid:101002;table-1-1-0-0;2");
        idle(600);
        assertEquals("101002", heard("word_audio_file.mp3"));
        idle(600);
        assertNull(heard("word_audio_file.mp3"));

        // a look-up item on a text selection asks the page for the selected text
        ActionMode mode = web.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode m) { }
        });
        // Choosing look-up makes the web view evaluate JavaScript that reads getSelection().
        mode.getMenu().performIdentifierAction(R.id.talkeng_look_up, 0);
        idle(100);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getSelection()"));
        // The JSON-quoted answer arrives while no dictionary app is installed, so the purchase
        // question is shown.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"station\"");
        idle(100);
        assertEquals(a.getString(R.string.IfPurchaseTranswhizNowKey), dialogText()); // no dictionary app
        // with the dictionary installed it is started with the text
        ComponentName dict = new ComponentName(Utilities.m_sTranswhizPackageName, "Dict");
        // The package manager gets an activity with a MAIN/LAUNCHER filter under the dictionary
        // package, so it can now be resolved. The same callback then starts it with the unquoted
        // text as EXTRA_TEXT.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(dict);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(dict, filter);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"station\"");
        assertEquals("station", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * In lesson 0 the items run 101, 101001, 101002. The first clip is heard by 600 ms, and the
     * next one only after the 300 ms clip plus the read-all delay, so the test waits 1300 ms.
     */
    @Test public void readAllPreviousNextAndLoop() throws Exception {
        LessonViewFragment lvf = openLesson(0);
        click(lvf.getView(), R.id.btnReadAll);
        idle(600);
        assertEquals("101", heard("word_audio_file.mp3"));
        idle(1300); // each item is followed by the read-all delay
        assertEquals("101001", heard("word_audio_file.mp3"));
        click(lvf.getView(), R.id.btnReadNext);
        idle(600);
        assertEquals("101002", heard("word_audio_file.mp3"));
        click(lvf.getView(), R.id.btnReadPrev);
        idle(600);
        assertEquals("101001", heard("word_audio_file.mp3"));
        // With loop on, next goes from 101001 to the last item, 101002. Read-all then wraps around
        // to the title, 101.
        click(lvf.getView(), R.id.btnPlayLoop);
        click(lvf.getView(), R.id.btnReadNext);
        idle(2300); // after the last item the loop starts again at the first
        assertEquals("101", heard("word_audio_file.mp3"));
        click(lvf.getView(), R.id.btnConversation); // another section: read-all stops
        idle(1300);
        assertNull(heard("word_audio_file.mp3"));
    }

    @Test public void shadowingRecordsAndPlaysBack() throws Exception {
        LessonViewFragment lvf = openLesson(0);
        // Shadowing mode asks for the microphone through an explanation dialog; its positive
        // button starts the permission request.
        click(lvf.getView(), R.id.btnChangeMode);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // the microphone is asked for
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is passed in with the request code the activity itself used, so it is handled
        // like the system's answer.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, view(lvf, R.id.shadowingModeView).getVisibility());
        // About 3 s after the mode opens, the original item 101 is played. Recording starts 400 ms
        // later.
        idle(3100);
        assertEquals("101", heard("word_audio_file.mp3")); // the original first
        idle(400);
        assertTrue(Utilities.isRecording); // then the user's voice is recorded
        String recorded = shadowOf(Utilities.m_recorder).getOutputPath();
        // A few bytes are written at the recorder's output path so that a file exists for
        // playback.
        Files.write(Paths.get(recorded), new byte[]{1, 2, 3}); // what the microphone gave
        // Stopping the recording plays it back at once: m_player's data source is the recorder's
        // output path.
        click(lvf.getView(), R.id.btnRecord);
        assertFalse(Utilities.isRecording);
        idle(600);
        assertTrue(Utilities.IsPlayingAudio());
        assertEquals(DataSource.toDataSource(recorded), shadowOf(Utilities.m_player).getDataSource());
        click(lvf.getView(), R.id.btnChangeMode2);
        assertEquals(View.VISIBLE, view(lvf, R.id.normalModeView).getVisibility());
    }

    @Test public void bookmarkASentenceFindOpenReadAllAndRemoveIt() throws Exception {
        LessonViewFragment lvf = openLesson(1);
        WebView web = web(lvf);
        link(web, "bookmark:1-102-1-1-1-0-0");
        click(lvf.getView(), R.id.btnPatternSentence); // the page shows the mark
        assertTrue(Pattern.compile("bookmark:1-102-1-1-1-0-0\"[^>]*><img src=\"images/bookmark_s2").matcher(page(web)).find());
        tab(1);
        BookmarkFragment bf = shown();
        ListView list = view(bf, R.id.myListView);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("Turn left at the corner."));
        // Read-all in the bookmark tab plays the marked sentence, 102002, from the .aac clip file.
        click(bf.getView(), R.id.btnReadAll);
        idle(600);
        assertEquals("102002", heard("word_audio_file.aac"));
        click(bf.getView(), R.id.btnReadAll); // stops
        tapRow(list, 0); // opens the lesson at the sentence
        lvf = shown();
        assertTrue(page(web(lvf)).contains("Turn left at the corner."));
        // Opening the bookmark loads the lesson and then goes to the table-1-1-0-0 anchor, so the
        // view scrolls to the sentence.
        assertTrue(shadowOf(web(lvf)).getLastLoadedUrl().contains("table-1-1-0-0"));
        tab(1);
        bf = shown();
        list = view(bf, R.id.myListView);
        // Removing needs edit mode, a selected row, and the confirmation's positive button.
        // Afterwards both the list and the stored bookmarks are empty.
        click(bf.getView(), R.id.btnEdit);
        tapRow(list, 0);
        click(bf.getView(), R.id.btnRemove);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, new UserDataAccess(a).readBookmarkItems("", new ArrayList<>()));
    }

    /**
     * The default search language finds one hit for "轉角". In English, "where" finds three.
     */
    @Test public void searchInEachLanguageAndOpenAHit() {
        start();
        tab(2);
        SearchFragment sf = shown();
        ListView list = view(sf, R.id.myListView);
        ((EditText) view(sf, R.id.editInputWord)).setText("轉角");
        click(sf.getView(), R.id.btnFind);
        assertEquals(1, list.getAdapter().getCount());
        EditText edit = view(sf, R.id.editInputWord);
        edit.setText("zzz"); // no hits: none stay listed
        click(sf.getView(), R.id.btnFind);
        assertEquals(0, list.getAdapter().getCount());
        enterSearchesOnceAndNineTypes(edit);
        view(sf, R.id.btnLanguage2).performClick(); // English
        ((EditText) view(sf, R.id.editInputWord)).setText("where");
        click(sf.getView(), R.id.btnFind);
        assertEquals(3, list.getAdapter().getCount());
        tab(1);
        // Leaving the search tab and coming back keeps the checked language and all three hits.
        tab(2); // the search comes back with its language and hits
        sf = shown();
        list = view(sf, R.id.myListView);
        assertTrue(((RadioButton) view(sf, R.id.btnLanguage2)).isChecked());
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(2).toString().contains("Where is the museum?"));
        tapRow(list, 2);
        idle(300);
        LessonViewFragment lvf = shown();
        assertTrue(page(web(lvf)).contains("Where is the museum?"));
        // The hit opens its lesson at the table-0-1-0-0 anchor.
        assertTrue(shadowOf(web(lvf)).getLastLoadedUrl().contains("table-0-1-0-0"));
        tab(2); // and with the row that was opened
        idle(1000);
        list = view(shown(), R.id.myListView);
        // Once back on the search tab, the opened row, position 2, is drawn with a background
        // different from row 0's.
        assertNotSame(list.getAdapter().getView(0, null, list).getBackground(), list.getAdapter().getView(2, null, list).getBackground());
    }

    /**
     * Each switch is toggled on. In the spinners, index 1 means 2 readings, index 2 means 3
     * readings, and index 0 means a 500 ms delay; fontBiggest means font size 2.
     */
    @Test public void changeEachSettingAndSeeItUsed() throws Exception {
        start();
        tab(3);
        SettingFragment stf = shown();
        for (int id : new int[]{R.id.switchAutoPlayNext, R.id.switchBackgroundPlay, R.id.switchAutoRecyclePlay})
            view(stf, id).performClick();
        ((Spinner) view(stf, R.id.spinnerWordSentReadingTimes)).setSelection(1);
        ((Spinner) view(stf, R.id.spinnerUnitReadingTimes)).setSelection(2);
        ((Spinner) view(stf, R.id.spinnerReadAllTimeDelay)).setSelection(0);
        view(stf, R.id.fontBiggest).performClick();
        // Idling 700 ms lets the selection callbacks posted by setSelection run before Done saves.
        idle(700);
        click(stf.getView(), R.id.btnDone);
        assertTrue(shown() instanceof contentTableFragment); // back to the tab before settings
        // the next start loads them
        Utilities.m_bAutoPlayNext = Utilities.m_bBackgroundPlay = Utilities.m_bAutoRecyclePlay = false;
        Utilities.m_iWordSentReadingTimes = Utilities.m_iUnitReadingTimes = 1;
        Utilities.m_readAllTimeDelay = 1000;
        Utilities.m_iFontSize = 0;
        LessonViewFragment lvf = openLesson(0);
        assertTrue(Utilities.m_bAutoPlayNext && Utilities.m_bBackgroundPlay && Utilities.m_bAutoRecyclePlay);
        assertEquals(2, Utilities.m_iWordSentReadingTimes);
        assertEquals(3, Utilities.m_iUnitReadingTimes);
        assertEquals(500, Utilities.m_readAllTimeDelay);
        assertEquals(2, Utilities.m_iFontSize);
        // background play reads through the service, each item twice with the delay between
        click(lvf.getView(), R.id.btnReadAll);
        // Each item is read twice with background play. "101" is heard by 600 ms and again 800 ms
        // later, which is the 300 ms clip plus the 500 ms delay. 101001 comes after a further 900
        // ms.
        idle(600);
        assertEquals("101", heardByService());
        idle(800);
        assertEquals("101", heardByService());
        idle(900);
        assertEquals("101001", heardByService());
        // the lesson's own settings: play speed and display mode
        click(lvf.getView(), R.id.btnPlaySpeed);
        // The play-speed button changes m_iReadSpeed away from 1 and saves the new value under
        // PlaySoundSpeed.
        assertEquals(a.getSharedPreferences("AppPrefsFile", 0).getInt("PlaySoundSpeed", -1), Utilities.m_iReadSpeed);
        assertNotEquals(1, Utilities.m_iReadSpeed);
        click(lvf.getView(), R.id.btnDisplayMode);
        // Switching the display mode takes the Chinese translation out of the page.
        assertFalse(page(web(lvf)).contains("車站在哪裡"));
    }

    @Test public void aLockedLessonAsksToBuyAndStaysUnpaid() {
        start();
        ExpandableStickyListHeadersListView table = view(shown(), R.id.WordList);
        // Only row 3 is drawn in the grey 0xFF909090; row 2, just before it, is not.
        for (int i = 2; i <= 3; i++) { // the locked lesson is greyed, the one before it is not
            TextView title = table.getAdapter().getView(i, null, table.getWrappedList()).findViewById(R.id.list_item_entry_title);
            assertEquals(i == 3, title.getCurrentTextColor() == 0xFF909090);
        }
        tapRow(table.getWrappedList(), 3);
        assertEquals(a.getString(R.string.IfPurchaseNowKey), dialogText());
        // Agreeing to buy fails under Robolectric, so a not-purchased toast appears and the course
        // table stays on screen. Restore purchases in settings then finds nothing, and the app
        // stays unpaid.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.talkeng_not_purchased), ShadowToast.getTextOfLatestToast());
        assertFalse(Utilities.m_bIsFullVersion);
        assertTrue(shown() instanceof contentTableFragment);
        tab(3);
        click(((Fragment) shown()).getView(), R.id.btnRestorePurchase);
        assertEquals(a.getString(R.string.talkeng_nothing_restored), ShadowToast.getTextOfLatestToast());
        assertFalse(Utilities.m_bIsFullVersion);
    }

    @Test public void swipeToTheNextAndPreviousLesson() {
        LessonViewFragment lvf = openLesson(1);
        // A fling from x 300 to x 20 goes to the next lesson, and one from x 20 to x 300 goes
        // back.
        swipe(web(lvf), 300, 20); // to the left: next lesson
        lvf = shown();
        assertTrue(page(web(lvf)).contains("I have a reservation."));
        swipe(web(lvf), 20, 300);
        lvf = shown();
        assertTrue(page(web(lvf)).contains("the station"));
        link(web(lvf), "go:nextlesson");
        lvf = shown();
        // page() runs the page-finished callback, so the lesson is loaded before its own
        // next-lesson link is followed.
        page(web(lvf));
        link(web(lvf), "go:nextlesson"); // the locked lesson asks to buy
        assertEquals(a.getString(R.string.IfPurchaseNowKey), dialogText());
    }
}
