/*
 * Relays the notification's dismiss action: each received broadcast is logged to Crashlytics and
 * re-sent as an implicit "DismissNotificationHome" broadcast to any receiver registered for that
 * action.
 */
package com.alrerex.vincent.dettar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class NotificationAlertDismissBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Crashlytics.log("NotificationAlertDismissBroadcastReceiver:onReceive");

        Intent dismisNoti_Intent = new Intent("DismissNotificationHome");
        context.sendBroadcast(dismisNoti_Intent);
    }

}
