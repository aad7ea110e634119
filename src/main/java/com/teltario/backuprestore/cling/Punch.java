package com.teltario.backuprestore.cling;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * A named hole in a MultiCling: how it is drawn, where it is (in the cling's own pixels), how big
 * it is, who is told of touches inside it, and optionally a view whose place it follows. Every
 * change redraws the owner.
 */
public class Punch {

    private final MultiCling mOwner;
    private int mDrawIdentifier;
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;
    private View.OnTouchListener mOnClingTouchListener;

    /**
     * While set, the position is taken from this view at each use instead of mX/mY.
     */
    private View mPositionView;
    private ViewTreeObserver.OnPreDrawListener mPositionViewListener;

    Punch(MultiCling owner) {
        mOwner = owner;
    }

    public void setDrawIdentifier(int drawIdentifier) {
        mDrawIdentifier = drawIdentifier;
        mOwner.invalidate();
    }

    public int getDrawIdentifier() {
        return mDrawIdentifier;
    }

    public void setPosition(int[] position) {
        setPosition(position[0], position[1]);
    }

    public void setPosition(int x, int y) {
        mX = x;
        mY = y;
        mOwner.invalidate();
    }

    /**
     * {x, y} of the top-left corner. A registered view gives its screen place less the owner's.
     */
    public int[] getPosition() {
        if (mPositionView != null) {
            int[] viewLoc = new int[]{0, 0};
            int[] ownerLoc = new int[]{0, 0};
            mPositionView.getLocationOnScreen(viewLoc);
            mOwner.getLocationOnScreen(ownerLoc);
            return new int[]{viewLoc[0] - ownerLoc[0], viewLoc[1] - ownerLoc[1]};
        }
        return new int[]{mX, mY};
    }

    public void setRectSize(int[] size) {
        setRectSize(size[0], size[1]);
    }

    public void setRectSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mOwner.invalidate();
    }

    public void setOnClingTouchListener(View.OnTouchListener listener) {
        mOnClingTouchListener = listener;
    }

    public View.OnTouchListener getOnClingTouchListener() {
        return mOnClingTouchListener;
    }

    /**
     * The punch follows the view: its position is worked out when it is drawn or touched, and the
     * owner is redrawn whenever the view's window is about to draw with the view moved.
     */
    public void registerClingViewToPosition(View view) {
        unregisterClingViewToPosition();
        mPositionView = view;
        mPositionViewListener = new ViewTreeObserver.OnPreDrawListener() {
            private int[] mLastPosition;

            @Override
            public boolean onPreDraw() {
                int[] position = getPosition();
                if (mLastPosition == null || mLastPosition[0] != position[0]
                        || mLastPosition[1] != position[1]) {
                    mLastPosition = position;
                    mOwner.invalidate();
                }
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(mPositionViewListener);
        mOwner.invalidate();
    }

    /**
     * Drops the followed view; the punch keeps the last position set with setPosition.
     */
    public void unregisterClingViewToPosition() {
        if (mPositionView != null) {
            ViewTreeObserver observer = mPositionView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(mPositionViewListener);
            }
        }
        mPositionView = null;
        mPositionViewListener = null;
    }

    public Rect getRect() {
        int[] position = getPosition();
        return new Rect(position[0], position[1], position[0] + mWidth, position[1] + mHeight);
    }

    public boolean contains(int x, int y) {
        return getRect().contains(x, y);
    }
}
