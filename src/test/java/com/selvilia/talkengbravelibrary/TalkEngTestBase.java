package com.selvilia.talkengbravelibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.vending.expansion.downloader.Helpers;
import com.selvilia.talkengbravelibrary.fragment.LessonViewFragment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


/** Starts the program as the system would: the player service bound, each audio clip 300 ms long. */
public abstract class TalkEngTestBase {
    protected MainActivity a;

    @Before
    public void bindPlayerAndAudio() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage (obb and data folders)
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayMusicService.class),
                Robolectric.setupService(PlayMusicService.class).onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Utilities.m_iPresetMainCategory = -1;
        Utilities.m_iPresetIndexForScroll = -1;
        Utilities.subCourseFragment = null;
        Utilities.m_iCurSelectedSection = 0; // as at a new start: no lesson open yet
        Utilities.m_iCurSelectedRow = -1;
    }

    protected MainActivity start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(200);
        return a;
    }

    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected void tab(int i) {
        ((RadioGroup) a.findViewById(R.id.talkeng_tabs)).getChildAt(i).performClick(); // a tap on tab i
        idle(200);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown() {
        return (T) a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(50);
    }

    /** A tap on row i (headers not counted) of a list. */
    protected static void tapRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle(300);
    }

    /** The page the web view shows now; its page-finished callback runs as a real load would. */
    protected static String page(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        idle(600);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** A tap on a link in the page goes to the page's own WebViewClient. */
    protected static boolean link(WebView web, String url) {
        boolean b = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle(100);
        return b;
    }

    /** A fast horizontal fling from x1 to x2 across the view. */
    protected static void swipe(View v, float x1, float x2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, 100, 0));
        idle(100);
    }

    /** One press of a hardware key on a view: its key-down, then its key-up. */
    protected static void key(View v, int code) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(100);
    }

    /** In a search box holding "zzz", which finds nothing: one press of Enter searches once, and 9 types a digit. */
    protected static void enterSearchesOnceAndNineTypes(EditText edit) {
        int alerts = ShadowDialog.getShownDialogs().size();
        key(edit, KeyEvent.KEYCODE_ENTER);
        assertEquals(alerts + 1, ShadowDialog.getShownDialogs().size());
        edit.setSelection(edit.length());
        key(edit, KeyEvent.KEYCODE_9);
        assertEquals("zzz9", edit.getText().toString());
    }

    protected <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    protected static WebView web(Fragment f) {
        return f.getView().findViewById(R.id.webView);
    }

    /** Starts the program and taps lesson row i of the course table; the lesson's page is loaded. */
    protected LessonViewFragment openLesson(int i) {
        start();
        tapRow(((ExpandableStickyListHeadersListView) view(shown(), R.id.WordList)).getWrappedList(), i);
        LessonViewFragment lvf = shown();
        page(web(lvf));
        return lvf;
    }

    /** The voice ID whose clip the player (the service's when asked) plays from the temp file, or null when silent. */
    protected String heard(String file) throws Exception {
        return Utilities.IsPlayingAudio() ? voiceOf(Utilities.FILE_PATH + file) : null;
    }

    protected String heardByService() throws Exception {
        return Utilities.playMusicService.m_player.isPlaying() ? voiceOf(Utilities.FILE_PATH + "word_audio_file.mp3") : null;
    }

    private String voiceOf(String path) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(path));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Helpers.getSaveFilePath(a) + "/courses.db", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select VID, VDATA from VOICEDATA union all select VID, VDATA from OTHER_VOICEDATA", null)) {
            while (c.moveToNext())
                if (Arrays.equals(b, c.getBlob(1)))
                    return c.getString(0);
        } finally {
            db.close();
        }
        return "?";
    }

    protected static void clickDialogButton(int which) {
        Dialog d = lastDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        idle(300);
    }

    protected static String dialogText() {
        return ((TextView) lastDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
