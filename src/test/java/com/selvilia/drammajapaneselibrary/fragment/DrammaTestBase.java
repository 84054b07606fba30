package com.selvilia.drammajapaneselibrary.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.selvilia.drammajapaneselibrary.DrammaMainActivity;
import com.selvilia.drammajapaneselibrary.PlayMusicService;
import com.selvilia.drammajapaneselibrary.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the program as the system would: the player service bound, each audio clip 300 ms long. */
public abstract class DrammaTestBase {
    protected DrammaMainActivity a;

    @Before
    public void bindPlayerAndAudio() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayMusicService.class),
                Robolectric.setupService(PlayMusicService.class).onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    protected DrammaMainActivity start() {
        a = Robolectric.buildActivity(DrammaMainActivity.class).setup().get();
        idle(100);
        return a;
    }

    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    protected TabHost tabs() {
        return (TabHost) a.findViewById(android.R.id.tabhost);
    }

    protected android.view.ViewGroup tabBar() {
        return (android.view.ViewGroup) a.findViewById(R.id.dramma_tabbar);
    }

    /** A tap on the i-th button of the tab bar. */
    protected void tab(int i) {
        tabBar().getChildAt(i).performClick();
        idle(100);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown() {
        return (T) a.getSupportFragmentManager().findFragmentById(R.id.dramma_content);
    }

    protected <T extends Fragment> T tagged(String tag) {
        @SuppressWarnings("unchecked") T f = (T) a.getSupportFragmentManager().findFragmentByTag(tag);
        return f;
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(50);
    }

    /** The page the web view shows now; its page-finished callback runs as a real load would. */
    protected static String page(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        idle(600);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** A tap on a link in the page goes to the page's own WebViewClient. */
    protected static boolean link(WebView web, String url) {
        boolean b = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle(100);
        return b;
    }

    /** Taps the bookmark link of the first line the page offers one for. */
    protected static void markFirstLine(WebView web) {
        Matcher m = Pattern.compile("bookmark:([^\"']+)").matcher(page(web));
        assertTrue(m.find());
        link(web, "bookmark:" + m.group(1));
    }

    protected static String lastJs(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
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

    /** One press of Enter on the keyboard: its key-down and its key-up. */
    protected static void enter(View v) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle(50);
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(Dialog d) {
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
