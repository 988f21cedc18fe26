/*
 * Relays any broadcast it receives as a new broadcast with the action "DataOFFNotificationHome",
 * carrying none of the original intent's extras.
 */
package com.alrerex.vincent.dettar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class NotificationAlertDataOFFBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Crashlytics.log("NotificationAlertDataOFFBroadcastReceiver:onReceive");

        // send broadcast to main activity to notify of change
        Intent dataOFFIntent = new Intent("DataOFFNotificationHome");
        context.sendBroadcast(dataOFFIntent);

    }
}
