/*
 * Restarts the small data watcher from a short-lived foreground service, doing work only on API 26
 * and later. Each start registers its own low-importance channel, goes foreground with an ongoing
 * "Refreshing..." notification, shows a toast, stops DataWatcherServiceOreo_small and starts it
 * again as a foreground service, then stops itself.
 */
package com.alrerex.vincent.dettar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

public class DataWatcherServiceRefreshOreo_small extends Service{

    private String OREO_NOTIFICATION_CHANNEL_ID = "com.alrerex.vincent.dettar.refresh";
    private String OreoChannelName = "Data Guardian Notification Refresh Channel";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Crashlytics.log("DataWatcherServiceRefreshOreo:onStartCommand");

        // Create the NotificationChannel and refresh, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id is already registered is allowed, so repeated refreshes
            // can run this without error.
            NotificationChannel channel = new NotificationChannel(OREO_NOTIFICATION_CHANNEL_ID, OreoChannelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Notification notification =
                    new NotificationCompat.Builder(getApplicationContext(), OREO_NOTIFICATION_CHANNEL_ID)
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_notification_watcher)
                            .setContentTitle("Data Guardian")
                            .setContentText("Refreshing...")
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(false)
                            .setColor(Color.BLUE)
                            .build();
            // If this service was launched with startForegroundService it must call
            // startForeground promptly, so this comes before the restart; id 2010 is also used by
            // the other refresh service.
            startForeground(2010, notification);

            Toast.makeText(getApplicationContext(), "Refreshing", Toast.LENGTH_SHORT).show();

            // Stopping before starting makes the next step a restart, so a running watcher is
            // stopped and started fresh rather than only receiving another start command.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopService(new Intent(getApplicationContext(), DataWatcherServiceOreo_small.class));}
            else{
                stopService(new Intent(getApplicationContext(), DataWatcherService_small.class));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Crashlytics.log("DataWatcherServiceRefreshOreo:onStartCommandRestartOreo");
                // Started from the background on API 26+, the watcher must come up through
                // startForegroundService and then call startForeground itself.
                startForegroundService(new Intent(getApplicationContext(), DataWatcherServiceOreo_small.class));
            } else {
                Crashlytics.log("DataWatcherServiceRefreshOreo:onStartCommandRestart");
                startService(new Intent(getApplicationContext(), DataWatcherService_small.class));

            }

            // Destroying this service also removes its foreground notification.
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
