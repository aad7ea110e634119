package com.teltario.backuprestore.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does no work. The backup and restore tasks start it while they run and stop it when they end,
 * so that the process is kept at service priority meanwhile.
 */
public class EmptyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
