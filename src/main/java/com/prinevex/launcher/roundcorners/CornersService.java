package com.prinevex.launcher.roundcorners;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The rounded screen corners overlay service, used below Android 8; from 8 on the launcher draws
 * the corners itself.
 */
public class CornersService extends Service {
    private static volatile boolean running;

    public static boolean isRunning(Context context) {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
