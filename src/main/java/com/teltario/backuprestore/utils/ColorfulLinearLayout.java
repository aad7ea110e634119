package com.teltario.backuprestore.utils;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The wrapper that BasePreferenceActivity puts around its content and the two colour bars.
 */
public class ColorfulLinearLayout extends LinearLayout {

    public ColorfulLinearLayout(Context context) {
        super(context);
    }
}
