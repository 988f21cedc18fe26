/*
 * Stops data monitoring when the device's WiFi hotspot turns on. On a hotspot state-change
 * broadcast it uses ActivityManager to check whether any of the four data watcher services is
 * running. If one is, and the stored wifiHotspotIsOn flag is false, it shows a toast warning,
 * stops all four services and broadcasts the two close actions. This is the same shutdown the
 * notification close button performs.
 */
package com.alrerex.vincent.dettar;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class WifiHotspotBroadcastReceiver extends BroadcastReceiver {

    private static final String MY_SERVICE_DATA_PREFS = "MyServiceDataPrefsFile";

    /**
     * Set at the start of each onReceive so checkServiceRunning can use it; it is meaningful only
     * during that call.
     */
    private Context mContext;
    private boolean wifiHotspotIsOn = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Make global context
        mContext = context;

        Crashlytics.log("WifiHotspotBroadcastReceiver:onReceive");

        if("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())){
            // A missing extra gives 0, which matches no case below, so nothing happens.
            int state = intent.getIntExtra("wifi_state", 0);

            // Check if DataWatcher Service is running
            if(checkServiceRunning()){

                // Retrieve stored service data
                SharedPreferences prefs = mContext.getSharedPreferences(MY_SERVICE_DATA_PREFS, Context.MODE_PRIVATE);

                // wifiHotspotIsOn is only read in this class; when the stored value is true the
                // broadcast is ignored entirely.
                wifiHotspotIsOn = prefs.getBoolean("wifiHotspotIsOn", false);

                if(!wifiHotspotIsOn){

                    // States 12 and 13 fall through to the same shutdown; every other state is
                    // ignored.
                    switch (state) {
                        case 12: // hotspot enabling
                        case 13: // hotspot enabled
                            // Warn the user and stop the data watcher
                            Toast.makeText(mContext, "Detter:\nWiFi Hotspot is ON", Toast.LENGTH_SHORT).show();

                            Intent dwIntent = new Intent(context, DataWatcherService.class);
                            Intent dwIntentSmall = new Intent(context, DataWatcherService_small.class);
                            Intent dwIntentOreo = new Intent(context, DataWatcherServiceOreo.class);
                            Intent dwIntentOreoSmall = new Intent(context, DataWatcherServiceOreo_small.class);

                            mContext.stopService(dwIntent);
                            mContext.stopService(dwIntentSmall);
                            mContext.stopService(dwIntentOreo);
                            mContext.stopService(dwIntentOreoSmall);

                            Intent closeDataWatcher_Intent = new Intent("CloseDataWatcher");
                            mContext.sendBroadcast(closeDataWatcher_Intent);

                            Intent closeDataAlert_Intent = new Intent("CloseDataWatcherAlert");
                            mContext.sendBroadcast(closeDataAlert_Intent);

                            break;
                    }
                }
            }
        }
    }

    // Check if the data watcher service if running
    private boolean checkServiceRunning() {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // Scans every running service (limit Integer.MAX_VALUE) and returns true as soon as one
        // class name matches any of the four watcher variants, or false if none does.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (DataWatcherService.class.getName().equals(service.service.getClassName()) || DataWatcherService_small.class.getName().equals(service.service.getClassName()) || DataWatcherServiceOreo.class.getName().equals(service.service.getClassName()) || DataWatcherServiceOreo_small.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
