/*
 * Runs a foreground service that counts network traffic since a saved starting point, adds any
 * saved earlier usage, and shows the running total in an ongoing custom notification once a
 * second. onStartCommand reads the limit, the counter baselines and earlier totals from shared
 * preferences, registers three receivers for the notification's buttons, and starts the repeating
 * runnable. Each tick turns the total into MB, colours it against the limit, and at 80% or 100%
 * fires a one-time vibration, alert activity and alert notification. onDestroy clears the running
 * flag, stops the alarm vibration and the loop, and unregisters the receivers.
 */
package com.alrerex.vincent.dettar;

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
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A started-only service: onBind returns null, so all work is driven by onStartCommand and the
 * main-thread handler loop.
 */
public class DataWatcherServiceOreo extends Service {

    /**
     * Holds the running flag and the last tick time, kept apart from the usage data.
     */
    private static final String MY_KEEP_SERVICE_RUNNING_PREFS = "MyKeepServiceRunningPrefsFile";
    /**
     * Holds the limit, the counter baselines, the earlier totals and the once-only alert flags.
     */
    private static final String MY_SERVICE_DATA_PREFS = "MyServiceDataPrefsFile";

    /**
     * Set only inside TheNewStartAlert, so it stays null until the limit alert has fired at least
     * once.
     */
    private Vibrator alarmVibrate;
    private Vibrator warningVibrate;
    private RemoteViews remoteViews;
    // The layout with only its button intents; each shown update starts from a copy, so the
    // actions of earlier ticks do not pile up in the reused views.
    private RemoteViews remoteViewsWithButtons;

    private FirebaseAnalytics mFirebaseAnalytics;
    private Handler mHandler = new Handler();

    /**
     * Device byte counters read when counting began; each tick subtracts them so only traffic
     * since then is counted.
     */
    private double mStartRX = 0.0;
    private double mStartTX = 0.0;
    /**
     * Data limit in MB, compared directly with usedData, which the runnable also computes in MB.
     */
    private int givenMaximumData = 0;

    /**
     * When true the runnable reads only the mobile counters and ends the service once WiFi becomes
     * active.
     */
    private boolean wifiHotspotIsOn = false;
    /**
     * Earlier usage in KB, added to each tick's count so the total carries on across runs.
     */
    private double lastRXBytes = 0.0;
    private double lastTXBytes = 0.0;

    private double intermediateRXBytes = 0.0;
    private double intermediateTXBytes = 0.0;
    /**
     * Reset to false on each onStartCommand; they keep an alert from repeating on every tick
     * within one run.
     */
    private boolean alertSetOff = false;
    private boolean warningSetOff = false;
    private boolean vibratorSetOff = false;
    private boolean vibratorForWarningSetOff = false;
    private boolean HomevibratorSetOff = false;

    String OREO_NOTIFICATION_CHANNEL_ID = "com.alrerex.vincent.dettar";// The id of the channel.
    String OreoChannelName = "Data Guardian Notification Service Channel";// The user-visible name of the channel.
    /**
     * Persisted copies of the alert flags, read once at start, so an alert already given is not
     * repeated after a restart.
     */
    private boolean alertWasSetOffPref = false;
    private boolean warningWasSetOffPref = false;
    private boolean dataWatcherEndedProperly = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Crashlytics.log("DataWatcherServiceOreo:onCreate");
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());




    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Crashlytics.log("DataWatcherServiceOreo:onStartCommand");
        // A fresh layout on each start, so click intents and colours from an earlier start do not
        // carry over.
        remoteViews = new RemoteViews(getPackageName(), R.layout.data_watcher_notification_layout);

        alertSetOff = false;
        warningSetOff = false;
        vibratorSetOff = false;
        vibratorForWarningSetOff = false;
        HomevibratorSetOff = false;
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from inside the app;
        // they are unregistered in onDestroy.
        ContextCompat.registerReceiver(this, DismissNotificationHomeBroadcastReceiver, new IntentFilter("DismissNotificationHome"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, DataOFFNotificationHomeBroadcastReceiver, new IntentFilter("DataOFFNotificationHome"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, WifiOFFNotificationHomeBroadcastReceiver, new IntentFilter("WifiOFFNotificationHome"), ContextCompat.RECEIVER_NOT_EXPORTED);


        SharedPreferences sharedPreferences = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);
        givenMaximumData = sharedPreferences.getInt("maximumData", 0);
        // Stored as longs and widened to double, so the later division by 1024.0 keeps fractions.
        mStartRX = sharedPreferences.getLong("mStartRX", 0);
        mStartTX = sharedPreferences.getLong("mStartTX", 0);
        wifiHotspotIsOn = sharedPreferences.getBoolean("wifiHotspotIsOn", false);
        alertWasSetOffPref = sharedPreferences.getBoolean("alertWasSetOff", false);
        warningWasSetOffPref = sharedPreferences.getBoolean("warningWasSetOff", false);

        dataWatcherEndedProperly = sharedPreferences.getBoolean("dataWatcherEndedProperly", true);
        lastRXBytes = sharedPreferences.getLong("lastRXBytes", 0);
        lastTXBytes = sharedPreferences.getLong("lastTXBytes", 0);

        // A negative saved total would shrink the shown usage, so both totals drop to zero if
        // either one is negative.
        if (lastRXBytes < 0 || lastTXBytes < 0) {
            lastRXBytes = 0.0;
            lastTXBytes = 0.0;
        }

        // The first tick comes after 500 ms; each tick then schedules the next one 1000 ms later.
        mHandler.postDelayed(mNotificationRunnable, 500);
        // Sets the running flag and stamps the time, the same key the runnable refreshes on every
        // tick.
        getSharedPreferences(MY_KEEP_SERVICE_RUNNING_PREFS, MODE_PRIVATE).edit().putBoolean("isDataWatcherServiceRunning", true).putLong("lastNotificationUpdateTime", System.currentTimeMillis()).apply();
        startService(new Intent(getApplicationContext(), DataWatcherServiceUpdateCheckerServiceOreo.class));

        /*
         * THE NOTIFICATION
         */

        Intent resultIntent = new Intent(getApplicationContext(), MainActivity2.class);
        // Flags of 0 give an immutable-by-default-free PendingIntent that opens MainActivity2 when
        // the notification body is tapped.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);

        //Notification Close Button
        Intent NotificationCloseButtonBroadcastReceiverIntent = new Intent(getApplicationContext(), NotificationCloseButtonBroadcastReceiver.class);
        // FLAG_UPDATE_CURRENT reuses any matching pending intent with request code 0 and swaps in
        // this intent's extras.
        PendingIntent NotificationCloseButtonBroadcastReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, NotificationCloseButtonBroadcastReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Watcher Eyes
        Intent NotificationWatcherEyesBroadcastReceiverIntent = new Intent(getApplicationContext(), NotificationWatcherEyesBroadcastReceiver.class);
        PendingIntent NotificationWatcherEyesBroadcastReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, NotificationWatcherEyesBroadcastReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Start Notification

        Crashlytics.log("DataWatcherServiceOreo:setTheNotification");

        remoteViews.setOnClickPendingIntent(R.id.btn_close_notification, NotificationCloseButtonBroadcastReceiverPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.ic_logo_spot, NotificationWatcherEyesBroadcastReceiverPendingIntent);
        // The clone is taken after the click intents are set and before any text or colour, so it
        // holds only the buttons.
        remoteViewsWithButtons = remoteViews.clone();

        // Below Oreo no channel exists and startForeground is never called, so the service runs
        // without the notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel again with an id that already exists does not add a second
            // channel.
            NotificationChannel mChannel = new NotificationChannel(OREO_NOTIFICATION_CHANNEL_ID, OreoChannelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), OREO_NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_watcher)
                    .setPriority(4)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)// so when data changes, don't notify user
                    .setAutoCancel(false)// keep the notification when it is clicked
                    .setCustomContentView(remoteViews)
                    .setContentIntent(resultPendingIntent)// the user sees MainActivity2 when clicking the notification
                    .build();
            // Id 1739 marks the ongoing foreground notification; the runnable reposts it under the
            // same id to update it in place.
            startForeground(1739, notification);
        }

        /*
        * END THE NOTIFICATION
        */
        return START_STICKY;
    }

    /**
     * Repeats on the main thread once a second: counts the traffic, saves the totals, colours and
     * shows the usage, fires threshold alerts once, refreshes the notification and reschedules
     * itself.
     */
    private final Runnable mNotificationRunnable = new Runnable() {
        @Override
        public void run() {

            double rxBytes = 0.0;
            double txBytes = 0.0;

            // Hotspot mode counts mobile traffic only, so a baseline saved in this mode must come
            // from the mobile counters.
            if (wifiHotspotIsOn) {
                rxBytes = (TrafficStats.getMobileRxBytes() - mStartRX) / 1024.0;
                txBytes = (TrafficStats.getMobileTxBytes() - mStartTX) / 1024.0;
                // Once WiFi is active, the two close broadcasts tell the other screens to close
                // and stopSelf ends the service, which runs onDestroy.
                if (isWiFiOn()) {
                    Toast.makeText(getApplicationContext(), "Detter:\nWiFi is Connected" , Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("CloseDataWatcher"));
                    sendBroadcast(new Intent("CloseDataWatcherAlert"));
                    stopSelf();
                }
            } else {
                // Total counters include every interface, so WiFi traffic also counts here; bytes
                // divided by 1024.0 give KB.
                rxBytes = (TrafficStats.getTotalRxBytes() - mStartRX) / 1024.0;
                txBytes = (TrafficStats.getTotalTxBytes() - mStartTX) / 1024.0;
            }

            // Example: 2,097,152 bytes in and 1,048,576 out since the baseline give 2048 + 1024 =
            // 3072 KB.
            double difference = rxBytes + txBytes;

            // Continuing the example with 1024 KB saved from earlier: (3072 + 1024) / 1024 = 4.0
            // MB used.
            double usedData =  (difference + lastRXBytes + lastTXBytes) / 1024;// in MB
            Intent intent = new Intent(getApplicationContext(), MainActivity2.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

            // Skips the update when the counters fell below the baselines, which gives a negative
            // difference, and leaves the last shown numbers in place.
            if (difference / 1024.0 >= 0.0) {
                remoteViews = remoteViewsWithButtons.clone();

                SharedPreferences.Editor editor = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
                // Saves the running totals in KB, truncated to whole KB by the long cast, so they
                // outlast the service.
                editor.putLong("intermediateRXBytes", (long) (rxBytes + lastRXBytes));
                editor.putLong("intermediateTXBytes", (long) (txBytes + lastTXBytes));
                editor.apply();

                // Over 1024 MB the total is shown in GB: 1536 MB gives "1.50 GB used"; 512 MB
                // gives "512.00 MB used".
                if (usedData > 1024) {
                    remoteViews.setTextViewText(R.id.tv_notification_used_data, String.format("%.2f", usedData / 1024.0) + " GB used");
                } else {
                    remoteViews.setTextViewText(R.id.tv_notification_used_data, String.format("%.2f", usedData) + " MB used");
                }

                // With a 500 MB limit, limit80 is 400.0: 450 MB shows orange, 501 MB shows red,
                // 400 MB exactly stays at the normal colour.
                double limit80 = givenMaximumData * 0.8;
                // With the default limit of 0 any usage above 0 MB counts as over the limit and
                // turns red.
                if (usedData > givenMaximumData) {
                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorRed));
                    // Set before the pref check, so within one run the check happens only on the
                    // first tick over the limit.
                    if (!alertSetOff) {
                        alertSetOff = true;
                        // The red colour is still shown each tick, but the vibration, alert
                        // activity and alert notification are skipped once they were given in an
                        // earlier run.
                        if (!alertWasSetOffPref) {
                            TheNewStartAlert();
                            notificationAlert();
                        }
                    }
                } else if (usedData > limit80) {
                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorOrange));
                    // The warning branch runs only while usage is at or under the limit, so
                    // crossing straight past the limit skips the warning.
                    if (!warningSetOff) {
                        warningSetOff = true;
                        if (!warningWasSetOffPref) {
                            TheWarningVibration();
                        }
                    }
                } else {
                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorPrimary));
                }
            }

            // Rebuilt on each tick with the freshly cloned views because a built notification
            // keeps the RemoteViews it was given.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                NotificationChannel mChannel = new NotificationChannel(OREO_NOTIFICATION_CHANNEL_ID, OreoChannelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setLightColor(Color.BLUE);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);

                Notification notification = new NotificationCompat.Builder(getApplicationContext(), OREO_NOTIFICATION_CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notification_watcher)
                        .setPriority(4)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setOnlyAlertOnce(true)// so when data changes, don't notify user
                        .setAutoCancel(false)// keep the notification when it is clicked
                        .setCustomContentView(remoteViews)
                        .setContentIntent(pendingIntent)// the user sees MainActivity2 when clicking the notification
                        .build();
                startForeground(1739, notification);
            }

            // Each tick refreshes this timestamp, so its age shows how long it has been since the
            // loop last ran.
            getSharedPreferences(MY_KEEP_SERVICE_RUNNING_PREFS, MODE_PRIVATE).edit().putLong("lastNotificationUpdateTime", System.currentTimeMillis()).apply();
            // Removed in onDestroy; without that the loop would keep running.
            mHandler.postDelayed(mNotificationRunnable, 1000);
        }
    };
/***
 * Alerts
 */
    private void TheNewStartAlert() {
        Crashlytics.log("DataWatcherServiceOreo:TheNewStartAlert");
        // Written before the vibration so the alert is marked as given even if a later step
        // throws.
        SharedPreferences.Editor editor = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
        editor.putBoolean("alertWasSetOff", true);
        editor.apply();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            alarmVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // A waveform of waits and vibrations; repeat index 0 loops it from the start until
            // cancel is called.
            long[] pattern = {200, 500, 500};
            alarmVibrate.vibrate(VibrationEffect.createWaveform(pattern, 0));
        } else {
            alarmVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            long[] pattern = {200, 500, 500};
            alarmVibrate.vibrate(pattern, 0);
        }
        // Tells onDestroy and the three receivers that alarmVibrate holds a running vibration to
        // cancel.
        vibratorSetOff = true;

        Intent dataWatcherAlertIntent = new Intent(getApplicationContext(), DataWatcherAlertActivity.class);
        dataWatcherAlertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        startActivity(dataWatcherAlertIntent);
    }
    /**
     * Posts a separate dismissible notification, id 12123, for the reached limit; the receivers
     * and onDestroy cancel it by that id.
     */
    private void notificationAlert() {
        Crashlytics.log("DataWatcherServiceOreo:notificationAlert");
        //Notification Dismiss Button
        Intent NotificationAlertDismissBroadcastReceiverIntent = new Intent(getApplicationContext(), NotificationAlertDismissBroadcastReceiver.class);
        // Request codes 1740 to 1742 keep these pending intents apart from the foreground
        // notification's ones that use 0.
        PendingIntent NotificationAlertDismissBroadcastReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1740, NotificationAlertDismissBroadcastReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Data ON/OFF
        Intent NotificationAlertDataOFFBroadcastReceiverIntent = new Intent(getApplicationContext(), NotificationAlertDataOFFBroadcastReceiver.class);
        PendingIntent NotificationAlertDataOFFBroadcastReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1741, NotificationAlertDataOFFBroadcastReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Data WIFI-OFF
        Intent NotificationAlertWifiOFFBroadcastReceiverIntent = new Intent(getApplicationContext(), NotificationAlertWifiOFFBroadcastReceiver.class);
        PendingIntent NotificationAlertWifiOFFBroadcastReceiverPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1742, NotificationAlertWifiOFFBroadcastReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(OREO_NOTIFICATION_CHANNEL_ID, OreoChannelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            // The text joins the whole-MB limit with ".00", so a 500 MB limit reads "500.00 MB
            // Data Limit Reached".
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), OREO_NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_watcher)
                    .setContentTitle("Detter: Data Guardian")
                    .setContentText(givenMaximumData + ".00 MB Data Limit Reached")
                    .setPriority(4)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)// so when data changes, don't notify user
                    .setAutoCancel(true)
                    .setColor(Color.RED)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.ic_alert_notification_dismiss, "Dismiss", NotificationAlertDismissBroadcastReceiverPendingIntent)
                    .addAction(R.drawable.ic_alert_notification_wifi_off, "WiFi OFF", NotificationAlertWifiOFFBroadcastReceiverPendingIntent)
                    .build();

            // Here we actually 'create' the notification and display the notification.
            NotificationManagerCompat.from(getApplicationContext()).notify(12123, notification);
        }
    }
    /**
     * Marks the warning as given in the prefs, shows a toast and plays one short vibration pattern
     * without repeating.
     */
    private void TheWarningVibration() {
        Crashlytics.log("DataWatcherServiceOreo:TheWarningVibrat");
        SharedPreferences.Editor editor = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
        editor.putBoolean("warningWasSetOff", true);
        editor.apply();

        Toast.makeText(getApplicationContext(), "Detter", Toast.LENGTH_LONG).show();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            warningVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Repeat index -1 plays the pattern once, so there is nothing to cancel unless it is
            // still playing.
            long[] pattern = {200, 100, 100, 100, 100, 100, 100, 100, 50, 100, 50, 100, 50};
            warningVibrate.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            warningVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            long[] pattern = {200, 100, 100, 100, 100, 100, 100, 100, 50, 100, 50, 100, 50};
            warningVibrate.vibrate(pattern, -1);
         }
        vibratorForWarningSetOff = true;
    }

    /**
     * Returns true only when the active network uses WiFi; with no manager or no active network it
     * returns false.
     */
    private boolean isWiFiOn() {
        Crashlytics.log("DataWatcherServiceOreo:isWifiOn");
        boolean deviceIsConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connectivityManager) {
            // Below Marshmallow getActiveNetwork does not exist, so the older NetworkInfo type
            // check is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (null != networkInfo) {
                    return (networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                }
            } else {
                // On Marshmallow and later the active network's transport is checked instead of a
                // legacy type.
                final Network network = connectivityManager.getActiveNetwork();
                if (null != network) {
                    final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    return (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                }
            }
        }
        return deviceIsConnected;
    }

    /***
     * onDestroy
     */

    @Override
    public void onDestroy() {
        // Clears the running flag, removes the alert notification, stops vibrations and the tick
        // loop and unregisters the receivers.
        super.onDestroy();
        Crashlytics.log("DataWatcherServiceOreo:onDestroy");
        getSharedPreferences(MY_KEEP_SERVICE_RUNNING_PREFS, MODE_PRIVATE).edit().putBoolean("isDataWatcherServiceRunning", false).apply();
        // Removes only the limit alert; the foreground notification is removed with the foreground
        // state.
        NotificationManagerCompat.from(getApplicationContext()).cancel(12123);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch ends the block, so steps after the one that threw are skipped.
        try {
            if (vibratorSetOff | HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            if (vibratorForWarningSetOff) {
                warningVibrate.cancel();
            }
            // Stops the loop so no tick runs after the service is gone.
            mHandler.removeCallbacks(mNotificationRunnable);
            unregisterReceiver(DataOFFNotificationHomeBroadcastReceiver);
            unregisterReceiver(WifiOFFNotificationHomeBroadcastReceiver);
            unregisterReceiver(DismissNotificationHomeBroadcastReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start the service instead.
        return null;
    }

    /***
     * Notification Action Broadcasts
     * Broadcast to deal with Dismiss, Data OFF and WiFi OFF
     * triggered by buttons
     */

    private BroadcastReceiver DismissNotificationHomeBroadcastReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the dismiss button: removes the alert notification, closes the alert screen
            // and stops the looping alarm vibration.
            Crashlytics.log("DataWatcherServiceOreo:DismissNotificationHomeBroadcastReceiver");

            NotificationManagerCompat.from(getApplicationContext()).cancel(12123);
            sendBroadcast(new Intent("CloseDataWatcherAlert"));

            // The flags show alarmVibrate was set and may be vibrating; clearing vibratorSetOff
            // afterwards keeps onDestroy from cancelling it again.
            if (vibratorSetOff | HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            vibratorSetOff = false;
        }
    };

    /**
     * Does the same cleanup as the dismiss receiver, then tries to open the notification shade so
     * the user can turn mobile data off.
     */
    private BroadcastReceiver DataOFFNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("DataWatcherServiceOreo:DataOFFNotificationHomeBroadcastReceiver");
            NotificationManagerCompat.from(getApplicationContext()).cancel(12123);
            sendBroadcast(new Intent("CloseDataWatcherAlert"));
            if (vibratorSetOff | HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            vibratorSetOff = false;

            /* WARNING
             * Using Java Reflect to call Status Bar is not guaranteed to work on every device
             */
            try {
                // Reaches the status bar service and class by name through reflection, since they
                // are not public API.
                Object statusBarServices = getApplicationContext().getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                Method ExpandMethodOrNot;
                // From Jelly Bean MR1 the panel is opened by expandNotificationsPanel; older
                // releases use expand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    ExpandMethodOrNot = statusbarManager.getMethod("expandNotificationsPanel");
                } else {
                    ExpandMethodOrNot = statusbarManager.getMethod("expand");
                }
                ExpandMethodOrNot.invoke(statusBarServices);
            } catch (NullPointerException | ClassNotFoundException e){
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

    /**
     * Does the same cleanup as the dismiss receiver, then turns WiFi off through WifiManager.
     */
    private BroadcastReceiver WifiOFFNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("DataWatcherServiceOreo:WifiOFFNotificationHomeBroadcastReceiver");
            NotificationManagerCompat.from(getApplicationContext()).cancel(12123);
            sendBroadcast(new Intent("CloseDataWatcherAlert"));
            if (vibratorSetOff | HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            vibratorSetOff = false;

            // setWifiEnabled returns a boolean result that is ignored here, so no message is shown
            // if WiFi stays on.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
        }
    };

}
