/*
 * Stand-in for the Crashlytics crash reporting service, which no registry here serves: the
 * breadcrumbs the app logs go to Android's log instead of a crash report.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.d("Crashlytics", message);
    }
}
