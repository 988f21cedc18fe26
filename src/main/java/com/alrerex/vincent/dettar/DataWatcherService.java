/*
 * Runs a foreground service that, once per second, measures the traffic counted since a stored
 * starting point, adds the total carried over from earlier runs, and shows the running figure in
 * MB or GB in a custom ongoing notification. onStartCommand loads the limit, starting counters and
 * one-shot flags from the service-data preferences, registers three receivers for the home
 * screen's alert buttons and posts the update runnable, which then reposts itself. Crossing 80% of
 * the limit gives a single warning vibration. Crossing the limit gives a repeating alarm
 * vibration, an alert activity and a separate alert notification. Both events are saved in
 * preferences, so a restart does not repeat them, and onDestroy stops the loop, vibrations and
 * receivers and clears the running flag.
 */
package com.alrerex.vincent.dettar;

import android.app.Notification;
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

/**
 * Binding is not supported, so the service is driven only by start intents and by the broadcasts
 * its receivers listen for.
 */
public class DataWatcherService extends Service {

    /**
     * Named preference file holding the limit, the counter baselines, the carried-over totals and
     * the one-shot alert flags; onStartCommand reads it, and each tick and both alert methods
     * write to it.
     */
    private static final String MY_SERVICE_DATA_PREFS = "MyServiceDataPrefsFile";
    /**
     * Separate preference file for liveness: isDataWatcherServiceRunning is set true on start and
     * false in onDestroy, and lastNotificationUpdateTime is refreshed on start and on every tick.
     */
    private static final String MY_KEEP_SERVICE_RUNNING_PREFS = "MyKeepServiceRunningPrefsFile";

    /**
     * The Handler is created on the thread that builds the service, which for a service is the
     * main thread, so every tick and notification update runs there.
     */
    private Handler mHandler = new Handler();

    /**
     * Assigned in TheNewStartAlert; its looping pattern keeps running until cancel is called on
     * it.
     */
    private Vibrator alarmVibrate;
    /**
     * Assigned in TheWarningVibration; vibratorForWarningSetOff records that it was started, so
     * onDestroy can cancel a pattern that is still playing.
     */
    private Vibrator warningVibrate;

    /**
     * Rebuilt each tick from remoteViewsWithButtons and handed to the ongoing notification; only
     * the text and colour of the usage field change between ticks.
     */
    private RemoteViews remoteViews;
    // The layout with only its button intents; each shown update starts from a copy, so the
    // actions of earlier ticks do not pile up in the reused views.
    private RemoteViews remoteViewsWithButtons;

    /**
     * Counter readings in bytes at the point counting began; each tick subtracts them from the
     * current counters to get this session's traffic. They are loaded from stored longs, so they
     * hold whole numbers even though the fields are doubles.
     */
    private double mStartRX = 0;
    private double mStartTX = 0;

    /**
     * Limit in MB, compared with each tick's MB total; it is 0 when nothing was stored, and then
     * any positive total counts as over the limit.
     */
    private int givenMaximumData = 0;

    /**
     * Chooses which counters are read: true reads only the mobile counters and stops the service
     * once WiFi is the active connection, while false reads the all-interface totals.
     */
    private boolean wifiHotspotIsOn = false;

    /**
     * Kilobytes carried over from earlier runs, added to this session's delta so the total
     * continues across restarts.
     */
    private double lastRXBytes = 0;
    private double lastTXBytes = 0;

    /**
     * In-memory one-shot guards for the current start: each is set on the first tick past its
     * threshold, so that event is handled only once, and both are cleared again in onStartCommand.
     */
    private boolean alertSetOff = false;
    private boolean warningSetOff = false;

    /**
     * Record which vibrations were started, so that cancel is only reached for a Vibrator that has
     * been assigned.
     */
    private boolean vibratorSetOff = false;
    private boolean vibratorForWarningSetOff = false;
    private boolean HomevibratorSetOff = false;

    String OREO_NOTIFICATION_CHANNEL_ID = "com.alrerex.vincent.dettar";
    String OreoChannelName = "Data Guardian Notification Service Channel";

    /**
     * Persisted counterparts of the one-shot guards, read on start: true means the alarm or
     * warning already fired in an earlier run, and it is not repeated.
     */
    private boolean alertWasSetOffPref = false;
    private boolean warningWasSetOffPref = false;

    private boolean dataWatcherEndedProperly = true;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Crashlytics.log("DataWatcherService:onCreate");

        //Preparing Firebase Analytical
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Crashlytics.log("DataWatcherService:onStartCommand");

        /**
         * Notifying User via remoteViews object
         * */
        remoteViews = new RemoteViews(getPackageName(), R.layout.data_watcher_notification_layout);

        // Clearing the per-start guards lets the thresholds be tested afresh for this start; the
        // persisted flags read below still decide whether anything actually fires.
        alertSetOff = false;
        warningSetOff = false;
        vibratorSetOff = false;
        vibratorForWarningSetOff = false;
        HomevibratorSetOff = false;

        // These receivers answer actions sent by the home screen, and onDestroy unregisters them.
        registerReceiver(DismissNotificationHomeBroadcastReceiver, new IntentFilter("DismissNotificationHome"));
        registerReceiver(DataOFFNotificationHomeBroadcastReceiver, new IntentFilter("DataOFFNotificationHome"));
        registerReceiver(WifiOFFNotificationHomeBroadcastReceiver, new IntentFilter("WifiOFFNotificationHome"));


        // All of these values come from the same file; on a first run, when nothing has been
        // stored, the defaults 0, false and true apply.
        SharedPreferences getServiceData = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);

        givenMaximumData = getServiceData.getInt("maximumData", 0);
        mStartRX = getServiceData.getLong("mStartRX", 0);
        mStartTX = getServiceData.getLong("mStartTX", 0);
        wifiHotspotIsOn = getServiceData.getBoolean("wifiHotspotIsOn", false);

        alertWasSetOffPref = getServiceData.getBoolean("alertWasSetOff", false);
        warningWasSetOffPref = getServiceData.getBoolean("warningWasSetOff", false);

        dataWatcherEndedProperly = getServiceData.getBoolean("dataWatcherEndedProperly", true);

        lastRXBytes = getServiceData.getLong("lastRXBytes", 0);
        lastTXBytes = getServiceData.getLong("lastTXBytes", 0);

        // If either value is below zero, both are discarded, so the carry-over is all or nothing.
        if(lastRXBytes < 0  || lastTXBytes < 0)
        {
            //If something went wrong, let's not do anything
            lastRXBytes = 0;
            lastTXBytes = 0;
        }

        // The first tick runs after half a second; each tick then reposts itself at one-second
        // intervals until onDestroy removes the callback.
        mHandler.postDelayed(mNotificationRunnable, 500);
        // Marking the service as running and stamping the time before the first tick means the
        // timestamp is current from the start.
        getSharedPreferences(MY_KEEP_SERVICE_RUNNING_PREFS, MODE_PRIVATE).edit().putBoolean("isDataWatcherServiceRunning", true).putLong("lastNotificationUpdateTime", System.currentTimeMillis()).apply();
        startService(new Intent(getApplicationContext(), DataWatcherServiceUpdateCheckerService.class));



        // The PendingIntent to launch our activity if the user selects this notification
        Intent introIntent = new Intent(this.getApplicationContext(), MainActivity2.class);
        // Tapping the notification body opens MainActivity2; with flags 0, an existing matching
        // PendingIntent is returned unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity( this.getApplicationContext(), 0, introIntent, 0);


        Intent pendingIntentClose = new Intent(this.getApplicationContext(), NotificationCloseButtonBroadcastReceiver.class);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(),
                0, pendingIntentClose, PendingIntent.FLAG_UPDATE_CURRENT);
        // The close button and the logo target two different receiver classes, so their
        // PendingIntents stay distinct even though both use request code 0.
        Intent pendingIntentKeepServiceRunning = new Intent(this.getApplicationContext(), NotificationWatcherEyesBroadcastReceiver.class);
        PendingIntent pendingKeepServiceRunning = PendingIntent.getBroadcast(this.getApplicationContext(),
                0, pendingIntentKeepServiceRunning, PendingIntent.FLAG_UPDATE_CURRENT);

        //Setting the close button of the notification panel
        remoteViews.setOnClickPendingIntent(R.id.btn_close_notification,closePendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.ic_logo_spot, pendingKeepServiceRunning);
        // The clone is taken only after both click intents are set; taken earlier, the per-tick
        // copies would lack the buttons.
        remoteViewsWithButtons = remoteViews.clone();


        Crashlytics.log("DataWatcherService:setTheNotification");

        // The builder settings match those used on each tick, so the first display and later
        // updates look alike, and setOnlyAlertOnce keeps the repeated updates silent.
        Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), "NotificationServiceChannel")
                .setSmallIcon(R.drawable.ic_notification_watcher)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setCustomContentView(remoteViews)
                .setContentIntent(contentIntent)
                .build();

        // Make this service run in the foreground, supplying the ongoing
        // notification to be shown to the user while in this state.
        startForeground(1739, notification);


        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then reloads its state from preferences, which is why each tick saves its running
        // totals.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Crashlytics.log("DataWatcherService:onDestroy");
        // Clearing the running flag is the first step of teardown, matching the true written in
        // onStartCommand.
        getSharedPreferences(MY_KEEP_SERVICE_RUNNING_PREFS, MODE_PRIVATE).edit().putBoolean("isDataWatcherServiceRunning", false).apply();

        // This is the id of the limit-reached notification posted by notificationAlert, so the
        // alert is removed together with the service.
        int mNotificationId = 12123;

        // Gets an instance of the NotificationManager service
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());

        // Cancels the alert notification
        notificationManager.cancel(mNotificationId);


        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch swallows it, and any unregister after the one that throws is
        // skipped.
        try {
            // The single bar is a non-short-circuit OR of two booleans and acts the same as a
            // double bar here.
            if (vibratorSetOff | HomevibratorSetOff) {
                alarmVibrate.cancel();
            }

            if(vibratorForWarningSetOff)
            {
                warningVibrate.cancel();
            }

            // Removing the callback comes before the unregister calls, so the loop stops even when
            // an unregister throws.
            mHandler.removeCallbacks(mNotificationRunnable);
            unregisterReceiver(DataOFFNotificationHomeBroadcastReceiver);
            unregisterReceiver(WifiOFFNotificationHomeBroadcastReceiver);
            unregisterReceiver(DismissNotificationHomeBroadcastReceiver);
        }
        catch (IllegalArgumentException e)
        {}

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Each tick computes KB deltas, converts their sum to MB, saves the carry-over, redraws the
     * notification, tests the thresholds, then reschedules itself.
     */
    private final Runnable mNotificationRunnable = new Runnable()
    {

        public void run()
        {
            // In kilobytes
            double newlyRXBytes;
            double newlyTXBytes;

            if (wifiHotspotIsOn)
            {
                // For wifi hotspot
                newlyRXBytes = (TrafficStats.getMobileRxBytes() - mStartRX) / 1024;
                newlyTXBytes = (TrafficStats.getMobileTxBytes() - mStartTX) / 1024;


                // Once the active connection is WiFi, the service broadcasts the close actions for
                // the watcher and its alert and asks itself to stop; onDestroy then does the
                // cleanup.
                if (isWiFiOn())
                {

                    Toast.makeText(getApplicationContext(), "Detter:\nWiFi is Connected", Toast.LENGTH_SHORT).show();

                    sendBroadcast(new Intent("CloseDataWatcher"));
                    sendBroadcast(new Intent("CloseDataWatcherAlert"));
                    stopSelf();
                }
            }
            else
            {
                // For just data
                newlyRXBytes = (TrafficStats.getTotalRxBytes() - mStartRX) / 1024;
                newlyTXBytes = (TrafficStats.getTotalTxBytes() - mStartTX) / 1024;
            }

            // The counters are in bytes; dividing by 1024 above turns the session delta into
            // kilobytes. A delta below zero means the counter went backwards since
            // mStartRX/mStartTX were taken, and the display and alarm checks are skipped for that
            // tick.

            //Actual Data Value
            double totalBytesTxRxData = newlyRXBytes + newlyTXBytes + lastRXBytes + lastTXBytes;
            totalBytesTxRxData = totalBytesTxRxData/1024;

            //Saving Intermediate Bytes Values so that a new start will pick from the previous
            SharedPreferences.Editor serviceDataPrefs = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
            serviceDataPrefs.putLong("intermediateRXBytes", (long) (newlyRXBytes + lastRXBytes));
            serviceDataPrefs.putLong("intermediateTXBytes", (long) (newlyTXBytes + lastTXBytes));
            serviceDataPrefs.apply();


            //Just to launch the main notification once the Data Watcher Notification is clicked on
            Intent introIntent = new Intent(getApplicationContext(), MainActivity2.class);
            // This is rebuilt each tick with the same target and request code as in
            // onStartCommand, so the existing PendingIntent is returned.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, introIntent, 0);


            double shownUsage;
            String labelShownUsage;
            // Session-only delta in MB, excluding the carry-over, used only for the validity check
            // below.
            double differenceTXRXBytes = (newlyRXBytes + newlyTXBytes)/1024;

            //Nothing is shown or checked when the difference is negative.
            //This ensures that the user data doesn't get messed around by a display issue where it would show a negative value
            if(differenceTXRXBytes >= 0)
            {
                // A fresh copy is made each tick; when the check fails this step is skipped, and
                // the views from the previous tick are posted again.
                remoteViews = remoteViewsWithButtons.clone();
                // Above 1024 MB the figure is shown in GB, so 1536 MB becomes 1.50 GB used, while
                // exactly 1024 stays 1024.00 MB used; the format uses the default locale, so the
                // decimal separator may be a comma.
                if(totalBytesTxRxData > 1024)
                {
                    shownUsage = totalBytesTxRxData/1024;
                    labelShownUsage = String.format("%.2f", shownUsage) + " GB used";

                    remoteViews.setTextViewText(R.id.tv_notification_used_data, labelShownUsage);
                }
                else
                {
                    shownUsage = totalBytesTxRxData;
                    labelShownUsage = String.format("%.2f", shownUsage) + " MB used";

                    remoteViews.setTextViewText(R.id.tv_notification_used_data, labelShownUsage);
                }


                double warningPoint;
                // The warning threshold is 80% of the limit: a 500 MB limit warns above 400 MB and
                // alarms above 500 MB. The alarm branch is tested first, so a value over both
                // thresholds only alarms.
                warningPoint = 0.8 * givenMaximumData;
                if((totalBytesTxRxData) > givenMaximumData)
                {
                    //ALARM BEHAVIOUR
                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorRed));

                    // The guard is set before the persisted flag is checked, so if the alarm fired
                    // in an earlier run, this start marks it handled without vibrating again.
                    if(!alertSetOff){

                        alertSetOff = true;
                        //Initiating the Alarm
                        if(!alertWasSetOffPref) {
                            // TheNewStartAlert saves the flag, vibrates and opens the alert
                            // activity, and notificationAlert then posts the separate alert
                            // notification.
                            TheNewStartAlert();
                            notificationAlert();
                        }
                    }
                }
                else if((totalBytesTxRxData) > warningPoint)
                {
                    //WARNING BEHAVIOUR

                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorOrange));

                    //restrict the warning to just one time
                    if(!warningSetOff){
                        warningSetOff = true;

                        // As on the alarm path, the persisted flag suppresses the vibration if a
                        // warning already happened in an earlier run.
                        if(!warningWasSetOffPref)
                        {
                            TheWarningVibration();
                        }
                    }
                }
                else
                {
                    //NORMAL BEHAVIOUR

                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorPrimary));
                }
            }

            // This is posted under id 1739 on every tick, so it replaces the foreground
            // notification from onStartCommand instead of adding a new one.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "NotificationServiceChannel")
                    .setSmallIcon(R.drawable.ic_notification_watcher)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setCustomContentView(remoteViews)
                    .setContentIntent(contentIntent)
                    .build();

            // Make this service run in the foreground, supplying the ongoing
            // notification to be shown to the user while in this state.

            startForeground(1739, notification);

            //Repeating every second
            getSharedPreferences(MY_KEEP_SERVICE_RUNNING_PREFS, MODE_PRIVATE).edit().putLong("lastNotificationUpdateTime", System.currentTimeMillis()).apply();
            // Reposting at the end starts each tick one second after the previous one finished;
            // removeCallbacks in onDestroy ends the chain.
            mHandler.postDelayed(mNotificationRunnable, 1000);
        }
    };

    /**
     * Fires the limit alarm: it saves alertWasSetOff first, starts a pattern that loops from index
     * 0 until cancelled, and sets vibratorSetOff so later cancels are allowed. It then opens
     * DataWatcherAlertActivity.
     */
    private void TheNewStartAlert() {

        Crashlytics.log("DataWatcherService:TheNewStartAlert");

        //This is a setup to ensure that data can still be counted even if the service stops.
        SharedPreferences.Editor checkDataFlowOverMaximumLimitPrefs = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
        checkDataFlowOverMaximumLimitPrefs.putBoolean("alertWasSetOff", true);
        checkDataFlowOverMaximumLimitPrefs.apply();

        // Both branches play the same pattern: from Oreo on through VibrationEffect, and below it
        // through the older long-array overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            alarmVibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // 0 is to make it repeat indefinitely
            alarmVibrate.vibrate(VibrationEffect.createWaveform( new long[]{200,500,500}, 0));
        } else {
            alarmVibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // 0 is to make it repeat indefinitely
            alarmVibrate.vibrate(new long[]{200,500,500}, 0);
        }

        vibratorSetOff = true;


        Intent introIntentDataWatcherAlert = new Intent(this.getApplicationContext(), DataWatcherAlertActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity, such as this service.
        introIntentDataWatcherAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(introIntentDataWatcherAlert);
    }//End of theNewStartAlert Method

    /**
     * Posts the alert notification under id 12123, the id that onDestroy and the three home
     * receivers cancel; its action buttons send broadcasts to receiver classes.
     */
    private void notificationAlert() {

        Crashlytics.log("DataWatcherService:notificationAlert");

        int mNotificationId = 12123;

        /**
         * NOTIFICATION DISMISS BUTTON.
         */
        Intent dataWatcherAlertNotificationDismissButton = new Intent(getApplicationContext(), NotificationAlertDismissBroadcastReceiver.class);
        // Distinct request codes and target classes keep the button PendingIntents separate, so
        // FLAG_UPDATE_CURRENT cannot merge them.
        PendingIntent pendingIntentDismissNotification = PendingIntent.getBroadcast(getApplicationContext(),
                1740, dataWatcherAlertNotificationDismissButton, PendingIntent.FLAG_UPDATE_CURRENT);

        //-------------------------------------------------------------------------------------


        /**
         * NOTIFICATION DATA OFF BUTTON
         */
        Intent dataWatcherAlertNotificationDataOFFButton = new Intent(getApplicationContext(), NotificationAlertDataOFFBroadcastReceiver.class);
        PendingIntent pendingIntentDataOFFNotification = PendingIntent.getBroadcast(getApplicationContext(),
                1741, dataWatcherAlertNotificationDataOFFButton, PendingIntent.FLAG_UPDATE_CURRENT);

        //-------------------------------------------------------------------------------------


        /**
         * NOTIFICATION WIFI OFF BUTTON.
         */
        Intent dataWatcherAlertNotificationWifiOFFButton = new Intent(getApplicationContext(), NotificationAlertWifiOFFBroadcastReceiver.class);
        PendingIntent pendingIntentWifiOFFNotification = PendingIntent.getBroadcast(getApplicationContext(),
                1742, dataWatcherAlertNotificationWifiOFFButton, PendingIntent.FLAG_UPDATE_CURRENT);

        //-------------------------------------------------------------------------------------


        Notification notificationAlert = new NotificationCompat.Builder(getApplicationContext(), "NotificationServiceChannel")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification_watcher)
                .setContentTitle("Detter: Data Guardian")
                .setContentText(givenMaximumData + ".00 MB Data Limit Reached")
                .setPriority(4)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setColor(Color.RED)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_alert_notification_dismiss, "Dismiss", pendingIntentDismissNotification)
                .addAction(R.drawable.ic_alert_notification_wifi_off, "WiFi OFF", pendingIntentWifiOFFNotification)
                .build();

        NotificationManagerCompat notifyAlertNotificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        notifyAlertNotificationManager.notify(mNotificationId, notificationAlert);

    }// End of NotificationAlert() method


    //**********************************************************************************************
    //DISMISS CURRENT ALERT WHAT USER USES IN THE HOME ACTIVITY
    //**********************************************************************************************

    private BroadcastReceiver DismissNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        // Handles the home screen's dismiss: it removes the alert notification, tells the alert
        // activity to close and stops the alarm vibration.
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("DataWatcherService:DismissNotificationHomeBroadcastReceiver");

            int mNotificationId = 12123;

            // Gets an instance of the NotificationManager service
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

            // Cancels the alert notification
            notificationManager.cancel(mNotificationId);

            //Asking User Data Watcher Alert to close as he/she hasn't dismissed the notification
            sendBroadcast(new Intent("CloseDataWatcherAlert"));

            //Stop the vibration as the alert is closed
            if(vibratorSetOff|HomevibratorSetOff){
                alarmVibrate.cancel();
            }

            // The flag is cleared after cancelling, so onDestroy does not cancel the alarm
            // vibration again.
            vibratorSetOff = false;
        }
    };

    /**
     * Does the same teardown as the dismiss receiver, then tries to pull down the status-bar
     * panel.
     */
    private BroadcastReceiver DataOFFNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("DataWatcherService:DataOFFNotificationHomeBroadcastReceiver");

            int mNotificationId = 12123;

            // Gets an instance of the NotificationManager service
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

            // Cancels the alert notification
            notificationManager.cancel(mNotificationId);

            //Asking User Data Watcher Alert to close as he/she hasn't dismissed the notification
            sendBroadcast(new Intent("CloseDataWatcherAlert"));

            //Stop the vibration as the alert is closed
            if(vibratorSetOff|HomevibratorSetOff){
                alarmVibrate.cancel();
            }

            vibratorSetOff = false;

            try {

                // The statusbar system service and its StatusBarManager methods are looked up by
                // name through reflection: expandNotificationsPanel from API 17 on, and expand
                // before that.
                Object statusBarService = getApplicationContext().getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");


                Method showsb;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    showsb = statusbarManager.getMethod("expandNotificationsPanel");
                } else {
                    showsb = statusbarManager.getMethod("expand");
                }
                showsb.invoke(statusBarService);

            }
            catch (NullPointerException | ClassNotFoundException e) {

                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();

            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();

            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();

            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();

            }
        }
    };

    /**
     * Does the same teardown as the dismiss receiver, then switches WiFi off through WifiManager.
     */
    private BroadcastReceiver WifiOFFNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("DataWatcherService:WifiOFFNotificationHomeBroadcastReceiver");

            int mNotificationId = 12123;

            // Gets an instance of the NotificationManager service
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());

            // Cancels the alert notification
            notificationManager.cancel(mNotificationId);

            //Asking User Data Watcher Alert to close as he/she hasn't dismissed the notification
            sendBroadcast(new Intent("CloseDataWatcherAlert"));


            //Stop the vibration as the alert is closed
            if(vibratorSetOff|HomevibratorSetOff){
                alarmVibrate.cancel();
            }

            vibratorSetOff = false;


            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            wifiManager.setWifiEnabled(false);
        }
    };

    /**
     * Warning path: it saves warningWasSetOff, shows a toast and plays a one-pass pattern, then
     * sets vibratorForWarningSetOff so onDestroy can cancel a pattern still playing.
     */
    private void TheWarningVibration() {

        Crashlytics.log("DataWatcherServiceOreo:TheWarningVibrat");

        //This is a setup to ensure that data can still be counted even if the service stops
        SharedPreferences.Editor checkDataFlowOverMaximumLimitPrefs = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
        checkDataFlowOverMaximumLimitPrefs.putBoolean("warningWasSetOff", true);
        checkDataFlowOverMaximumLimitPrefs.apply();

        Toast.makeText(getApplicationContext(), "Detter", Toast.LENGTH_LONG).show();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            warningVibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // -1 plays the pattern only once
            warningVibrate.vibrate(VibrationEffect.createWaveform( new long[]{200,100,100,100,100,100,100,100,50,100,50,100,50}, -1));
        } else {
            warningVibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // -1 plays the pattern only once
            warningVibrate.vibrate(new long[]{200,100,100,100,100,100,100,100,50,100,50,100,50}, -1);
        }

        vibratorForWarningSetOff = true;


    }//End of TheWarningVibration Method

    /**
     *
     * @return true if current connection is wifi, false otherwise.
     */
    private boolean isWiFiOn() {
        // A missing ConnectivityManager or no active network gives false.
        Crashlytics.log("DataWatcherService:isWifiOn");

        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
        {
            return false;
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Below API 23 the deprecated NetworkInfo path is used, because getActiveNetwork only
            // exists from API 23; this path also requires isConnected.
            @SuppressWarnings("deprecation") final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork == null)
            {
                return false;
            }
            else
            {
                return activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        else
        {
            // From API 23 only the transport of the active Network is checked, and null
            // capabilities count as not WiFi.
            Network network = connectivityManager.getActiveNetwork();

            if (network == null)
            {
                return false;
            }
            else
            {
                final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        }
    }
}
