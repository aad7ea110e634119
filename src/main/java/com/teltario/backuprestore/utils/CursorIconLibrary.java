package com.teltario.backuprestore.utils;

import android.view.View;

import java.lang.reflect.Method;

public class CursorIconLibrary {

    /**
     * Returns the method's own result, or false when the method is absent or the call fails.
     */
    public static final boolean setStylusIcon(View view, int cursorDrawable) {
        try {
            // Looked up by reflection since the method is not available on every platform.
            Method method = View.class.getMethod("setPreferedStylusIcon", int.class);
            if (method != null) {
                return (boolean) method.invoke(view, cursorDrawable);
            }
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
        }
        return false;
    }
}
