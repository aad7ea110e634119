/*
 * Returns true only when the calling user id equals UserHandle.USER_OWNER.
 */
package com.teltario.backuprestore.utils;

import android.os.UserHandle;

public final class UserUtils {
    public static boolean checkCurrentUserIsOwner() {
        return (UserHandle.getCallingUserId() == UserHandle.USER_OWNER);
    }
}
