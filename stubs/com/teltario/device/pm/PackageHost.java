// Stand-in hook for the phone's package manager service: how the device stand-in puts a package into the host's
// package manager (under Robolectric, its ShadowPackageManager). The set-up entry registers the implementation.
package com.teltario.device.pm;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

public interface PackageHost {

    /** Adds or replaces an installed package, with its icon; launcher: it has an activity the home screen lists. */
    void install(PackageInfo info, Bitmap icon, boolean launcher);
}
