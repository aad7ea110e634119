package com.teltario.backuprestore.cling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;

/**
 * Full-window coach-mark layer: dims everything except its punches, and its children (the callout
 * arrows and texts) are drawn on top. A touch inside a punch goes first to that punch's listener;
 * what the listener leaves goes to the view set with setDispatchAllPunchTouchEventTo. Other
 * touches go to the view set with setDispatchMultiClingTouchEventTo, or stay on the cling.
 */
public class MultiCling extends FrameLayout {

    /**
     * Draw id of a clear rectangular hole. Unknown ids are drawn the same way.
     */
    public static final int DRAW_ID_HOLE = 11;
    /**
     * Draw id of a touch area that is not drawn; it lies inside a hole.
     */
    public static final int DRAW_ID_TOUCH_AREA = 14;

    private static final int DIM_COLOR = 0xB3000000;

    // Insertion order decides which punch wins a touch where punches overlap.
    private final LinkedHashMap<String, Punch> mPunches = new LinkedHashMap<String, Punch>();
    private View mMultiClingTouchTarget;
    private View mAllPunchTouchTarget;
    // The punch hit by the ACTION_DOWN; the rest of that gesture goes the same way.
    private Punch mTouchedPunch;

    public MultiCling(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MultiCling(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MultiCling(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Returns the punch of that name, made and kept on first use.
     */
    public Punch addPunch(String name) {
        Punch punch = mPunches.get(name);
        if (punch == null) {
            punch = new Punch(this);
            mPunches.put(name, punch);
            invalidate();
        }
        return punch;
    }

    public Punch getPunch(String name) {
        return mPunches.get(name);
    }

    /**
     * Touches the punches leave go to target. With the cling itself as target, they are handled
     * as by any view, so the cling's own OnTouchListener runs.
     */
    public void setDispatchMultiClingTouchEventTo(View target) {
        mMultiClingTouchTarget = target;
    }

    /**
     * Touches inside a punch whose listener does not consume them go to target.
     */
    public void setDispatchAllPunchTouchEventTo(View target) {
        mAllPunchTouchTarget = target;
    }

    public void unregisterAllPunchClingViewToPosition() {
        for (Punch punch : mPunches.values()) {
            punch.unregisterClingViewToPosition();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        for (Punch punch : mPunches.values()) {
            if (punch.getDrawIdentifier() != DRAW_ID_TOUCH_AREA) {
                canvas.clipRect(punch.getRect(), Region.Op.DIFFERENCE);
            }
        }
        canvas.drawColor(DIM_COLOR);
        canvas.restore();
        super.onDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchedPunch = findPunch((int) ev.getX(), (int) ev.getY());
        }
        Punch punch = mTouchedPunch;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP
                || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mTouchedPunch = null;
        }

        // A listener may dismiss the popup holding this cling; nothing of the cling is used after
        // it has consumed the event.
        if (punch != null) {
            View.OnTouchListener listener = punch.getOnClingTouchListener();
            if (listener != null && listener.onTouch(this, ev)) {
                return true;
            }
            if (mAllPunchTouchTarget != null) {
                dispatchTouchEventTo(mAllPunchTouchTarget, ev);
                return true;
            }
        }
        if (mMultiClingTouchTarget != null && mMultiClingTouchTarget != this) {
            dispatchTouchEventTo(mMultiClingTouchTarget, ev);
            return true;
        }
        super.dispatchTouchEvent(ev);
        // The cling blocks what it does not pass on.
        return true;
    }

    private Punch findPunch(int x, int y) {
        for (Punch punch : mPunches.values()) {
            if (punch.contains(x, y)) {
                return punch;
            }
        }
        return null;
    }

    /**
     * The target may sit in another window, so the event is moved from screen coordinates into
     * the target's.
     */
    private void dispatchTouchEventTo(View target, MotionEvent ev) {
        int[] location = new int[]{0, 0};
        target.getLocationOnScreen(location);
        MotionEvent event = MotionEvent.obtain(ev);
        event.setLocation(ev.getRawX() - location[0], ev.getRawY() - location[1]);
        target.dispatchTouchEvent(event);
        event.recycle();
    }
}
