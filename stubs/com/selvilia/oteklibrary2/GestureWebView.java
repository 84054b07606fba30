// Replacement for outside code that no registry serves: the swipe-aware WebView of the maker's
// shared library, written from its callers in this repository (layouts inflate it).
package com.selvilia.oteklibrary2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that tells the swipe Handler of a horizontal fling: arg1 1 for a left fling (next),
 * 2 for a right one (previous). Every touch still goes to the WebView, so scrolling, zooming and
 * text selection keep working.
 */
public class GestureWebView extends WebView {

    private static final int kMinSwipeDistanceDp = 80;
    private static final int kMinSwipeVelocityDp = 200;

    private Handler m_swipeHandler;
    private float m_fDensity = 1.0f;

    private final GestureDetector m_detector;

    public GestureWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (m_swipeHandler == null || e1 == null)
                    return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Mostly sideways, far and fast enough, e.g. 80 dp is 240 px at density 3.0.
                if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < kMinSwipeDistanceDp * m_fDensity
                        || Math.abs(velocityX) < kMinSwipeVelocityDp * m_fDensity)
                    return false;
                Message msg = m_swipeHandler.obtainMessage();
                msg.arg1 = dx < 0 ? 1 : 2;
                m_swipeHandler.sendMessage(msg);
                return true;
            }
        });
    }

    /** density scales the distance and speed a swipe needs. */
    public void setSwipeHandler(Handler handler, float density) {
        m_swipeHandler = handler;
        m_fDensity = density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_detector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
