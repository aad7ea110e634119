/*
 * Base for preference screens that, below Lollipop, turn setContentView into a vertical
 * ColorfulLinearLayout stacking a status-bar-height spacer, an action-bar-height spacer and the
 * inflated layout. The spacers are TextViews with a fixed colour, created once per activity and
 * reused, while the container is cleared and refilled on each call. On Lollipop and later the
 * layout id goes straight to the platform.
 */
package com.teltario.backuprestore;

import android.os.Build;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.backuprestore.utils.ColorfulLinearLayout;

public class BasePreferenceActivity extends PreferenceActivity
{
    private TextView mActionbarView;
    private TextView mStatusbarView;
    private ColorfulLinearLayout mLinearLayout;
    
    public void setContentView(int rid)
    {
        if (isColorfulTextViewNeeded())
        {
            createColorfulLayoutIfNeeded();
            // Inflating with attachToRoot false applies the container's layout params without
            // adding the view; relayoutContent adds it third.
            View view = getLayoutInflater().inflate(rid, mLinearLayout, false);
            super.setContentView(relayoutContent(view));
        }
        else
        {
            super.setContentView(rid);
        }
    }

    private void createColorfulLayoutIfNeeded()
    {
        if (mLinearLayout == null)
        {
            mLinearLayout = new ColorfulLinearLayout(this);
            mLinearLayout.setOrientation(LinearLayout.VERTICAL);
            mLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Reads the platform status_bar_height dimension in pixels, only for the default display or
     * when no display is reported; otherwise, or if the resource is missing, returns 0.
     */
    private int getStatusBarHeight()
    {
        int result = 0;
        
        Display display = getWindowManager().getDefaultDisplay();
        if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Resolves the theme's actionBarSize attribute to a resource id and reads it in pixels; the -1
     * start value is always overwritten.
     */
    private int getActionBarHeight()
    {
        int h = -1;
        final TypedValue tv = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        h = getResources().getDimensionPixelSize(tv.resourceId);
        return h;
    }
    
    private ViewGroup relayoutContent(View view)
    {
        // Clearing first detaches the cached spacers, since a view that already has a parent
        // cannot be added again on a repeated call.
        mLinearLayout.removeAllViews();
        
        if (mStatusbarView == null) {
            mStatusbarView = new TextView(this);
            int statusH = getStatusBarHeight();
            mStatusbarView.setHeight(statusH);
            mStatusbarView.setBackgroundColor(0xFF374583);
        }
        
        if (mActionbarView == null) {
            mActionbarView = new TextView(this);
            int actionbarH = getActionBarHeight();
            mActionbarView.setHeight(actionbarH);
            mActionbarView.setBackgroundColor(0xFF374583);
        }

        mLinearLayout.addView(mStatusbarView);
        mLinearLayout.addView(mActionbarView);
        mLinearLayout.addView(view);
        return mLinearLayout;
    }

    private boolean isColorfulTextViewNeeded()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }
}
