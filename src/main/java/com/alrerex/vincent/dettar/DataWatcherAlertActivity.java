/*
 * Shows a small alert screen with the data the watcher has counted so far, and lets the user
 * dismiss it or stop watching. onCreate loads the traffic baselines and carried-over totals from
 * the shared preferences file, then a handler loop refreshes the usage text every second. Dismiss
 * broadcasts a request to dismiss the notification; close resets the saved state, stops the
 * watcher services and broadcasts the close. The screen finishes when it loses the foreground or
 * when a close-alert broadcast arrives.
 */
package com.alrerex.vincent.dettar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

public class DataWatcherAlertActivity extends AppCompatActivity
{
    private static final String     MY_SERVICE_DATA_PREFS   = "MyServiceDataPrefsFile";
    private               TextView  alert_tv_used_data;
    private               Button    alert_btn_dismiss,
                                    alert_btn_close;

    /**
     * Created while the activity is built on the main thread, so the refresh runnable runs there
     * and may touch views.
     */
    private Handler                 mAlertHandler           = new Handler();
    /**
     * Counter readings taken when tracking started; the live usage is the difference from these.
     */
    private double                  mStartRX                = 0;
    private double                  mStartTX                = 0;
    private boolean                 wifiHotspotIsOn         = false;
    /**
     * Usage carried over from before a reboot, added to every displayed total.
     */
    private double                  lastRXBytes             = 0;
    private double                  lastTXBytes             = 0;
    private boolean                 dataWatcherEndedProperly= true;
    private FirebaseAnalytics       mFirebaseAnalytics;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_watcher_alert);

        alert_tv_used_data                              = findViewById(R.id.alert_tv_used_data);
        alert_btn_dismiss                               = findViewById(R.id.alert_btn_dismiss);
        alert_btn_close                                 = findViewById(R.id.alert_btn_close);

        Crashlytics.log             (                    "DataWatcherAlertActivity:onCreate");
        mFirebaseAnalytics                              = FirebaseAnalytics.getInstance(this);

        final SharedPreferences settings                = this.getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);
        mStartRX                                        = settings.getLong("mStartRX",                  0);
        mStartTX                                        = settings.getLong("mStartTX",                  0);
        wifiHotspotIsOn                                 = settings.getBoolean("wifiHotspotIsOn",        false);
        dataWatcherEndedProperly                        = settings.getBoolean("dataWatcherEndedProperly",true);
        lastRXBytes                                     = settings.getLong("lastRXBytes",               0);
        lastTXBytes                                     = settings.getLong("lastTXBytes",               0);

        // Registered here and unregistered in onDestroy; the pairing must be kept, or
        // unregisterReceiver throws.
        registerReceiver(AlertBroadcastReceiver,        new IntentFilter("CloseDataWatcherAlert"));
        // First refresh after 500 ms; the runnable then reschedules itself.
        mAlertHandler.postDelayed                       (mAlertHomeRunnable, 500);

        alert_btn_dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Crashlytics.log     (       "DataWatcherAlertActivity:onClickDismiss");
                // Unlike close, this leaves the saved state and the services untouched.
                sendBroadcast       (new Intent("DismissNotificationHome"));
                finish              ();
            }
        });

        alert_btn_close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                Crashlytics.log                         ("DataWatcherAlertActivity:onClickClose");
                CloseDataWatcherService                 ();
                finish                                  ();
            }
        });
    }

    /**
     * Marks the watcher as ended properly so the boot receiver will not restart it, clears every
     * carried-over total, stops all four service variants whichever is running, and announces the
     * close.
     */
    private void CloseDataWatcherService()
    {
        final SharedPreferences sharedPrefs             = getSharedPreferences    (MY_SERVICE_DATA_PREFS, MODE_PRIVATE);
        final SharedPreferences.Editor editor           = sharedPrefs.edit        ();
              editor.putBoolean                         ("dataWatcherEndedProperly",  true);
              editor.putLong                            ("lastRXBytes",               0);
              editor.putLong                            ("lastTXBytes",               0);
              editor.putLong                            ("intermediateRXBytes",       0);
              editor.putLong                            ("intermediateTXBytes",       0);
              editor.apply                              ();

        final Intent intent         = new Intent        (this, DataWatcherService.class);
        final Intent intent_small   = new Intent        (this, DataWatcherService_small.class);
        final Intent intent_ORE     = new Intent        (this, DataWatcherServiceOreo.class);
        final Intent intent_ORE_s   = new Intent        (this, DataWatcherServiceOreo_small.class);

        // stopService on a service that is not running just returns false, so stopping every
        // variant is harmless.
        stopService                                     (intent);
        stopService                                     (intent_small);
        stopService                                     (intent_ORE);
        stopService                                     (intent_ORE_s);

        sendBroadcast                                   (new Intent("CloseDataWatcher"));
    }

    /**
     * Lets other components close this alert by broadcasting the close-alert action.
     */
    private BroadcastReceiver AlertBroadcastReceiver    = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context,    final Intent    intent)
        {
            Crashlytics.log                             ("DataWatcherAlertActivity:AlertBroadcastReceiver");
            finish                                      ();
        }
    };

    private final Runnable mAlertHomeRunnable           = new Runnable()
    {
        @Override
        public void run()
        {
            // Delta since the baselines in KB, receive plus transmit, using the mobile counters
            // when the hotspot is on and the total counters otherwise.
            final double rxBytes                        = wifiHotspotIsOn
                                                            ? (((TrafficStats.getMobileRxBytes() - mStartRX) / 1024.0)
                                                                + ((TrafficStats.getMobileTxBytes() - mStartTX) / 1024.0))
                                                            : (((TrafficStats.getTotalRxBytes() - mStartRX) / 1024.0)
                                                                + ((TrafficStats.getTotalTxBytes() - mStartTX) / 1024.0));
            // Example: rxBytes 2097152 with both last totals at 0 gives 2048 MB, which is over
            // 1024 and shows as 2.00 GB; rxBytes 524288 gives 512.00 MB.
            final double totalDataUsed                  = lastRXBytes + rxBytes + lastTXBytes;
            final double totalDataUsedInMb              = (totalDataUsed / 1024.0);

            // A negative delta, when the current counters read below the baselines, skips the
            // update and leaves the previous text shown.
            if ((rxBytes / 1024) >= 0)
            {
                if (totalDataUsedInMb > 1024)
                {
                    final double totalDataUsedInGb      = (totalDataUsedInMb / 1024);
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    alert_tv_used_data.setText          (String.format("%.2f", totalDataUsedInGb) + " GB");
                }
                else
                    alert_tv_used_data.setText          (String.format("%.2f", totalDataUsedInMb) + " MB");
            }

            // Reposts every second until onPause or onDestroy removes the callback.
            mAlertHandler.postDelayed                   (mAlertHomeRunnable, 1000);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        Crashlytics.log ("DataWatcherAlertActivity:onPause");
        // Stopping the loop and finishing here means the alert never stays open behind another
        // screen.
        mAlertHandler.removeCallbacks(mAlertHomeRunnable);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crashlytics.log ("DataWatcherAlertActivity:onDestroy");
        // Removed again in case destruction happens without a prior pause, so the runnable never
        // runs against a destroyed activity.
        mAlertHandler.removeCallbacks(mAlertHomeRunnable);
        unregisterReceiver(AlertBroadcastReceiver);
    }
}
