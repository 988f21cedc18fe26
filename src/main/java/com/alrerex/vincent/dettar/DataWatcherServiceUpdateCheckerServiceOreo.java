/*
 * Runs the same liveness check as the pre-Oreo checker, but schedules itself with exact
 * idle-permitted alarms and restarts DataWatcherServiceOreo as a foreground service. Each run
 * reads the keep-running flag and last notification update time, then re-arms a 20-second alarm if
 * the update is recent, restarts the watcher if it is stale, or just stops when the flag is false.
 */
package com.alrerex.vincent.dettar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

// This is for Android Version Oreo Basically.
// Keeps Service running while ever it should be running
// Reschedules itself every 20 seconds
// Essentially a DataWatcherService Watcher Service

public class DataWatcherServiceUpdateCheckerServiceOreo extends Service {

    private static final String MY_KEEP_SERVICE_RUNNING_PREFS = "MyKeepServiceRunningPrefsFile";

    private boolean isDataWatcherServiceRunning = false;
    private long givenLastNotificationUpdateTime = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences settings = getSharedPreferences(MY_KEEP_SERVICE_RUNNING_PREFS, MODE_PRIVATE);
        // Defaulting to the current time treats a missing timestamp as fresh, so a first run
        // schedules another check instead of starting the watcher.
        givenLastNotificationUpdateTime = settings.getLong("lastNotificationUpdateTime", System.currentTimeMillis());
        isDataWatcherServiceRunning = settings.getBoolean("isDataWatcherServiceRunning", false);


        if (isDataWatcherServiceRunning) {
            if (System.currentTimeMillis() < (givenLastNotificationUpdateTime + 20000)) {

                Intent checkerIntent = new Intent(getApplicationContext(), DataWatcherServiceUpdateCheckerServiceOreo.class);
                // FLAG_UPDATE_CURRENT with fixed request code 12317 reuses one PendingIntent for
                // this component, so re-arming replaces the previous alarm instead of adding
                // another.
                PendingIntent checkerPendingIntent = PendingIntent.getService(getApplicationContext(), 12317, checkerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager manager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // setExactAndAllowWhileIdle exists from API 23 and can fire during Doze; the alarm
                // is set only on that path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                            + 20000, checkerPendingIntent);
                }
                stopSelf();
            }
            else{
                // On API 26+ a plain startService from the background throws
                // IllegalStateException, so the watcher is started as a foreground service.
                startForegroundService(new Intent(getApplicationContext(), DataWatcherServiceOreo.class));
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
