package com.alrerex.vincent.dettar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

/**
 * Starts the matching refresh service, using a foreground start from API 26 on.
 */
public class NotificationWatcherEyesBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Check SDK version
        // Build.VERSION_CODES.KITKAT = API Level 19, Build.VERSION_CODES.O = API Level 26, Build.VERSION_CODES.R = API Level 30, Build.VERSION.SDK_INT = You Are here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            // Pre-Oreo code
            Crashlytics.log("NotificationWatcherEyesBroadcastReceiver:onReceive");

            // Call the DataWatcherService to refresh
            context.startService((new Intent(context, DataWatcherServiceRefresh.class)));

        } else {
            // Oreo code
            Crashlytics.log("NotificationWatcherEyesBroadcastReceiver:onReceiveOreo");

            // Call the DataWatcherService to refresh
            context.startForegroundService((new Intent(context, DataWatcherServiceRefreshOreo.class)));
        }
    }

}
