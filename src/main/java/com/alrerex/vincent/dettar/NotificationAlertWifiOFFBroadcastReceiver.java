/*
 * Relays the notification's WiFi-off action: each received broadcast is logged to Crashlytics and
 * re-sent as an implicit "WifiOFFNotificationHome" broadcast to any receiver registered for that
 * action.
 */
package com.alrerex.vincent.dettar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class NotificationAlertWifiOFFBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Crashlytics.log("NotificationAlertWifiOFFBroadcastReceiver:onReceive");

        Intent wifiOFFNoti_Intent = new Intent("WifiOFFNotificationHome");
        context.sendBroadcast(wifiOFFNoti_Intent);
    }
}
