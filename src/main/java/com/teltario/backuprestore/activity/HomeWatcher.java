/*
 * Turns the system's close-system-dialogs broadcast into Home and Recents callbacks. startWatch
 * registers InnerReceiver with a filter for that one action, and stopWatch unregisters it.
 * mWatching keeps these two calls paired, so a repeated start or stop does nothing. The listener
 * is read on each broadcast, so setOnHomePressedListener works before or after startWatch.
 */
package com.teltario.backuprestore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports Home and Recents key presses, which the system announces with
 * ACTION_CLOSE_SYSTEM_DIALOGS and a "reason" extra.
 */
public class HomeWatcher {

    public interface OnHomePressedListener {
        public void onHomePressed();

        public void onHomeLongPressed();
    }

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private final Context mContext;
    private final IntentFilter mFilter;
    private OnHomePressedListener mListener;
    private final InnerReceiver mReceiver;
    /**
     * True from a startWatch that registered the receiver until the next stopWatch. Unregistering
     * a receiver that is not registered throws, so this flag gates both calls.
     */
    private boolean mWatching = false;

    public HomeWatcher(Context context) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new InnerReceiver();
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        if (!mWatching) {
            mContext.registerReceiver(mReceiver, mFilter);
            mWatching = true;
        }
    }

    /**
     * Unregisters the receiver; a second call does nothing.
     */
    public void stopWatch() {
        if (mWatching) {
            mContext.unregisterReceiver(mReceiver);
            mWatching = false;
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // A broadcast without a reason, or one that arrives while no listener is set, is
                // dropped.
                if (reason != null && mListener != null) {
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                        mListener.onHomePressed();
                    } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                        // "recentapps" is reported as a long press of Home; any other reason is
                        // ignored.
                        mListener.onHomeLongPressed();
                    }
                }
            }
        }
    }
}
