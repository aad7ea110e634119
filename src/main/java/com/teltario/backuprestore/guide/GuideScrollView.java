package com.teltario.backuprestore.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view of a guide page. Sideways flings (|velocityX| > |velocityY|) are handed to
 * the listener set with setFlingListener, so the gallery can change page while a page scrolls;
 * vertical flings only scroll.
 */
public class GuideScrollView extends ScrollView {

    private GestureDetector mGestureDetector;

    public GuideScrollView(Context context) {
        super(context);
    }

    public GuideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFlingListener(final GestureDetector.OnGestureListener listener) {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    return listener.onFling(e1, e2, velocityX, velocityY);
                }
                return false;
            }
        });
    }

    /**
     * The detector sees every event here, before the children, so it gets the ACTION_DOWN even
     * when a child takes the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
