/*
 * Robolectric tests that drive the phone screens the way a user would: each test calls start(),
 * then works one tab through clicks, links loaded in the lesson WebView, swipes and waits given in
 * milliseconds. Checks read fragment fields, the static Utilities flags, the latest dialog or
 * toast, and the "AppPrefsFile" preferences. The lesson, bookmark, search, unit-test, message and
 * settings tabs are reached with tab(0) to tab(5). Lesson titles start with a three-digit number,
 * so most paging checks only compare that prefix.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.LTTCMessageData;
import com.selvilia.drammajapaneselibrary.tool.UserDataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each job of the phone screens, from the start Activity, as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class DrammaPhoneJobsTest extends DrammaTestBase {

    /**
     * Reads the lesson page once before handing back the fragment, which every lesson test does
     * before touching the title or the links.
     */
    private LessonViewFragment lesson() {
        LessonViewFragment f = shown();
        page(f.webView);
        return f;
    }

    private static String title(LessonViewFragment f) {
        return f.labelTitle.getText().toString();
    }

    @Test
    public void opensALessonAndPagesBySwipeAndLinks() {
        // Starts on lesson 001, whose page carries Japanese text, "vid:" audio links and the
        // Chinese translation.
        start();
        LessonViewFragment f = lesson();
        assertTrue(title(f), title(f).startsWith("001 朝の挨拶"));
        String body = page(f.webView);
        assertTrue(body.contains("おはようございます") && body.contains("vid:") && body.contains("早安"));
        swipe(f.webView, 600, 50);                          // left fling: next lesson
        assertTrue(title(f).startsWith("002"));
        // A drag in the opposite direction, from x 50 to x 600, goes back to 001.
        swipe(f.webView, 50, 600);
        assertTrue(title(f).startsWith("001"));
        // link() returns true when the fragment handles the URL, and this call already moves from
        // 001 to 002, so the next one lands on 003.
        assertTrue(link(f.webView, "go:nextlesson"));
        link(f.webView, "go:nextlesson");
        assertTrue(title(f).startsWith("003"));
        assertTrue(page(f.webView).contains("これはいくらですか"));
        link(f.webView, "go:prevlesson");
        assertTrue(title(f).startsWith("002"));
    }

    @Test
    public void lockedLessonAsksToBuyAndStaysUnpaid() {
        // Three next-lesson links from 001 pass 002 and 003, then reach the locked fourth lesson,
        // so the title stays on 003 and a purchase question opens.
        start();
        LessonViewFragment f = lesson();
        link(f.webView, "go:nextlesson");
        link(f.webView, "go:nextlesson");
        link(f.webView, "go:nextlesson");                  // lesson 4 is the full version's
        assertTrue(title(f).startsWith("003"));
        Dialog d = lastDialog();
        assertEquals(a.getString(R.string.IfPurchaseNowKey), dialogText(d));
        ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits before reading the toast; the purchase is not completed here, so the free flag
        // stays and a further next link still stops at 003.
        idle(100);
        assertEquals(a.getString(R.string.PurchaseNotDoneKey), ShadowToast.getTextOfLatestToast());
        assertFalse(Utilities.m_bIsFullVersion);
        link(f.webView, "go:nextlesson");
        assertTrue(title(f).startsWith("003"));
    }

    @Test
    public void readsASentenceAllPreviousNextAndLoops() {
        // btnRead plays one sentence (type 1); btnReadAll switches to reading all (type 2) and,
        // pressed again at the end, stops (type 0).
        start();
        LessonViewFragment f = lesson();
        click(f.getView(), R.id.btnRead);
        idle(550);
        assertEquals(1, f.m_iNormalModeReadAudioType);
        assertTrue(Utilities.IsPlayingAudio());
        click(f.getView(), R.id.btnReadAll);
        assertEquals(2, f.m_iNormalModeReadAudioType);
        idle(3000);                                         // 300 ms clips with 500 ms pauses
        // 3000 ms fits about three and a half 800 ms clip-plus-pause steps, so requiring index 2
        // or more leaves room for timing slack.
        assertTrue("read-all moved on", f.m_iCurSentIndex >= 2);
        assertTrue(lastJs(f.webView), lastJs(f.webView).contains("scrollToTable"));
        int i = f.m_iCurSentIndex;
        // Next and previous each move the sentence index by exactly one from wherever read-all
        // stopped.
        click(f.getView(), R.id.btnReadNext);
        assertEquals(i + 1, f.m_iCurSentIndex);
        click(f.getView(), R.id.btnReadPrev);
        assertEquals(i, f.m_iCurSentIndex);
        click(f.getView(), R.id.btnPlayLoop);
        assertTrue(f.m_bPlayLoop);
        // After 20 s the loop has run past the last sentence and is still in read-all mode rather
        // than finished.
        idle(20000);                                        // the loop keeps reading past the end
        assertEquals(2, f.m_iNormalModeReadAudioType);
        click(f.getView(), R.id.btnReadAll);                // stop
        assertEquals(0, f.m_iNormalModeReadAudioType);
    }

    @Test
    public void shadowingPlaysRecordsAndPlaysBack() {
        // Granted before start so that the shadowing mode is allowed to record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        start();
        LessonViewFragment f = lesson();
        click(f.getView(), R.id.btnChangeMode);
        assertEquals(View.VISIBLE, f.shadowingModeView.getVisibility());
        idle(3600);                                         // original after 3 s, then recording
        assertTrue(Utilities.isRecording);
        // Pressing record while it runs ends the recording and clears the recording flag.
        click(f.getView(), R.id.btnRecord);                 // stop recording: plays the recording
        assertFalse(Utilities.isRecording);
        click(f.getView(), R.id.btnChangeMode2);
        assertEquals(View.VISIBLE, f.normalModeView.getVisibility());
    }

    @Test
    public void hiraganaDisplayModeSpeedAndFontSize() {
        // The lesson opens with readings shown, so "きょう" follows 今日, and only the controls of this
        // program's panel are visible.
        start();
        LessonViewFragment f = lesson();
        assertTrue(page(f.webView).contains("きょう"));            // the reading of 今日
        assertTrue(f.getView().findViewById(R.id.btnMorePanel).isShown());   // its own controls only
        assertFalse(f.getView().findViewById(R.id.btnPanelSwitch).isShown());
        assertFalse(f.getView().findViewById(R.id.btnPatternSentence).isShown());
        // The size of the read list is kept so each redraw can be checked to rebuild it instead of
        // appending to it.
        int n = f.arrayReadIndex.size();
        click(f.getView(), R.id.btnDisplayHiragana);
        assertFalse(f.m_bDisplayHiragana);
        assertFalse(page(f.webView).contains("きょう"));
        assertEquals("the read list is rebuilt, not added to", n, f.arrayReadIndex.size());
        // Display mode 2 drops the Chinese translation, so "早安" leaves the page.
        click(f.getView(), R.id.btnDisplayMode);
        assertEquals(2, f.m_iDisplayMode);
        assertFalse(page(f.webView).contains("早安"));
        assertEquals(n, f.arrayReadIndex.size());
        click(f.getView(), R.id.btnPlaySpeed);
        assertEquals(2, Utilities.m_iReadSpeed);
        // One font-size press moves the size to 1 and also writes it to the "FontSize" preference.
        click(f.getView(), R.id.btnFontSize);
        assertEquals(1, Utilities.m_iFontSize);
        assertEquals(1, a.getSharedPreferences("AppPrefsFile", 0).getInt("FontSize", 0));
    }

    @Test
    public void bookmarksASentenceFindsOpensReadsAndRemovesIt() {
        // Bookmarks the lesson's second sentence from its page link, then finds, opens, reads and
        // deletes it on the bookmark tab.
        start();
        LessonViewFragment f = lesson();
        // The character class stops the key at the closing quote of the link, so group 1 is the
        // bare key.
        Matcher m = Pattern.compile("bookmark:([^\"']+)").matcher(page(f.webView));
        assertTrue(m.find());
        // Moves to the second bookmark link; its key belongs to "今日は暑いですね", the one entry the list
        // shows next.
        m.find();                                           // the second sentence
        link(f.webView, "bookmark:" + m.group(1));
        tab(2);
        BookmarkFragment b = shown();
        ListView list = (ListView) b.getView().findViewById(R.id.myListView);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("今日は暑いですね"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(100);
        LessonViewFragment f2 = shown();
        assertTrue(title(f2).startsWith("001"));
        // The reopened page marks the saved sentence with the "bookmark_s2" class.
        assertTrue("shown as marked", page(f2.webView).contains("bookmark_s2"));
        tab(2);
        b = shown();
        click(b.getView(), R.id.btnReadAll);
        idle(600);
        assertTrue(Utilities.IsPlayingAudio());
        // The second read-all press stops playback before editing; select all plus confirmed
        // removal leaves the empty-list label visible.
        click(b.getView(), R.id.btnReadAll);
        click(b.getView(), R.id.btnEdit);
        click(b.getView(), R.id.btnSelectAll);
        click(b.getView(), R.id.btnRemove);
        ((android.app.AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(View.VISIBLE, b.getView().findViewById(R.id.labelEmptyContent).getVisibility());
    }

    @Test
    public void searchesInEachLanguageAndOpensAHit() {
        // Language 1 matches the Chinese text (晚安 gives one hit), language 2 the Japanese one (元気
        // gives two).
        start();
        tab(1);
        SearchFragment s = shown();
        View v = s.getView();
        ListView hits = (ListView) v.findViewById(R.id.myListView);
        ((RadioGroup) v.findViewById(R.id.langTypeSegment)).check(R.id.btnLanguage1);
        ((EditText) v.findViewById(R.id.editInputWord)).setText("晚安");
        click(v, R.id.btnFind);
        assertEquals(1, hits.getAdapter().getCount());
        ((EditText) v.findViewById(R.id.editInputWord)).setText("zzz");
        click(v, R.id.btnFind);
        assertEquals(a.getString(R.string.SearchNotFoundKey), dialogText(lastDialog()));
        lastDialog().dismiss();
        // A failed search clears the hits of the one before, so the list drops from 1 to 0.
        assertEquals(0, hits.getAdapter().getCount());     // no earlier hits stay listed
        // Counting shown dialogs first lets the Enter key be checked to add exactly one not-found
        // dialog, that is, one search.
        int shown = ShadowDialog.getShownDialogs().size();
        enter(v.findViewById(R.id.editInputWord));          // Enter searches once
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        lastDialog().dismiss();
        ((RadioGroup) v.findViewById(R.id.langTypeSegment)).check(R.id.btnLanguage2);
        ((EditText) v.findViewById(R.id.editInputWord)).setText("元気");
        click(v, R.id.btnFind);
        assertEquals(2, hits.getAdapter().getCount());
        // Opening the second hit goes to lesson 001 and scrolls the page to that sentence's table.
        hits.performItemClick(hits.getChildAt(1), 1, 1);
        idle(100);
        LessonViewFragment f = shown();
        assertTrue(title(f).startsWith("001"));
        page(f.webView);
        assertTrue(lastJs(f.webView), lastJs(f.webView).contains("scrollToTable"));
    }

    @Test
    public void settingsChangeAndReturnToTheTabBefore() {
        start();
        // Visiting tab 1 first makes the tab to return to differ from the default tab 0.
        tab(1);
        tab(5);
        SettingFragment s = shown();
        View v = s.getView();
        assertFalse(v.findViewById(R.id.spinnerReadAllTimeDelay).isShown());   // the English program's rows
        click(v, R.id.switchAutoPlayNext);
        click(v, R.id.switchBackgroundPlay);
        ((RadioGroup) v.findViewById(R.id.segmentFontSize)).check(R.id.fontBiggest);
        assertTrue(Utilities.m_bAutoPlayNext && Utilities.m_bBackgroundPlay);
        assertEquals(2, Utilities.m_iFontSize);
        // The purchase does not complete here, so a not-done toast shows and the purchase row
        // stays visible.
        click(v, R.id.btnPurchase);
        assertEquals(a.getString(R.string.PurchaseNotDoneKey), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutPurchase).getVisibility());
        // Done returns to tab 1 with the search screen, and the background-play switch is saved
        // under "BackgroundPlay".
        click(v, R.id.btnDone);
        assertEquals(1, tabs().getCurrentTab());
        assertTrue(shown() instanceof SearchFragment);
        assertTrue(a.getSharedPreferences("AppPrefsFile", 0).getBoolean("BackgroundPlay", false));
    }

    @Test
    public void unitTestRunsAnalysesPractisesWrongOnesAndResets() {
        // Runs a whole unit test over all categories with a 10 s answer time, opens the analysis
        // mid-test, reviews the wrong answers, practises them and resets the record.
        start();
        tab(3);
        UnitTestFragment t = tagged("UnitTest");
        View v = t.getView();
        assertEquals(a.getString(R.string.AllCategoryKey), ((TextView) v.findViewById(R.id.labelTitle)).getText().toString());
        ((RadioGroup) v.findViewById(R.id.testRangeSegment)).check(R.id.btnAll);
        ((SeekBar) v.findViewById(R.id.responseTimeSlider)).setProgress(6);   // 10 s
        click(v, R.id.btnGo);
        idle(10);
        assertEquals(View.VISIBLE, v.findViewById(R.id.practiceView).getVisibility());
        // The first three characters of the option label are cut off so the bare option text can
        // be looked for in the analysis page.
        String option = ((TextView) v.findViewById(R.id.txtOption1)).getText().toString().substring(3);
        click(v, R.id.btnSeeAnalysis);                      // during the test: the question shown
        AnalysisDialogFragment an = tagged("dialog");
        String analysis = shadowOf(an.webView).getLastLoadDataWithBaseURL().data;
        assertFilled(analysis);
        assertTrue(option, analysis.contains(option));
        // Opening the analysis pauses the test, so the pause button reads Resume until the dialog
        // is closed.
        assertEquals(a.getString(R.string.ResumeKey), ((TextView) v.findViewById(R.id.BtnPause)).getText().toString());
        click(an.getView(), R.id.btnBack);
        idle(100);
        assertEquals(a.getString(R.string.PauseKey), ((TextView) v.findViewById(R.id.BtnPause)).getText().toString());
        // 12500 ms runs 2.5 s past the 10 s limit, so the first question counts as not known.
        idle(12500);                                        // the first question times out: wrong
        // Up to eight more questions are answered with option 1, 3 s apart, stopping as soon as
        // the result view shows.
        for (int i = 0; i < 8 && v.findViewById(R.id.resultView).getVisibility() != View.VISIBLE; i++) {
            click(v, R.id.txtOption1);                     // the rest answered
            idle(3000);
        }
        assertEquals(View.VISIBLE, v.findViewById(R.id.resultView).getVisibility());
        assertTrue(Integer.parseInt(((TextView) v.findViewById(R.id.labelResultDontKnowCount)).getText().toString()) > 0);
        idle(100);
        click(v, R.id.btnDetail);
        DontKnowDetailFragment dk = tagged("dialog");
        ListView wrong = (ListView) dk.getView().findViewById(R.id.myListView);
        assertTrue(wrong.getAdapter().getCount() > 0);
        wrong.performItemClick(wrong.getChildAt(0), 0, 0);
        idle(100);
        // The analysis page is taken as the last fragment in the dialog's fragment manager, the
        // one just added by the item click.
        TestAnalysisFragment ta = (TestAnalysisFragment) dk.getFragmentManager().getFragments().get(dk.getFragmentManager().getFragments().size() - 1);
        assertFilled(shadowOf(ta.analysisWebView).getLastLoadDataWithBaseURL().data);
        String q1 = ((TextView) ta.getView().findViewById(R.id.labelQuestionNumber)).getText().toString();
        // Next must move to a different question number.
        click(ta.getView(), R.id.BtnNext);
        assertNotEquals(q1, ((TextView) ta.getView().findViewById(R.id.labelQuestionNumber)).getText().toString());
        click(ta.getView(), R.id.btnBack);
        click(dk.getView(), R.id.btnBack);
        click(v, R.id.btnPracticeWrong);
        idle(10);
        assertEquals(View.VISIBLE, v.findViewById(R.id.practiceView).getVisibility());
        click(v, R.id.BtnEnd);
        click(v, R.id.btnTryAgain);
        assertEquals(View.VISIBLE, v.findViewById(R.id.settingView).getVisibility());
        // Confirming the reset brings the known-word count shown in the info label back to 0.
        click(v, R.id.btnReset);
        ((android.app.AlertDialog) lastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(((TextView) v.findViewById(R.id.labelKnowWordInfo)).getText().toString().contains(" 0 "));
        // Closing the test screen switches back to tab 0.
        click(v, R.id.btnBack);                             // closing the test returns to the lesson tab
        idle(100);
        assertEquals(0, tabs().getCurrentTab());
    }

    /** An analysis page: the question's lines and every placeholder its caller replaces filled in. */
    private static void assertFilled(String html) {
        // Under "(?s)" the dot also matches newlines, so a placeholder such as "%answer" left on
        // any line fails the check; the full-width parentheses must be present as well.
        assertTrue(html, html.contains("（　　）") && !html.matches("(?s).*%(title|answer|myanswer|question|jpnname|chiname|explain|category|option[123]).*"));
    }

    @Test
    public void messagesListWhatWasStored() {
        // The message is built before start but stored only after the first count, so the count
        // must rise by exactly one.
        LTTCMessageData msg = new LTTCMessageData();
        msg.set_sMessage("New lessons are here.");
        msg.set_sPostTime("2000/01/02 10:00:00");
        start();
        tab(4);
        int n = ((ListView) a.findViewById(R.id.lst_message)).getAdapter().getCount();
        new UserDataAccess(a).insertMessageData(msg);
        // Leaving the tab and coming back makes it list the messages again, now including the
        // stored one.
        tab(0);
        tab(4);
        ListView list = (ListView) a.findViewById(R.id.lst_message);
        assertEquals(n + 1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(n).toString().contains("New lessons"));   // oldest, so last
        // performItemClick with a null view still calls the list's item listener for row n, which
        // opens the message's full text in a dialog.
        list.performItemClick(null, n, n);
        assertTrue(dialogText(lastDialog()).contains("New lessons are here."));
    }
}
