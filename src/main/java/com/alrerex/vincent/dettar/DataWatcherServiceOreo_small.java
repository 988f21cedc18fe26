/*
 * Runs as a foreground service that measures the data moved since stored byte-counter baselines,
 * shows the running total in a custom ongoing notification, and raises an alert once a stored
 * megabyte limit is passed. onStartCommand loads the limit, baselines and hotspot flag from the
 * service-data preferences, registers three broadcast receivers, posts the first notification and
 * schedules mNotificationRunnable. The runnable then reposts itself every second to recompute
 * usage and replace the notification under ID 1739. Passing the limit calls TheNewStartAlert and
 * notificationAlert at most once per start, which start a repeating vibration and a second
 * notification under ID 12123. The receivers cancel that alert and vibration and then may open the
 * status bar or turn WiFi off; onDestroy stops the ticks and undoes the registrations.
 */
package com.alrerex.vincent.dettar;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataWatcherServiceOreo_small extends Service {

    /**
     * A Handler built with no arguments uses the creating thread's looper; services are created on
     * the main thread, so every tick of mNotificationRunnable runs there and can touch the
     * notification views directly.
     */
    private Handler mHandler = new Handler();
    /**
     * Baseline byte counters loaded in onStartCommand; each tick subtracts them from the live
     * counters. They are stored as longs but held as doubles so the divisions by 1024 keep their
     * fractions.
     */
    private double mStartRX = 0;
    private double mStartTX = 0;
    /**
     * Limit in MB. With no stored value it is 0, so any positive usage counts as over the limit
     * and turns red.
     */
    private int givenMaximumData = 0;
    /**
     * When true, the runnable counts only mobile bytes and ends the service as soon as WiFi is
     * connected.
     */
    private boolean wifiHotspotIsOn = false;
    /**
     * alertSetOff keeps the limit alert to one firing per start; vibratorSetOff becomes true once
     * the repeating vibration begins, and together with HomevibratorSetOff it decides whether
     * alarmVibrate.cancel() is called.
     */
    private boolean alertSetOff = false, vibratorSetOff = false, HomevibratorSetOff = false;
    /**
     * Both the persistent usage notification and the limit alert are posted on this one channel.
     */
    String OREO_NOTIFICATION_CHANNEL_ID = "com.alrerex.vincent.dettar";
    String OreoChannelName = "Data Guardian Notification Service Channel";
    /**
     * Assigned only in TheNewStartAlert, so it is null until the limit alert has fired; every
     * cancel call is guarded by the vibrator flags for that reason.
     */
    private Vibrator alarmVibrate;
    /**
     * Copy of the stored alertWasSetOff flag taken at start. TheNewStartAlert writes the
     * preference but not this field, so the new value only matters from the next start.
     */
    private boolean alertWasSetOffPref = false;

    private static final String MY_SERVICE_DATA_PREFS = "MyServiceDataPrefsFile";
    private static final String MY_KEEP_SERVICE_RUNNING_PREFS = "MyKeepServiceRunningPrefsFile";

    //Custom Notification Layout
    private RemoteViews remoteViews;
    // The layout with only its button intents; each shown update starts from a copy, so the
    // actions of earlier ticks do not pile up in the reused views.
    private RemoteViews remoteViewsWithButtons;

    //Firebase Event Logging
    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onCreate() {
        super.onCreate();
        Crashlytics.log("DataWatcherServiceOreo:onCreate");

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

    }

    /**
     * Each start, including a restart after START_STICKY, reloads state from preferences,
     * registers the receivers again and schedules another tick; the incoming intent itself is
     * never read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Crashlytics.log("DataWatcherServiceOreo:onStartCommand");

        //Instantiate the custom notification and it's layout
        remoteViews = new RemoteViews(getPackageName(), R.layout.data_watcher_notification_smaller_layout);

        //"Data OFF" Alert Variables
        alertSetOff = false;
        // Cleared on every start so the alert and vibration bookkeeping begin fresh for this run.
        vibratorSetOff = false;
        HomevibratorSetOff = false;

        //Receiver for AlertDialog From Main
        registerReceiver(DismissNotificationHomeBroadcastReceiver, new IntentFilter("DismissNotificationHome"));
        // These actions come in as broadcasts from elsewhere in the app; all three receivers are
        // unregistered in onDestroy.
        registerReceiver(DataOFFNotificationHomeBroadcastReceiver, new IntentFilter("DataOFFNotificationHome"));
        registerReceiver(WifiOFFNotificationHomeBroadcastReceiver, new IntentFilter("WifiOFFNotificationHome"));

        //Read the stored service data
        SharedPreferences dataServicePreferences = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);

        // Keys in the service-data file: maximumData in MB, the two baselines in bytes, and the
        // hotspot flag.
        givenMaximumData = dataServicePreferences.getInt("maximumData", 0);
        mStartRX = dataServicePreferences.getLong("mStartRX", 0);
        mStartTX = dataServicePreferences.getLong("mStartTX", 0);
        wifiHotspotIsOn = dataServicePreferences.getBoolean("wifiHotspotIsOn", false);

        // If an earlier run already showed the alert, this stays true and the limit check only
        // turns the text red.
        alertWasSetOffPref = dataServicePreferences.getBoolean("alertWasSetOff", false);

        //Start running Runnable Notification
        mHandler.postDelayed(mNotificationRunnable, 500);

        //Notification View Intent
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity2.class);
        // Tapping the notification body opens MainActivity2.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);

        //Notification Close Intent
        Intent closeIntent = new Intent(getApplicationContext(), NotificationCloseButtonBroadcastReceiver.class);
        // Explicit broadcast to the close-button receiver; FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for it across starts.
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Notification Watcher Button Intent
        Intent watcherEyesIntent = new Intent(getApplicationContext(), NotificationWatcherEyesBroadcastReceiver_small.class);
        // Same request code 0 as the close intent, but the target component differs, so the system
        // keeps the two PendingIntents apart.
        PendingIntent watcherEyesPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, watcherEyesIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Custom Notification action on click events
        Crashlytics.log("DataWatcherServiceOreo:setTheNotification");
        remoteViews.setOnClickPendingIntent(R.id.btn_close_notification, closePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.ic_logo_spot, watcherEyesPendingIntent);
        // The copy is taken after both click intents are set, so every later tick starts from
        // views that already carry both buttons.
        remoteViewsWithButtons = remoteViews.clone();

        //Display Persistent Notification using NotificationCompat
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Recreating a channel whose ID already exists does not reset its importance, so
            // calling this on every start is harmless.
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(OREO_NOTIFICATION_CHANNEL_ID, OreoChannelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), OREO_NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_watcher)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setCustomContentView(remoteViews)
                    .setContentIntent(resultPendingIntent)
                    .build();
            // Must follow a startForegroundService call; ID 1739 is the same one each tick reuses,
            // so later ticks replace this notification rather than adding more. Below Oreo no
            // notification is posted and the service is not made foreground.
            startForeground(1739, notification);
        }

        //Raise Start Sticky
        return START_STICKY;
    }

    //Display 'Data OFF' Alert
    private void TheNewStartAlert() {
        // Persists the shown-once flag, starts a looping vibration and opens the full-screen alert
        // activity; runs only from the runnable, the first time the limit is passed in a start.
        Crashlytics.log("DataWatcherServiceOreo:TheNewStartAlert");

        //After Alert Displayed set "alertWasSetOff" to "true" so that it can't re-show the next run
        SharedPreferences dataServicePreferences = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = dataServicePreferences.edit();
        // Read back into alertWasSetOffPref on the next start, which keeps the alert from showing
        // again after a restart.
        editor.putBoolean("alertWasSetOff", true);
        editor.apply();

        //Display Vibrator
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            alarmVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Timings {200, 500, 500} with repeat index 0: wait 200 ms, vibrate 500 ms, pause 500
            // ms, then loop from the start until cancel() is called.
            alarmVibrate.vibrate(VibrationEffect.createWaveform(new long[]{200, 500, 500}, 0));
        }else{
            alarmVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Same pattern and looping through the older long-array call for versions before Oreo.
            alarmVibrate.vibrate(new long[]{200, 500, 500}, 0);
        }
        // Lets the receivers and onDestroy know the looping vibration needs cancel().
        vibratorSetOff = true;

        //Starting an activity from a service needs a new task
        Intent newScreen = new Intent(getApplicationContext(), DataWatcherAlertActivity.class);
        newScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newScreen);
    }

    //Alert Notification Display
    private void notificationAlert() {
        // Posts a separate, red-tinted alert notification with Dismiss and WiFi OFF buttons;
        // nothing is posted below Oreo.
        Crashlytics.log("DataWatcherServiceOreo:notificationAlert");
        //Alert Notification Dismiss Action Button Intent
        Intent dismissNotificationAlertIntent = new Intent(getApplicationContext(), NotificationAlertDismissBroadcastReceiver.class);
        // Request codes 1740 to 1742 keep each button's PendingIntent distinct from the others and
        // from the code-0 ones.
        PendingIntent dismissNotificationAlertPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1740, dismissNotificationAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Alert Notification DataOFF Action Button Intent
        Intent dataOFFNotificationAlertIntent = new Intent(getApplicationContext(), NotificationAlertDataOFFBroadcastReceiver.class);
        PendingIntent.getBroadcast(getApplicationContext(), 1741, dataOFFNotificationAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //Alert Notification WifiOFF Action Button Intent
        Intent wifiOFFNotificationAlertIntent = new Intent(getApplicationContext(), NotificationAlertWifiOFFBroadcastReceiver.class);
        // Routed to a receiver class that is not defined in this class.
        PendingIntent wifiOFFNotificationAlertPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1742, wifiOFFNotificationAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Notification Alert Display
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(OREO_NOTIFICATION_CHANNEL_ID, OreoChannelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // Text comes from the limit, for example givenMaximumData 500 gives "500.00 MB Data
            // Limit Reached".
            Notification notificationAlert = new NotificationCompat.Builder(getApplicationContext(), OREO_NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_watcher)
                    .setContentTitle("Detter: Data Guardian")
                    .setContentText(givenMaximumData + ".00 MB Data Limit Reached")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setColor(Color.RED)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.ic_alert_notification_dismiss, "Dismiss", dismissNotificationAlertPendingIntent)
                    .addAction(R.drawable.ic_alert_notification_wifi_off, "WiFi OFF", wifiOFFNotificationAlertPendingIntent)
                    .build();

            // ID 12123 differs from 1739, so the alert sits beside the usage notification; the
            // receivers and onDestroy cancel it by this ID.
            NotificationManagerCompat.from(getApplicationContext()).notify(12123, notificationAlert);
        }
    }

    //Periodically Calculate Downloaded and Uploaded Data Size
    private final Runnable mNotificationRunnable = new Runnable() {
        // One tick: compute usage since the baselines, update text and colour, fire the alert if
        // needed, post the notification and schedule the next tick.
        @Override
        public void run() {
            double rx;
            double tx;

            // Hotspot mode counts only mobile-network bytes; otherwise all interfaces are counted.
            if (wifiHotspotIsOn) {
                // Bytes since the baseline divided by 1024 gives KB, e.g. 6,242,880 now minus
                // 1,000,000 baseline gives 5120 KB.
                rx = (TrafficStats.getMobileRxBytes() - mStartRX) / 1024;
                tx = (TrafficStats.getMobileTxBytes() - mStartTX) / 1024;

                // In hotspot mode a WiFi connection ends the watch: two close broadcasts go out
                // and the service stops itself.
                if (isWiFiOn()) {
                    Toast.makeText(getApplicationContext(), "Detter:\nWiFi is Connected", Toast.LENGTH_SHORT).show();

                    //Close The Service
                    Intent closeDataThroughServiceIntent = new Intent("CloseDataWatcher");
                    sendBroadcast(closeDataThroughServiceIntent);

                    Intent closeDataAlertThroughServiceIntent = new Intent("CloseDataWatcherAlert");
                    sendBroadcast(closeDataAlertThroughServiceIntent);

                    // The rest of this tick still runs and schedules another; onDestroy's
                    // removeCallbacks drops that pending run.
                    stopSelf();
                }
            } else {
                // Same KB arithmetic as above, on the total counters.
                rx = (TrafficStats.getTotalRxBytes() - mStartRX) / 1024;
                tx = (TrafficStats.getTotalTxBytes() - mStartTX) / 1024;
            }

            //Convert data size to MB
            double usedData = ((rx + tx) / 1024);

            //Now Launch Main Activity  on Notification Body Click
            Intent resultIntent = new Intent(getApplicationContext(), MainActivity2.class);
            // Same request code, flags and target as in onStartCommand, so this resolves to the
            // same PendingIntent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);

            //Set the Text for Notification
            if (usedData >= 0.00) {
                // Fresh copy so the text and colour actions of earlier ticks do not pile up in the
                // views.
                remoteViews = remoteViewsWithButtons.clone();
                // Above 1024 MB the value is shown in GB, e.g. 1536 MB becomes "1.50 GB used".
                if (usedData > 1024) {
                    remoteViews.setTextViewText(R.id.tv_notification_used_data, String.format("%.2f", (usedData / 1024)) + " GB used");

                } else {
                    remoteViews.setTextViewText(R.id.tv_notification_used_data, String.format("%.2f", usedData) + " MB used");

                }

                //Colour the used data by limit and warning level, and raise the alert once the limit is passed
                double dataUsedWarning = givenMaximumData * 0.8;
                // With a 500 MB limit the warning level is 400: 350 stays primary, 450 turns
                // orange, 501 turns red and may fire the alert.
                if (usedData > givenMaximumData) {
                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorRed));
                    // Set even when the stored flag skips the alert, so later ticks in this run do
                    // not check again.
                    if (!alertSetOff) {
                        alertSetOff = true;
                        if(!alertWasSetOffPref){
                            //Call Alert
                            TheNewStartAlert();

                            //Notification Alert
                            notificationAlert();
                        }
                    }
                } else if (usedData > dataUsedWarning) {
                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorOrange));
                } else {
                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorPrimary));
                }
            }

            //Display Notification with the new data
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                // Recreated on every tick; an existing channel keeps its importance.
                @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(OREO_NOTIFICATION_CHANNEL_ID, OreoChannelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);

                Notification notification = new NotificationCompat.Builder(getApplicationContext(), OREO_NOTIFICATION_CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notification_watcher)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(false)
                        .setCustomContentView(remoteViews)
                        .setContentIntent(resultPendingIntent)
                        .build();

                // Reusing ID 1739 replaces the notification; setOnlyAlertOnce keeps each
                // per-second update from alerting again.
                startForeground(1739, notification);

            }

            //Run again in one second
            mHandler.postDelayed(mNotificationRunnable, 1000);
        }
    };

    //Check WiFi Connection
    private boolean isWiFiOn() {
        // Below Marshmallow it checks that the active network is connected and of type WiFi; from
        // Marshmallow on, that the active network has WiFi transport. No manager, no active
        // network or no capabilities all give false.
        Crashlytics.log("DataWatcherServiceOreo:isWifiOn");
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wiFiConnected = false;
        if (connManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    wiFiConnected = networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                }
            } else {
                final Network network = connManager.getActiveNetwork();
                if (network != null) {
                    final NetworkCapabilities capabilities = connManager.getNetworkCapabilities(network);
                    wiFiConnected = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        } else {
            wiFiConnected = false;
        }
        return wiFiConnected;
    }

    //BroadcastReceiver From Notification Alert DismissButton(Starts)
    private BroadcastReceiver DismissNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        // Handles the alert's dismiss action: removes the alert notification, closes the alert
        // screen and stops the vibration.
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("DataWatcherServiceOreo:DismissNotificationHomeBroadcastReceiver");
            // Removes the limit alert posted under 12123; the usage notification 1739 stays.
            NotificationManagerCompat.from(getApplicationContext()).cancel(12123);

            // Action string for the alert screen's own close receiver.
            Intent closeDataAlertThroughServiceIntent = new Intent("CloseDataWatcherAlert");
            sendBroadcast(closeDataAlertThroughServiceIntent);

            // Either flag leads to cancel, since alarmVibrate has a value only after
            // TheNewStartAlert.
            if (vibratorSetOff | HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            // Only vibratorSetOff is cleared; HomevibratorSetOff keeps its value.
            vibratorSetOff = false;
        }
    };

    //BroadcastReceiver From Notification Alert DataOFFButton(Starts)
    private BroadcastReceiver DataOFFNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        // Same clean-up as dismiss, then opens the notification panel so the mobile data toggle
        // can be reached by hand.
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("DataWatcherServiceOreo:DataOFFNotificationHomeBroadcastReceiver");
            NotificationManagerCompat.from(getApplicationContext()).cancel(12123);

            Intent closeDataAlertThroughServiceIntent = new Intent("CloseDataWatcherAlert");
            sendBroadcast(closeDataAlertThroughServiceIntent);

            if (vibratorSetOff | HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            vibratorSetOff = false;

            //Expand the status bar so the user can turn data off
            try {
                // The status bar manager is looked up by reflection; any failure on the way ends
                // in the same toast.
                Object sbservice = getApplicationContext().getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                Method showsb;
                // From API 17 the panel-opening method is expandNotificationsPanel; before that it
                // is expand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    showsb = statusbarManager.getMethod("expandNotificationsPanel");
                } else {
                    showsb = statusbarManager.getMethod("expand");
                }
                showsb.invoke(sbservice);
            } catch (NullPointerException e) {
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();
            } catch (ClassNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();
            }
        }
    };

    //BroadcastReceiver From Notification Alert WifiOFFButton(Starts)
    private BroadcastReceiver WifiOFFNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        // Same clean-up as dismiss, then switches WiFi off through WifiManager.
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("DataWatcherServiceOreo:WifiOFFNotificationHomeBroadcastReceiver");
            NotificationManagerCompat.from(getApplicationContext()).cancel(12123);

            Intent closeDataAlertThroughServiceIntent = new Intent("CloseDataWatcherAlert");
            sendBroadcast(closeDataAlertThroughServiceIntent);

            if (vibratorSetOff | HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            vibratorSetOff = false;

            //Turn WiFi Off
            ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        }
    };

    @Override
    public void onDestroy() {
        // Runs after stopSelf or stopService; removes the alert, vibration, pending ticks and the
        // three receivers.
        super.onDestroy();
        Crashlytics.log("DataWatcherServiceOreo:onDestroy");
        // Removes only the alert; the foreground notification 1739 is handled by the system as the
        // service ends.
        NotificationManagerCompat.from(getApplicationContext()).cancel(12123);
        try {
            if (vibratorSetOff | HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            // Without this the runnable would keep reposting itself after the service is gone.
            mHandler.removeCallbacks(mNotificationRunnable);
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; once one throws, the rest of this block is skipped.
            unregisterReceiver(DataOFFNotificationHomeBroadcastReceiver);
            unregisterReceiver(WifiOFFNotificationHomeBroadcastReceiver);
            unregisterReceiver(DismissNotificationHomeBroadcastReceiver);
        } catch (IllegalArgumentException ignore) {

        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no interface.
        return null;
    }

}
