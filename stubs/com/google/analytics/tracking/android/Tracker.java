// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker), which no
// registry serves. It keeps every hit it is given in a list and sends nothing.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> mSentHits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public synchronized void send(Map<String, String> params) {
        mSentHits.add(params);
    }
}
