/*
 * Runs as a foreground service that measures bytes received and sent since stored baseline
 * counters and shows the total in a custom notification, refreshed about once a second.
 * onStartCommand loads the limit, baselines and mode flags from shared preferences, registers
 * three in-app receivers and starts the handler loop in mNotificationRunnable. Each tick
 * recomputes usage and recolors the text against the limit. The first time the limit is crossed,
 * it starts a repeating vibration, an alert activity and a separate alert notification. The
 * receivers and onDestroy undo that alert by cancelling its notification and the vibration.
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

public class DataWatcherService_small extends Service {
    private FirebaseAnalytics mFirebaseAnalytics;

    private static final String MY_SERVICE_DATA_PREFS = "MyServiceDataPrefsFile";
    private static final String MY_KEEP_SERVICE_RUNNING_PREFS = "MyKeepServiceRunningPrefsFile";
    private RemoteViews remoteViews;
    // The layout with only its button intents; each shown update starts from a copy, so the
    // actions of earlier ticks do not pile up in the reused views.
    private RemoteViews remoteViewsWithButtons;
    private Vibrator alarmVibrate;
    private Handler mHandler = new Handler();
    /**
     * Baseline byte counters read from preferences as longs; each tick subtracts them from the
     * live TrafficStats totals to get usage since the baseline.
     */
    private double mStartRX = 0, mStartTX = 0;
    /**
     * Limit in MB, compared directly with the MB figure computed each tick; defaults to 0 when no
     * limit is stored.
     */
    private  int givenMaximumData = 0;
    /**
     * When true, only mobile counters are read and each tick also checks whether WiFi has
     * connected.
     */
    private boolean wifiHotspotIsOn = false;
    /**
     * In-memory guard so the alert fires at most once per onStartCommand; it is reset to false on
     * every start.
     */
    private boolean alertSetOff = false;
    /**
     * Set to true right after TheNewStartAlert assigns alarmVibrate; the cancel checks in the
     * receivers and onDestroy read it before touching alarmVibrate.
     */
    private boolean vibratorSetOff = false;
    private boolean HomevibratorSetOff = false;

    String OREO_NOTIFICATION_CHANNEL_ID = "com.alrerex.vincent.dettar"; // The id of the channel.
    String OreoChannelName = "Data Guardian Notification Service Channel";// The user-visible name of the channel.
    /**
     * Stored copy of the alertWasSetOff preference, read once per start; while it is true,
     * crossing the limit only turns the text red.
     */
    private boolean alertWasSetOffPref =  false;

    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics.log("DataWatcherService:onCreate");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Crashlytics.log("DataWatcherService:onStartCommand");
        // A fresh layout each start; the button intents below are attached to it before it is
        // cloned into remoteViewsWithButtons.
        remoteViews = new RemoteViews(getPackageName(), R.layout.data_watcher_notification_smaller_layout);

        /*************** Notification  *****************/
        /*************** from Home BroadcastReceiver *****************/
        alertSetOff = false;
        vibratorSetOff = false;
        HomevibratorSetOff = false;

        // The actions are plain strings, so whatever sends them must use exactly these names; each
        // receiver cancels the alert notification and vibration.
        registerAppReceiver(DismissNotificationHomeBroadcastReceiver, new IntentFilter("DismissNotificationHome"));
        registerAppReceiver(DataOFFNotificationHomeBroadcastReceiver, new IntentFilter("DataOFFNotificationHome"));
        registerAppReceiver(WifiOFFNotificationHomeBroadcastReceiver, new IntentFilter("WifiOFFNotificationHome"));
         /*************** Notification  *****************/

        SharedPreferences sharedPreferences = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);

        // The service does not depend on the start intent, so a START_STICKY restart with a null
        // intent still recovers the limit and baselines from these keys.
        givenMaximumData = sharedPreferences.getInt("maximumData", 0);
        mStartRX = sharedPreferences.getLong("mStartRX",0);
        mStartTX = sharedPreferences.getLong("mStartTX",0);
        wifiHotspotIsOn = sharedPreferences.getBoolean("wifiHotspotIsOn", false);
        alertWasSetOffPref = sharedPreferences.getBoolean("alertWasSetOff", false);


        // The first tick runs half a second after start; each tick then re-posts itself 1000 ms
        // later.
        mHandler.postDelayed(mNotificationRunnable, 500);

        /****************************************  Custom Layout notification ************************************/
        Intent HomeIntent = new Intent(getApplicationContext(), MainActivity2.class);
        PendingIntent HomePendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, HomeIntent, 0);
        Intent NotificationBCR = new Intent(getApplicationContext(), NotificationCloseButtonBroadcastReceiver.class);
        // Both broadcast PendingIntents use request code 0, but they target different receiver
        // classes, so they stay distinct.
        PendingIntent NotificationCancelIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, NotificationBCR, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent NotificationEyeBCR = new Intent(getApplicationContext(), NotificationWatcherEyesBroadcastReceiver_small.class);
        PendingIntent NotificationEyesOpenIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, NotificationEyeBCR, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn_close_notification,NotificationCancelIntent);
        remoteViews.setOnClickPendingIntent(R.id.ic_logo_spot,NotificationEyesOpenIntent);
        remoteViewsWithButtons = remoteViews.clone();
        Crashlytics.log("DataWatcherService:setTheNotification");
        // Notification id 1739 is reused by every tick, so each update replaces this notification
        // rather than adding a new one.
        startForeground(1739, new NotificationCompat.Builder(getApplicationContext(), "NotificationServiceChannel")
                .setSmallIcon(R.drawable.ic_notification_watcher)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setCustomContentView(remoteViews)
                .setContentIntent(HomePendingIntent)
                .build());

        /****************************************  Custom Layout notification ************************************/


        return START_STICKY;
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // These actions are only meant to arrive from inside the app.
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 the overload with export flags is not used; the receivers are
            // registered with the plain form.
            registerReceiver(receiver, filter);
        }
    }

    private void TheNewStartAlert(){
        Crashlytics.log("DataWatcherService:TheNewStartAlert");

        SharedPreferences.Editor alarmEditor = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
        // Persisted before vibrating, so any later start reads alertWasSetOff as true and does not
        // raise the alert again while that stored value stays true.
        alarmEditor.putBoolean("alertWasSetOff", true);
        alarmEditor.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            alarmVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Repeat index 0 loops the pattern of 200 ms pause, 500 ms vibration and 500 ms pause
            // until cancel() is called on alarmVibrate.
            alarmVibrate.vibrate(VibrationEffect.createWaveform(new long[]{200,500,500},0));
        }
        else {
            alarmVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            alarmVibrate.vibrate(new long[]{200,500,500},0);
        }
        vibratorSetOff = true;

        Intent intent = new Intent(getApplicationContext(), DataWatcherAlertActivity.class);
        // Starting an activity from a service context needs NEW_TASK, because there is no calling
        // activity task to join.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    private final Runnable mNotificationRunnable = new Runnable() {

        @Override
        public void run() {
            double rxBytes,txBytes,totalDataUsed_MB, totalDataUsed_GB, warningLimit_MB;

            // Hotspot mode counts only mobile traffic, because shared traffic goes out over the
            // mobile link.
            if (wifiHotspotIsOn){
                rxBytes = TrafficStats.getMobileRxBytes();
                rxBytes = rxBytes - mStartRX;

                txBytes = TrafficStats.getMobileTxBytes();
                txBytes = txBytes - mStartTX;
                // Dividing by 1024 here gives KB; the second division below gives MB. For example,
                // 5,242,880 bytes becomes 5120 KB and then 5 MB.
                totalDataUsed_MB = (rxBytes + txBytes)/1024;

                // Once WiFi connects in hotspot mode, the watcher and alert screens are told to
                // close and the service stops itself.
                if (isWiFiOn()){
                    Toast.makeText(getApplicationContext(), "Detter:\nWiFi is Connected", Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("CloseDataWatcher"));
                    sendBroadcast(new Intent("CloseDataWatcherAlert"));
                    stopSelf();
                }

            }
            else {
                rxBytes = TrafficStats.getTotalRxBytes();
                rxBytes = rxBytes - mStartRX;

                txBytes = TrafficStats.getTotalTxBytes();
                txBytes = txBytes - mStartTX;
                totalDataUsed_MB = (rxBytes + txBytes)/1024;
            }
            totalDataUsed_MB = totalDataUsed_MB/1024;

            //Notification Intent
            Intent GoToActivityIntent = new Intent(getApplicationContext(), MainActivity2.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, GoToActivityIntent, 0);

            // Usage goes negative when the live counters drop below the stored baselines; in that
            // case the views keep their previous content and only the notification is re-posted.
            if (totalDataUsed_MB >= 0 ){
                // Starts from the button-only copy, so text and color actions from earlier ticks
                // do not pile up.
                remoteViews = remoteViewsWithButtons.clone();

                // Above 1024 MB the figure switches to GB; for example, 1536 MB is shown as "1.50
                // GB used". String.format uses the default locale, so the decimal separator can
                // differ.
                if (totalDataUsed_MB > 1024){

                    totalDataUsed_GB = totalDataUsed_MB / 1024;
                    remoteViews.setTextViewText(R.id.tv_notification_used_data,  String.format("%.2f", totalDataUsed_GB) + " GB used");

                }
                else {
                    remoteViews.setTextViewText(R.id.tv_notification_used_data, String.format("%.2f", totalDataUsed_MB) + " MB used");
                }

                // For example, a 500 MB limit gives a 400 MB warning line: 450 MB turns the text
                // orange and 501 MB turns it red.
                warningLimit_MB = givenMaximumData * 0.8;// 80 percent of givenMaximumData
                // With the default limit of 0, any positive usage is above the limit and turns the
                // text red.
                if (totalDataUsed_MB > givenMaximumData  ){ //when data used goes above maximun data
                    remoteViews.setTextColor(R.id.tv_notification_used_data, (getResources().getColor(R.color.colorRed)));

                    // alertSetOff stops repeats within this run, and alertWasSetOffPref stops
                    // repeats across restarts; both must allow the alert before it fires.
                    if (!alertSetOff){
                        alertSetOff = true;
                        if (!alertWasSetOffPref) {
                            TheNewStartAlert();
                            notificationAlert();
                        }

                    }
                }
                else if ( totalDataUsed_MB > warningLimit_MB ){
                    remoteViews.setTextColor(R.id.tv_notification_used_data, getResources().getColor(R.color.colorOrange));


                }
                else{
                    remoteViews.setTextColor(R.id.tv_notification_used_data, (getResources().getColor(R.color.colorPrimary)));

                }
            }

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "NotificationServiceChannel")
                    .setSmallIcon(R.drawable.ic_notification_watcher)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .setCustomContentView(remoteViews)
                    .setContentIntent(pendingIntent)
                    .build();
            // Re-issuing startForeground with the same id updates the ongoing notification in
            // place on every tick.
            startForeground(1739, notification);

            mHandler.postDelayed(mNotificationRunnable, 1000);
        }
    };

    private void notificationAlert() {
        Crashlytics.log("DataWatcherService:notificationAlert");

        // 1st Button
        Intent goDismiss = new Intent(getApplicationContext(),NotificationAlertDismissBroadcastReceiver.class);
        // Distinct request codes 1740 to 1742 keep these PendingIntents from being merged with
        // each other.
        PendingIntent goDismissPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),1740,goDismiss,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent goDataOFF = new Intent(getApplicationContext(),NotificationAlertDataOFFBroadcastReceiver.class);
        PendingIntent goDataOFFPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),1741,goDataOFF,PendingIntent.FLAG_UPDATE_CURRENT);

        // 2nd Button
        Intent goWifiOFF = new Intent(getApplicationContext(),NotificationAlertWifiOFFBroadcastReceiver.class);
        PendingIntent goWifiOFFPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),1742,goWifiOFF,PendingIntent.FLAG_UPDATE_CURRENT);

        // A separate ongoing, high-priority notification under id 12123, shown alongside the usage
        // notification 1739.
        Notification newNotification = new NotificationCompat.Builder(getApplicationContext(),"NotificationServiceChannel")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification_watcher)
                .setContentTitle("Detter: Data Guardian")
                .setContentText(givenMaximumData +".00 MB Data Limit Reached")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setColor(Color.RED)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_alert_notification_dismiss, "Dismiss", goDismissPendingIntent)
                .addAction(R.drawable.ic_alert_notification_wifi_off, "WiFi OFF",goWifiOFFPendingIntent)
                .build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        // The same id is cancelled by the three receivers and by onDestroy.
        int MyNOTIFICATION_ID = 12123;
        notificationManagerCompat.notify(MyNOTIFICATION_ID,newNotification);




    }
    private boolean isWiFiOn() {
        Crashlytics.log("DataWatcherService:isWifiOn");

        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no connectivity manager or no active network.
        if (connectivityManager != null) {
            // Before API 23 the active NetworkInfo type is checked; from API 23 on, the transport
            // of the active network is checked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

                if (ni != null) {
                    return (ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI));
                }
            } else {
                final Network n = connectivityManager.getActiveNetwork();

                if (n != null) {
                    final NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(n);


                    return (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                }
            }
        }

        return false;
    }
    /**
     * Clears the alert by cancelling notification 12123, telling the alert screen to close and
     * stopping the vibration.
     */
    private BroadcastReceiver DismissNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Crashlytics.log("DataWatcherService:DismissNotificationHomeBroadcastReceiver");
            int MyNOTIFICATION_ID = 12123;

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            notificationManagerCompat.cancel(MyNOTIFICATION_ID);

            sendBroadcast(new Intent("CloseDataWatcherAlert"));

            // The non-short-circuit | evaluates both flags; the vibration is cancelled if either
            // flag is set.
            if (vibratorSetOff|HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            // Cleared so that a later receiver or onDestroy does not cancel the vibration again.
            vibratorSetOff = false;
        }
    };
    /**
     * Clears the alert the same way, then tries to expand the status bar panel so the user can
     * switch mobile data off there.
     */
    private BroadcastReceiver DataOFFNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, final Intent intent) {
            Crashlytics.log("DataWatcherService:DataOFFNotificationHomeBroadcastReceiver");
            int MyNOTIFICATION_ID = 12123;
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            notificationManagerCompat.cancel(MyNOTIFICATION_ID);

            sendBroadcast(new Intent("CloseDataWatcherAlert"));


            if (vibratorSetOff|HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            vibratorSetOff = false;


            try {
                // The status bar service and its methods are reached by reflection, so every
                // lookup or invoke failure lands in the catch blocks below.
                Object sbservice =  getApplicationContext().getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                Method showsb;

                // API 17 and later expose expandNotificationsPanel; older releases use expand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    showsb = statusbarManager.getMethod("expandNotificationsPanel");
                else
                    showsb = statusbarManager.getMethod("expand");

                showsb.invoke(sbservice);
            } catch (NullPointerException | ClassNotFoundException ex){
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex){
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "Sorry.\nTurn OFF Manually", Toast.LENGTH_SHORT).show();
            }

        }
    };
    /**
     * Clears the alert the same way, then asks WifiManager to disable WiFi.
     */
    private BroadcastReceiver WifiOFFNotificationHomeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Crashlytics.log("DataWatcherService:WifiOFFNotificationHomeBroadcastReceiver");

            int MyNOTIFICATION_ID = 12123;
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            notificationManagerCompat.cancel(MyNOTIFICATION_ID);

            sendBroadcast(new Intent("CloseDataWatcherAlert"));

            if (vibratorSetOff|HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            vibratorSetOff = false;

            // turn off wifi
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);

       }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        Crashlytics.log("DataWatcherService:onDestroy");

        int MyNOTIFICATION_ID = 12123;
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        // Removes the alert notification; the foreground notification 1739 is not cancelled here.
        notificationManagerCompat.cancel(MyNOTIFICATION_ID);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception is caught and ignored here.
        try {
            if (vibratorSetOff|HomevibratorSetOff) {
                alarmVibrate.cancel();
            }
            // Stops the once-a-second loop so no further ticks re-post the foreground
            // notification.
            mHandler.removeCallbacks(mNotificationRunnable);

            unregisterReceiver(DataOFFNotificationHomeBroadcastReceiver);
            unregisterReceiver(WifiOFFNotificationHomeBroadcastReceiver);
            unregisterReceiver(DismissNotificationHomeBroadcastReceiver);
        }
        catch ( IllegalArgumentException ignored){
        }
    }
}
