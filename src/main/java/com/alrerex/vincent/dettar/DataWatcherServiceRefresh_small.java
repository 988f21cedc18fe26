/*
 * Restarts the small data watcher on any API level: it goes foreground with a "Refreshing..."
 * notification, shows a toast, stops the watcher variant for the running platform, starts that
 * same variant again, and stops itself. Unlike the Oreo refresh service it creates no channel of
 * its own.
 */
package com.alrerex.vincent.dettar;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

public class DataWatcherServiceRefresh_small extends Service{


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Crashlytics.log("DataWatcherServiceRefresh:onStartCommand");

        // On API 26+ the channel "NotificationServiceChannel" must already be registered for this
        // notification to be accepted; id 2010 is shared with the Oreo refresh service.
        startForeground(2010, new NotificationCompat.Builder(getApplicationContext(),
                "NotificationServiceChannel")
                .setContentTitle("Data Guardian")
                .setContentText("Refreshing...")
                .setSmallIcon(R.drawable.ic_notification_watcher)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setColor(Color.BLUE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());

        Toast.makeText(getApplicationContext(), "Refreshing", Toast.LENGTH_SHORT).show();

        // Both checks pick the class by the same API test, so the stop and the start below target
        // one watcher: DataWatcherServiceOreo_small on 26+, DataWatcherService_small otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopService(new Intent(getApplicationContext(), DataWatcherServiceOreo_small.class));}
        else{
            stopService(new Intent(getApplicationContext(), DataWatcherService_small.class));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Crashlytics.log("DataWatcherServiceRefresh:onStartCommandRestartOreo");
            startForegroundService(new Intent(getApplicationContext(), DataWatcherServiceOreo_small.class));
        } else {
            Crashlytics.log("DataWatcherServiceRefresh:onStartCommandRestart");
            startService(new Intent(getApplicationContext(), DataWatcherService_small.class));
        }

        stopSelf();

        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
