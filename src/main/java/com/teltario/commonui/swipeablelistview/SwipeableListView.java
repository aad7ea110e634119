/*
 * A ListView whose rows can be reordered by dragging a handle and, when enabled, swiped through a
 * SwipeGestureHandler that receives this view as its delegate. A press on a row's drag handle
 * makes onInterceptTouchEvent copy the row into a floating window, hide the row and record
 * originPosition and dragPosition. Each move then goes through updateDragPosition, which shifts
 * the rows in between with translationY, animates the row just crossed and auto-scrolls near the
 * edges. Release reports the move to the DragListener, while the cancel, detach and
 * configuration-change paths reset the drag state and remove the floating window. When no drag is
 * live, events go to the gesture handler first if swiping is enabled, and then to the list.
 */
package com.teltario.commonui.swipeablelistview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeableListView extends ListView implements SwipeDelegate {
    private static final int ANIMATION_DURATION_SHORT = 150;
    private static final int ANIMATION_DURATION_LONG = 250;
    /**
     * Adapter position the dragged row currently sits over, or -1 when no drag is live.
     */
    int dragPosition;
    /**
     * Adapter position where the drag began. That row stays invisible during the drag, and every
     * shift is computed relative to it.
     */
    int originPosition;
    int mDividerHeight;
    private ImageView dragImageView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams dragLayoutParams;
    private int mHeight;
    private int topScrollBound;
    private int bottomScrollBound;
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Screen coordinate minus view coordinate, taken at touch-down, so view-relative touch points
     * can be turned into positions for the floating window.
     */
    private int rawOffsetX;
    private int rawOffsetY;
    private boolean swipeEnabled;
    private boolean dragEnabled;
    private ObjectAnimator translateAnimator;
    /**
     * While true, requestLayout is swallowed so that the scrolling in autoScroll does not queue
     * extra layout passes.
     */
    private boolean mBlockLayoutRequests;
    private DragListener dragListener;
    private SwipeListener swipeListener;
    private WrappedAdapter wrappedAdapter;
    private SwipeGestureHandler gestureHandler;

    public SwipeableListView(Context context) {
        this(context, null);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.dragPosition = -1;
        this.originPosition = -1;
        this.mDividerHeight = getDividerHeight();
        this.swipeEnabled = false;
        this.dragEnabled = false;
        this.mBlockLayoutRequests = false;
        float density = getResources().getDisplayMetrics().density;
        float touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        this.gestureHandler = new SwipeGestureHandler(context, 0, this, density, touchSlop);
        setItemsCanFocus(true);
    }

    private void updateDragPosition(int x, int y) {
        // Points above the list or below its measured height are ignored entirely, and auto-scroll
        // is skipped for them as well.
        if (y >= 0 && y <= this.mHeight) {
            this.dragLayoutParams.alpha = 0.4f;
            // Keeps the finger at the same spot inside the snapshot. For example, a touch at y 250
            // on a row whose top is 200, with a raw y of 550, gives offsets of 50 and 300, so the
            // window's top lands at 500, the screen top of the row.
            this.dragLayoutParams.y = (y - this.touchOffsetY) + this.rawOffsetY;
            this.mWindowManager.updateViewLayout(this.dragImageView, this.dragLayoutParams);
            int targetPosition = findPositionAt(x, y);
            // Work is done only when the pointer enters a different row. Moves inside the current
            // row only move the floating image and auto-scroll.
            if (!(targetPosition == -1 || targetPosition == this.dragPosition)) {
                // Any running slide is ended at its final value before new offsets are applied, so
                // a single shared animator is never targeting two rows at once.
                cancelAnimation();
                if (targetPosition > this.originPosition) {
                    if (this.dragPosition < this.originPosition) {
                        clearTranslation(this.dragPosition, this.originPosition - 1);
                    }
                    // Rows from the origin, or the first visible row if that is later, up to the
                    // one before the target are moved up by one row. For example, with the origin
                    // at 3 and the drag moving from 4 to 5, rows 3 and 4 are set to minus the
                    // height, and row 5 then slides up.
                    shiftItems(getFirstVisiblePosition() > this.originPosition ? getFirstVisiblePosition() : this.originPosition, targetPosition - 1, false);
                    // Moving back toward the origin releases the row just left. With the origin at
                    // 3 and a move from 5 to 4, row 5 is cleared and slides from minus the height
                    // back to 0.
                    if (this.dragPosition > targetPosition) {
                        clearTranslation(this.dragPosition, targetPosition + 1);
                        animateItem(targetPosition + 1, false, true);
                    } else {
                        animateItem(targetPosition, false, false);
                    }
                } else if (targetPosition < this.originPosition) {
                    if (this.dragPosition > this.originPosition) {
                        clearTranslation(this.dragPosition, this.originPosition + 1);
                    }
                    shiftItems(getLastVisiblePosition() < this.originPosition ? getLastVisiblePosition() : this.originPosition, targetPosition + 1, true);
                    if (this.dragPosition < targetPosition) {
                        clearTranslation(this.dragPosition, targetPosition - 1);
                        animateItem(targetPosition - 1, true, true);
                    } else {
                        animateItem(targetPosition, true, false);
                    }
                } else {
                    // Returning to the origin row clears every row between the old drag position
                    // and the origin, and slides the row just left back to rest.
                    clearTranslation(this.dragPosition, targetPosition);
                    animateItem(this.dragPosition, this.dragPosition < targetPosition, true);
                }
                this.dragPosition = targetPosition;
            }
            autoScroll(y);
        }
    }

    /**
     * Resets translationY to 0 for every visible row in the inclusive range, whichever order the
     * bounds arrive in. Rows that are scrolled off screen have no child view and are skipped.
     */
    private void clearTranslation(int from, int to) {
        int i3;
        if (from <= to) {
            i3 = to;
            to = from;
        } else {
            i3 = from;
            from = to;
        }
        while (from <= i3) {
            View childAt = getChildAt(from - getFirstVisiblePosition());
            if (childAt != null) {
                childAt.setTranslationY(0.0f);
            }
            from++;
        }
    }

    /**
     * The hit band of each child runs from its top to its bottom plus the divider height, so a
     * touch in the gap between rows counts as the row above. The first matching child wins, and
     * the result is converted to an adapter position, or -1 when nothing matches.
     */
    private int findPositionAt(int x, int y) {
        for (int i3 = 0; i3 < getChildCount(); i3++) {
            if (i3 >= 0) {
                View childAt = getChildAt(i3);
                if (y >= childAt.getTop() && y <= this.mDividerHeight + childAt.getBottom()) {
                    return i3 + getFirstVisiblePosition();
                }
            }
        }
        return -1;
    }

    // Shows the dragged item's snapshot in its own floating window.
    private void createDragView(Bitmap bitmap, int x, int y) {
        // Any earlier floating view is removed first, so at most one drag window exists at a time.
        removeDragView();
        this.dragLayoutParams = new WindowManager.LayoutParams();
        this.dragLayoutParams.gravity = 8388659;
        this.dragLayoutParams.x = (x - this.touchOffsetX) + this.rawOffsetX;
        this.dragLayoutParams.y = (y - this.touchOffsetY) + this.rawOffsetY;
        this.dragLayoutParams.height = -2;
        this.dragLayoutParams.width = -2;
        this.dragLayoutParams.flags = 408;
        this.dragLayoutParams.format = -3;
        this.dragLayoutParams.windowAnimations = 0;
        ImageView imageView = new ImageView(getContext());
        imageView.setImageBitmap(bitmap);
        // The window manager is cached here, and removeDragView later uses it to take the image
        // back out.
        this.mWindowManager = (WindowManager) getContext().getSystemService("window");
        this.mWindowManager.addView(imageView, this.dragLayoutParams);
        this.dragImageView = imageView;
    }

    /**
     * Sets, without animating, each row in the inclusive range to one row height plus divider. down
     * true moves rows down and false moves them up.
     */
    private void shiftItems(int from, int to, boolean down) {
        int i3;
        if (from <= to) {
            i3 = to;
            to = from;
        } else {
            i3 = from;
            from = to;
        }
        while (from <= i3) {
            // Child indices are adapter positions minus the first visible position. Positions
            // outside the screen return no child and are left alone.
            View childAt = getChildAt(from - getFirstVisiblePosition());
            if (childAt != null) {
                int height = childAt.getHeight() + this.mDividerHeight;
                if (!down) {
                    height = -height;
                }
                childAt.setTranslationY((float) height);
            }
            from++;
        }
    }

    /**
     * toRest true slides the row from its offset back to 0, and false slides it from 0 to the
     * offset. Only one row animates at a time.
     */
    private void animateItem(int position, boolean down, boolean toRest) {
        float f = 0.0f;
        // The animator is created lazily and then reused. setTarget retargets it for each call,
        // and cancelAnimation ends it.
        if (this.translateAnimator == null) {
            this.translateAnimator = new ObjectAnimator();
            this.translateAnimator.setPropertyName("TranslationY");
            this.translateAnimator.setDuration((long) ANIMATION_DURATION_SHORT);
        }
        View childAt = getChildAt(position - getFirstVisiblePosition());
        if (childAt != null) {
            float height = (float) (childAt.getHeight() + this.mDividerHeight);
            if (!down) {
                height = -height;
            }
            this.translateAnimator.setTarget(childAt);
            ObjectAnimator objectAnimator = this.translateAnimator;
            float[] fArr = new float[2];
            // toRest true animates from the offset to 0, and false animates from 0 to the offset.
            // The offset is positive when moving down and negative when moving up.
            fArr[0] = toRest ? height : 0.0f;
            if (!toRest) {
                f = height;
            }
            fArr[1] = f;
            objectAnimator.setFloatValues(fArr);
            this.translateAnimator.start();
        }
    }

    // Scrolls the list while the dragged item is near the top or bottom edge.
    private void autoScroll(int y) {
        this.mBlockLayoutRequests = true;
        // Scrolling steps 16 pixels per move event. For example, with a list 1000 pixels high,
        // 100-pixel rows and no padding, it scrolls when y is below 100 or above 900.
        int step = y > this.bottomScrollBound ? 16 : y < this.topScrollBound ? -16 : 0;
        if (step != 0) {
            // The row under the vertical middle of the list is used as the anchor. Moving its top
            // by the step scrolls the whole list by that amount.
            int anchorPosition = findPositionAt(0, this.mHeight / 2);
            View childAt = getChildAt(anchorPosition - getFirstVisiblePosition());
            if (childAt != null) {
                setSelectionFromTop(anchorPosition, (childAt.getTop() - step) - getPaddingTop());
                // Layout is run directly because requestLayout is blocked while the flag is set.
                layoutChildren();
            }
        }
        this.mBlockLayoutRequests = false;
    }

    private void cancelAnimation() {
        // end rather than cancel jumps the animated row to its final translation.
        if (this.translateAnimator != null && this.translateAnimator.isRunning()) {
            this.translateAnimator.end();
        }
    }

    // Ends a live drag without reporting a move, and restores the origin row and shifted rows.
    private void abortDrag() {
        cancelAnimation();
        if (this.originPosition != -1) {
            if (this.dragPosition != -1) {
                // Covers the rows between the origin and the last drag position, which are the
                // only ones shifted.
                clearTranslation(this.originPosition, this.dragPosition);
            }
            View childAt = getChildAt(this.originPosition - getFirstVisiblePosition());
            if (childAt != null) {
                // Makes the hidden origin row visible again.
                childAt.setVisibility(0);
            }
        }
        removeDragView();
        this.originPosition = -1;
        this.dragPosition = -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Prevents the floating window from outliving this view.
        abortDrag();
    }

    private void removeDragView() {
        if (this.dragImageView != null) {
            this.mWindowManager.removeView(this.dragImageView);
            this.dragImageView = null;
        }
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    @Override
    public void onViewSwiped(View view) {
        // Swipes on a null view, or those arriving when no listener is set, are dropped.
        if (view != null && this.swipeListener != null) {
            this.swipeListener.onSwiped(view);
        }
    }

    @Override
    public View getSwipeTarget(View view) {
        return view;
    }

    @Override
    public boolean canSwipe(View view) {
        // Every row is swipeable, and getSwipeTarget swipes the row view itself.
        return true;
    }

    @Override
    public void disallowIntercept(View view) {
        requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public View findTouchedChild(MotionEvent motionEvent) {
        int i = 0;
        int childCount = getChildCount();
        // Only the vertical coordinate is tested, and dividers are not included in the hit band.
        int y = (int) motionEvent.getY();
        while (true) {
            int i2 = i;
            if (i2 >= childCount) {
                return null;
            }
            View childAt = getChildAt(i2);
            // Rows with GONE visibility are skipped. The first visible child whose top-to-bottom
            // span contains y is returned, and null is returned if none does.
            if (childAt.getVisibility() != 8 && y >= childAt.getTop() && y <= childAt.getBottom()) {
                return childAt;
            }
            i = i2 + 1;
        }
    }

    @Override
    public void onViewIdle(View view) {
    }

    @Override
    public void onSwipeCancelled() {
    }

    public void animateSlideIn(View view) {
        // Slides the view in from one full list width to the right, ending at translationX 0.
        ObjectAnimator ofFloat = ObjectAnimator.ofFloat(view, "TranslationX", new float[]{(float) getWidth(), 0.0f});
        ofFloat.setDuration((long) ANIMATION_DURATION_LONG);
        ofFloat.start();
    }

    public ValueAnimator animateCollapse(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The animator runs from the view's current height down to 0 and is returned without being
        // started, so the caller must start it. Each update goes to a HeightUpdateListener given
        // the list, the view's layout params and the view.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(new int[]{view.getHeight(), 0}).setDuration(200);
        valueAnimator.addUpdateListener(new HeightUpdateListener(this, layoutParams, view));
        return valueAnimator;
    }

    public ListAdapter getWrappedAdapter() {
        // Returns whatever the wrapper's getAdapter gives, or null when no adapter has been set.
        return this.wrappedAdapter == null ? null : this.wrappedAdapter.getAdapter();
    }

    public boolean isSwipeEnabled() {
        return this.swipeEnabled;
    }

    public boolean isDragEnabled() {
        return this.dragEnabled;
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Density and touch slop are read again, because they can change with the configuration
        // and the gesture handler keeps its own copies.
        float density = getResources().getDisplayMetrics().density;
        this.gestureHandler.setDensity(density);
        float touchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
        this.gestureHandler.setTouchSlop(touchSlop);
        // A drag in progress is dropped without making the origin row visible again or clearing
        // shifted rows.
        cancelAnimation();
        removeDragView();
        this.originPosition = -1;
        this.dragPosition = -1;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Drag detection runs only on ACTION_DOWN, and only when dragging is enabled and a
        // listener is set. Both positions start at the row under the touch.
        if (this.dragEnabled && this.dragListener != null && motionEvent.getAction() == 0) {
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            this.originPosition = pointToPosition(x, y);
            this.dragPosition = this.originPosition;
            if (this.originPosition == -1) {
                return super.onInterceptTouchEvent(motionEvent);
            }
            View childAt = getChildAt(this.originPosition - getFirstVisiblePosition());
            this.touchOffsetY = y - childAt.getTop();
            // Offsets of the touch inside the row, and between screen and view coordinates, fix
            // where the floating snapshot is placed for the rest of the drag.
            this.rawOffsetY = ((int) motionEvent.getRawY()) - y;
            this.touchOffsetX = x - childAt.getLeft();
            this.rawOffsetX = ((int) motionEvent.getRawX()) - x;
            // The first id is tried first, and the second is used only when the first is absent.
            View findViewById = childAt.findViewById(com.teltario.commonui.R.id.asus_commonui_drag_list_item_image);
            if (findViewById == null) {
                findViewById = childAt.findViewById(com.teltario.commonui.R.id.drag_list_item_image);
            }
            // Dragging only starts when the touch lands on the item's drag handle.
            if (findViewById == null || x <= findViewById.getLeft() || x >= findViewById.getRight()) {
                this.originPosition = -1;
                this.dragPosition = -1;
            } else {
                // The drawing cache is copied before being disabled, so the bitmap stays valid
                // after the cache is released.
                childAt.setDrawingCacheEnabled(true);
                Bitmap createBitmap = Bitmap.createBitmap(childAt.getDrawingCache());
                childAt.setDrawingCacheEnabled(false);
                createDragView(createBitmap, x, y);
                // Hides the origin row so that only the floating copy appears to move.
                getChildAt(this.dragPosition - getFirstVisiblePosition()).setVisibility(4);
                this.mHeight = getHeight();
                int height = childAt.getHeight();
                // Auto-scroll triggers within one row height of the top or bottom padding edge.
                // Both bounds use the height of the dragged row.
                this.topScrollBound = getPaddingTop() + height;
                this.bottomScrollBound = (this.mHeight - height) - getPaddingBottom();
                this.dragListener.onDragStarted(this.dragPosition);
                // Intercepting sends the rest of the gesture to onTouchEvent, where the drag is
                // handled.
                return true;
            }
        }
        // With swiping enabled, the gesture handler gets the event first, and the list handles it
        // only if the handler declines.
        return this.swipeEnabled ? this.gestureHandler.onInterceptTouchEvent(motionEvent) || super.onInterceptTouchEvent(motionEvent) : super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Drag handling applies only while a drag is fully live: floating view present and both
        // positions set.
        if (this.dragEnabled && this.dragListener != null && this.dragImageView != null && this.dragPosition != -1 && this.originPosition != -1) {
            switch (motionEvent.getAction()) {
                case 1:
                    // On ACTION_UP, the listener is told of the move only if the row at the final
                    // drag position is on screen. The drag state is cleared either way.
                    View childAt = getChildAt(this.dragPosition - getFirstVisiblePosition());
                    if (childAt != null) {
                        childAt.setVisibility(0);
                        this.dragListener.onItemMoved(this.originPosition, this.dragPosition);
                    }
                    cancelAnimation();
                    removeDragView();
                    this.originPosition = -1;
                    this.dragPosition = -1;
                    break;
                case 2:
                    if (this.dragPosition != -1) {
                        updateDragPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                        break;
                    }
                    break;
                case 3:
                    // ACTION_CANCEL restores the rows without reporting a move.
                    abortDrag();
                    break;
            }
            // Every event is consumed during a live drag, so neither swiping nor list scrolling
            // sees it.
            return true;
        }
        return this.swipeEnabled ? this.gestureHandler.onTouchEvent(motionEvent) || super.onTouchEvent(motionEvent) : super.onTouchEvent(motionEvent);
    }

    @Override
    public void requestLayout() {
        if (!this.mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    @Override
    public void setAdapter(ListAdapter listAdapter) {
        if (listAdapter != null) {
            // Every non-null adapter is wrapped before the list sees it. getWrappedAdapter gives
            // back the wrapped one.
            this.wrappedAdapter = new WrappedAdapter(this, listAdapter);
        } else {
            this.wrappedAdapter = null;
        }
        super.setAdapter(this.wrappedAdapter);
    }
}
