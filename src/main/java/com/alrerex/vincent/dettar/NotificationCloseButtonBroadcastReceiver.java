/*
 * Handles the notification's close button by shutting the data watcher down completely. It first
 * marks in the service preferences that the watcher ended properly and zeroes the stored RX/TX
 * byte counters. It then stops all four data watcher service variants. Finally it broadcasts two
 * close actions so any listening screens can react.
 */
package com.alrerex.vincent.dettar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

public class NotificationCloseButtonBroadcastReceiver extends BroadcastReceiver {

    private static final String MY_SERVICE_DATA_PREFS = "MyServiceDataPrefsFile";

    @Override
    public void onReceive(Context context, Intent intent) {

        Crashlytics.log("NotificationCloseButtonBroadcastReceiver:onReceive");

        SharedPreferences prefs = context.getSharedPreferences(MY_SERVICE_DATA_PREFS, Context.MODE_PRIVATE);

        // Save service data to offline storage
        SharedPreferences.Editor data_editor = prefs.edit();
        data_editor.putBoolean("dataWatcherEndedProperly", true);
        data_editor.putLong("lastRXBytes", 0);
        data_editor.putLong("lastTXBytes", 0);
        data_editor.putLong("intermediateRXBytes", 0);
        data_editor.putLong("intermediateTXBytes", 0);
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously, so the receiver is not blocked on storage.
        data_editor.apply();

        Intent dwIntent = new Intent(context, DataWatcherService.class);
        Intent dwIntentSmall = new Intent(context, DataWatcherService_small.class);
        Intent dwIntentOreo = new Intent(context, DataWatcherServiceOreo.class);
        Intent dwIntentOreoSmall = new Intent(context, DataWatcherServiceOreo_small.class);

        // All four variants are stopped whichever one is actually running; stopService on a
        // service that is not running just returns false.
        context.stopService(dwIntent);
        context.stopService(dwIntentSmall);
        context.stopService(dwIntentOreo);
        context.stopService(dwIntentOreoSmall);

        Intent closeDataWatcher_Intent = new Intent("CloseDataWatcher");
        context.sendBroadcast(closeDataWatcher_Intent);

        Intent closeDataAlert_Intent = new Intent("CloseDataWatcherAlert");
        context.sendBroadcast(closeDataAlert_Intent);
    }
}
