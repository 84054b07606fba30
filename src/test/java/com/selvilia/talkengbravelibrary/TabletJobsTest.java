/*
 * Drives the tablet layout of MainActivity under the class's large-screen portrait qualifiers,
 * finding the visible page fragment through the base helpers and the open dialog fragments by
 * scanning the support fragment manager. Each test taps views, list rows, links or swipes, idles
 * the main looper so posted work runs, then checks the HTML last loaded into the web view, the
 * latest toast, static Utilities settings, saved preferences or which voice clip is playing.
 */
package com.selvilia.talkengbravelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.selvilia.talkengbravelibrary.fragment.BookmarkDialogFragment;
import com.selvilia.talkengbravelibrary.fragment.ContentDetailTabletFragment;
import com.selvilia.talkengbravelibrary.fragment.LessonListDialogFragment;
import com.selvilia.talkengbravelibrary.fragment.SearchDialogFragment;
import com.selvilia.talkengbravelibrary.fragment.SettingFragmentTablet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

/** The tablet's screen and its lesson list, bookmark, search and settings dialogs, from the start Activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
public class TabletJobsTest extends TalkEngTestBase {

    /**
     * Returns the first fragment of class c whose dialog is showing, else null; because isShowing
     * is checked, a fragment still held by the manager after its dialog closed counts as gone,
     * which the assertNull checks rely on.
     */
    private <T extends DialogFragment> T dialog(Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                return c.cast(f);
        return null;
    }

    /**
     * Looks in the dialog's own window, not the fragment's view; d must be showing, since a null
     * getDialog() throws here.
     */
    private <T extends android.view.View> T dialogView(DialogFragment d, int id) {
        return d.getDialog().findViewById(id);
    }

    @Test public void aSwipeOnTheFirstScreenOpensTheFirstLesson() {
        start();
        WebView web = web(shown());
        swipe(web, 20, 300); // to the right: there is no lesson before
        assertEquals(a.getString(R.string.AlreadyFirstLessonKey), ShadowToast.getTextOfLatestToast());
        // A leftward fling, 280 px in 50 ms, the opposite direction to the one that gave the
        // first-lesson toast.
        swipe(web, 300, 20);
        assertTrue(page(web).contains("How are you?"));
    }

    @Test public void lessonListBookmarkSearchAndSettingsDialogs() {
        start();
        ContentDetailTabletFragment cdt = shown();
        WebView web = web(cdt);
        assertEquals(View.GONE, view(cdt, R.id.btnDisplayHiragana).getVisibility()); // its own controls only
        assertEquals(View.GONE, view(cdt, R.id.labelRecordTime).getVisibility());
        // the lesson list, docked as a dialog in portrait
        click(cdt.getView(), R.id.btnLessonList);
        LessonListDialogFragment lld = dialog(LessonListDialogFragment.class);
        // getWrappedList gives the plain ListView, so tapRow's position counts rows without the
        // sticky headers; row 1's page is the one checked below.
        tapRow(((ExpandableStickyListHeadersListView) dialogView(lld, R.id.listContentTable)).getWrappedList(), 1);
        assertNull(dialog(LessonListDialogFragment.class));
        assertTrue(page(web).contains("Where is <font color=\"brown\">the station</font>?"));

        // bookmark a sentence, then open it from the bookmark dialog
        link(web, "bookmark:1-102-1-1-1-0-0");
        click(cdt.getView(), R.id.btnLessonList);
        // Row 0 moves away from the bookmarked sentence's lesson, so the bookmark dialog must
        // navigate back to it.
        tapRow(((ExpandableStickyListHeadersListView) dialogView(dialog(LessonListDialogFragment.class), R.id.listContentTable)).getWrappedList(), 0);
        page(web);
        click(cdt.getView(), R.id.btnBookmark);
        BookmarkDialogFragment bdf = dialog(BookmarkDialogFragment.class);
        ListView list = dialogView(bdf, R.id.myListView);
        assertEquals(1, list.getAdapter().getCount());
        tapRow(list, 0);
        idle(500);
        assertNull(dialog(BookmarkDialogFragment.class));
        assertTrue(page(web).contains("Turn left at the corner."));
        // The last loaded URL is checked apart from the HTML that page() reads, so the tap must
        // also load a URL naming the bookmark's table.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("table-1-1-0-0"));

        // search in English and open the hit
        click(cdt.getView(), R.id.btnFind);
        SearchDialogFragment sdf = dialog(SearchDialogFragment.class);
        // The language is switched before typing; the single expected hit depends on searching the
        // second language.
        dialogView(sdf, R.id.btnLanguage2).performClick();
        ((EditText) dialogView(sdf, R.id.editInputWord)).setText("reservation");
        dialogView(sdf, R.id.btnFind).performClick();
        idle(100);
        list = dialogView(sdf, R.id.myListView);
        assertEquals(1, list.getAdapter().getCount());
        EditText edit = dialogView(sdf, R.id.editInputWord);
        edit.setText("zzz"); // no hits: none stay listed
        dialogView(sdf, R.id.btnFind).performClick();
        // The same adapter is read again: a search without hits must empty the list, not leave the
        // earlier hit.
        assertEquals(0, list.getAdapter().getCount());
        // Enter must add exactly one shown dialog and 9 must append a digit; the box is then
        // refilled with "reservation" so a hit can be tapped.
        enterSearchesOnceAndNineTypes(edit);
        ((EditText) dialogView(sdf, R.id.editInputWord)).setText("reservation");
        dialogView(sdf, R.id.btnFind).performClick();
        idle(100);
        tapRow(list, 0);
        idle(500);
        assertNull(dialog(SearchDialogFragment.class));
        assertTrue(page(web).contains("I have a reservation."));

        // settings: a change is used at once
        click(cdt.getView(), R.id.btnSetting);
        SettingFragmentTablet stt = dialog(SettingFragmentTablet.class);
        ((Spinner) dialogView(stt, R.id.spinnerWordSentReadingTimes)).setSelection(2);
        // One press of the bigger-font button ends at size index 1, which the rebuilt page renders
        // as 20px.
        dialogView(stt, R.id.fontBigger).performClick();
        idle(700);
        dialogView(stt, R.id.btnDone).performClick();
        idle(500);
        assertNull(dialog(SettingFragmentTablet.class));
        assertEquals(3, Utilities.m_iWordSentReadingTimes);
        assertEquals(1, Utilities.m_iFontSize);
        assertTrue(page(web).contains("font-size: 20px")); // the page is rebuilt at the new size
        assertEquals(3, a.getSharedPreferences("AppPrefsFile", 0).getInt("WordSentReadingTimes", 0));
    }

    /** A lesson list that the system made anew, with its screen, still opens the lesson tapped. */
    @Test public void aRecreatedLessonListOpensTheLesson() {
        // The controller is kept because recreate() is called on it later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        idle(200);
        click(((Fragment) shown()).getView(), R.id.btnLessonList);
        // recreate() rebuilds the Activity with its fragments, so a must point at the new
        // instance; every helper looks views up through a.
        a = c.recreate().get();
        idle(200);
        // The lesson list dialog restored with the new Activity must still open the tapped lesson
        // in the new shown fragment.
        tapRow(((ExpandableStickyListHeadersListView) dialogView(dialog(LessonListDialogFragment.class), R.id.listContentTable)).getWrappedList(), 1);
        assertTrue(page(web(shown())).contains("Where is <font color=\"brown\">the station</font>?"));
    }

    /** Read-all stops when the user turns to another section, whose items it would otherwise read. */
    @Test public void readAllStopsWhenTheSectionChanges() throws Exception {
        start();
        ContentDetailTabletFragment cdt = shown();
        click(cdt.getView(), R.id.btnLessonList);
        tapRow(((ExpandableStickyListHeadersListView) dialogView(dialog(LessonListDialogFragment.class), R.id.listContentTable)).getWrappedList(), 0);
        page(web(cdt));
        click(cdt.getView(), R.id.btnReadAll);
        idle(600);
        // After 600 ms the first clip of row 0's read-all is playing from the aac temp file.
        assertEquals("101", heard("word_audio_file.aac"));
        click(cdt.getView(), R.id.btnConversation);
        // 1300 ms spans several 300 ms clips, so a read-all still running would be playing one;
        // heard gives null only when nothing plays.
        idle(1300);
        assertNull(heard("word_audio_file.aac"));
    }
}
