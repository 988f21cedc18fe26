/*
 * Resumes data-usage tracking after a device reboot if the saved state shows the watcher was still
 * running. On a boot broadcast it reads the shared preferences file, takes fresh traffic-counter
 * baselines and carries the usage from before the reboot over as the last-known totals. It writes
 * both back, starts the watcher service and broadcasts that tracking continues. If the watcher
 * ended properly, it only reads the preferences.
 */
package com.alrerex.vincent.dettar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;

import java.util.Objects;

public class ContinueDataWatcherOnBootBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Same file name the alert activity reads, so the keys written here are the ones it picks up.
     */
    private static final String MY_SERVICE_DATA_PREFS   = "MyServiceDataPrefsFile";

    private Boolean dataWatcherEndedProperly    = true;
    private boolean wifiHotspotIsOn             = false;

    private double  mStartRX                    = 0;
    private double  mStartTX                    = 0;
    private double intermediateRXBytes         = 0;
    private double intermediateTXBytes         = 0;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Either boot action triggers the restore; any other action is ignored.
        if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) || Objects.equals(intent.getAction(), Intent.ACTION_LOCKED_BOOT_COMPLETED))
        {
            final SharedPreferences settings            = context.getSharedPreferences(MY_SERVICE_DATA_PREFS, Context.MODE_PRIVATE);
                  wifiHotspotIsOn                       = settings.getBoolean("wifiHotspotIsOn",                                    false);
                  dataWatcherEndedProperly              = settings.getBoolean("dataWatcherEndedProperly",                           true);
                  // Stored as longs but held in doubles; the defaults of 0 mean no usage is
                  // carried over.
                  intermediateRXBytes                   = settings.getLong   ("intermediateRXBytes",                                0);
                  intermediateTXBytes                   = settings.getLong   ("intermediateTXBytes",                                0);

            // If either saved total is negative, both are dropped, so a bad value never reaches
            // the carried-over usage.
            if (intermediateRXBytes < 0 || intermediateTXBytes < 0)
            {
                intermediateRXBytes                     = 0;
                intermediateTXBytes                     = 0;
            }

            // A true flag, including the default when none was saved, leaves tracking stopped.
            if (!dataWatcherEndedProperly)
            {
                // TrafficStats counters count from device boot, so new baselines are taken now;
                // with the hotspot on only mobile traffic is measured, otherwise all interfaces.
                if(wifiHotspotIsOn)
                {
                    mStartRX                            = TrafficStats.getMobileRxBytes();
                    mStartTX                            = TrafficStats.getMobileTxBytes();
                }
                else
                {
                    mStartRX                            = TrafficStats.getTotalRxBytes();
                    mStartTX                            = TrafficStats.getTotalTxBytes();
                }

                final SharedPreferences sharedPrefs     = context.getSharedPreferences (MY_SERVICE_DATA_PREFS, Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor   = sharedPrefs.edit();

                      editor.putLong("mStartRX",        (long)mStartRX);
                      editor.putLong("mStartTX",        (long)mStartTX);
                      // The pre-reboot totals become the last-known values that the alert activity
                      // adds to the live delta from the new baseline.
                      editor.putLong("lastRXBytes",     (long)intermediateRXBytes);
                      editor.putLong("lastTXBytes",     (long)intermediateTXBytes);
                      editor.apply();

                // From Android 8.0, a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    final Intent    newIntent_ONLY_OREO = new Intent(context, DataWatcherServiceOreo.class);
                    newIntent_ONLY_OREO.addFlags        (Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startForegroundService      (newIntent_ONLY_OREO);
                }
                else
                {
                    final Intent    newIntent           = new Intent(context, DataWatcherService.class);
                    newIntent.addFlags                  (Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startService                (newIntent);
                }

                context.sendBroadcast                   (new Intent("ContinueDataWatcher"));
            }
        }
    }
}
