/*
 * Checks from the keep-running preferences file whether the data watcher still looks alive, and
 * restarts it when its last notification update is stale. Each run reads the flag and timestamp,
 * then either arms a one-shot alarm that starts this checker again in 20 seconds, starts
 * DataWatcherService, or does nothing; every branch ends with stopSelf.
 */
package com.alrerex.vincent.dettar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.Nullable;

// Keeps Service running while ever it should be running
// Reschedules itself every 20 seconds
// Essentially a Data Watcher Watcher Service

public class DataWatcherServiceUpdateCheckerService extends Service {

    private static final String MY_KEEP_SERVICE_RUNNING_PREFS = "MyKeepServiceRunningPrefsFile";

    private boolean isDataWatcherServiceRunning = false;
    private long givenLastNotificationUpdateTime = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences settings = getSharedPreferences(MY_KEEP_SERVICE_RUNNING_PREFS, MODE_PRIVATE);
        // A missing timestamp defaults to now, so it counts as fresh and the next branch
        // reschedules rather than restarting; a missing flag ends the checks.
        givenLastNotificationUpdateTime = settings.getLong("lastNotificationUpdateTime", System.currentTimeMillis());
        isDataWatcherServiceRunning = settings.getBoolean("isDataWatcherServiceRunning", false);


            if (isDataWatcherServiceRunning) {
                // Example: last update at 100000 ms and now 115000 gives 115000 < 120000, so
                // another check is scheduled; at 125000 the watcher is treated as stalled and
                // started.
                if (System.currentTimeMillis() < (givenLastNotificationUpdateTime + 20000)) {

                    Intent checkerIntent = new Intent(getApplicationContext(), DataWatcherServiceUpdateCheckerService.class);
                    // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
                    // re-arming replaces the earlier alarm instead of adding another.
                    PendingIntent checkerPendingIntent = PendingIntent.getService(getApplicationContext(), 12317, checkerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    ((AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE))
                            .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                                    + 20000, checkerPendingIntent);
                    stopSelf();

                }
                else{
                    startService(new Intent(getApplicationContext(), DataWatcherService.class));
                    stopSelf();
                }
            }
            else{
                stopSelf();
            }

        return START_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
