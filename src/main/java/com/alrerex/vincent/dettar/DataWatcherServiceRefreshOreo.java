/*
 * Restarts the data watcher on Oreo and later: it creates a low-importance refresh channel, goes
 * foreground with a "Refreshing..." notification, stops DataWatcherServiceOreo, starts it again
 * with startForegroundService and stops itself. Below Oreo the outer version check skips all of
 * this and only START_STICKY is returned.
 */
package com.alrerex.vincent.dettar;

import android.annotation.SuppressLint;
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

public class DataWatcherServiceRefreshOreo extends Service {

    /**
     * A channel separate from the watcher's, so the refresh notification can stay low-importance
     * while the watcher's channel is high.
     */
    private String OREO_NOTIFICATION_CHANNEL_ID = "com.alrerex.vincent.dettar.refresh";
    private String OreoChannelName = "Data Guardian Notification Refresh Channel";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Crashlytics.log("DataWatcherServiceRefreshOreo:onStartCommand");


        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound.
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(OREO_NOTIFICATION_CHANNEL_ID, OreoChannelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), OREO_NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_watcher)
                    .setContentTitle("Data Guardian")
                    .setContentText("Refreshing...")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setColor(Color.BLUE)
                    .build();

            // Going foreground right away meets the foreground-start rule if this service was
            // started with startForegroundService; ID 2010 does not clash with the watcher's 1739.
            startForeground(2010, notification);
            //Refreshing Toast Message
            Toast.makeText(getApplicationContext(), "Refreshing", Toast.LENGTH_SHORT).show();

            //Stop Current Service
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                // Stopping first makes the watcher run onCreate and onStartCommand again,
                // rereading its limit and baselines.
                Intent serviceIntent = new Intent(getApplicationContext(), DataWatcherServiceOreo.class);
                stopService(serviceIntent);
            }else{
                Intent serviceIntent = new Intent(getApplicationContext(), DataWatcherService.class);
                stopService(serviceIntent);
            }


            //Start new service
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                Crashlytics.log("DataWatcherServiceRefreshOreo:onStartCommandRestartOreo");
                Intent startServiceIntent = new Intent(getApplicationContext(), DataWatcherServiceOreo.class);
                // The restarted watcher must itself call startForeground soon after this call.
                startForegroundService(startServiceIntent);
            }else{
                Crashlytics.log("DataWatcherServiceRefreshOreo:onStartCommandRestart");
                Intent startServiceIntent = new Intent(getApplicationContext(), DataWatcherService.class);
                startService(startServiceIntent);
            }

            // Ends the refresh service once the watcher has been asked to restart.
            stopSelf();
        }

        // Sticky return asks the system to recreate this service after it is killed; since
        // stopSelf already ran on Oreo and later, it only matters when the service had not
        // stopped.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
