/*
 * Restarts the data watcher: it makes itself foreground with a "Refreshing..." notification, stops
 * the running watcher service, starts it again and then stops itself. From Oreo the watcher is
 * DataWatcherServiceOreo, started with startForegroundService; below Oreo it is
 * DataWatcherService, started with startService.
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

public class DataWatcherServiceRefresh extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Crashlytics.log("DataWatcherServiceRefresh:onStartCommand");
        // Posted on channel "NotificationServiceChannel", which this class does not create.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(),"NotificationServiceChannel")
                .setContentTitle("Data Guardian")
                .setContentText("Refreshing...")
                .setSmallIcon(R.drawable.ic_notification_watcher)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setColor(Color.BLUE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // ID 2010 differs from the watcher's 1739, so the two notifications do not replace each
        // other.
        startForeground(2010, notification);

        //Refreshing Toast Message
        Toast.makeText(getApplicationContext(), "Refreshing", Toast.LENGTH_SHORT).show();

        //Stop Current Service
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Stopped before being started again so the new instance runs onCreate and
            // onStartCommand from scratch and rereads its stored state.
            Intent serviceIntent = new Intent(getApplicationContext(), DataWatcherServiceOreo.class);
            stopService(serviceIntent);
        }else{
            Intent serviceIntent = new Intent(getApplicationContext(), DataWatcherService.class);
            stopService(serviceIntent);
        }


        //Start new service
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            Crashlytics.log("DataWatcherServiceRefresh:onStartCommandRestartOreo");
            Intent startServiceIntent = new Intent(getApplicationContext(), DataWatcherServiceOreo.class);
            // From Oreo a background app must start a service this way, and that service must call
            // startForeground soon after.
            startForegroundService(startServiceIntent);
        }else{
            Crashlytics.log("DataWatcherServiceRefresh:onStartCommandRestart");
            Intent startServiceIntent = new Intent(getApplicationContext(), DataWatcherService.class);
            startService(startServiceIntent);
        }

        // Ends this service at once; its notification 2010 goes with it.
        stopSelf();
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
