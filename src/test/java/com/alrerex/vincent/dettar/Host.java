/*
 * Static helpers shared by the Robolectric tests for setting and reading host state. They set the
 * traffic counters, the active network's transport and the list of running services, and they run
 * the main looper for a given time. They also read back the broadcasts, service starts and service
 * stops recorded by the shadow application. Tests call counters in @Before so that every baseline
 * they assert on starts from the same known values.
 */
package com.alrerex.vincent.dettar;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests set and read on the Robolectric host: counters, networks, services, broadcasts. */
final class Host {

    /**
     * One megabyte in bytes, as an int. Sums such as 10 * MB + 1536 * MB stay in int range, but
     * any product of 2048 MB or more would overflow before it is widened to long.
     */
    static final int MB = 1024 * 1024;

    private Host() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Totals at 10 MB received / 1 MB sent, mobile counters at 4 MB / 1 MB. */
    static void counters() {
        ShadowTrafficStats.setTotalRxBytes(10 * MB);
        ShadowTrafficStats.setTotalTxBytes(MB);
        ShadowTrafficStats.setMobileRxBytes(4 * MB);
        ShadowTrafficStats.setMobileTxBytes(MB);
    }

    static void idle(long millis) {
        // Runs every main-looper task that falls due within the given time and advances the looper
        // clock. This drives the app's timed refreshes, delayed dialogs and broadcast receivers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Makes the active network WiFi or cellular, as isWiFiOn and isMobileDataOn read it. */
    static void activeNetwork(int transport) {
        // The capabilities are attached to whatever network is currently active, so the app's
        // capability checks see the given transport.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Reports the given watcher services as running to ActivityManager.getRunningServices. */
    static void runningServices(Class<?>... services) {
        // Replaces the whole list of running services. A call with no arguments reports that none
        // run.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Reads every broadcast sent so far without consuming any, so contains checks see the
        // broadcasts from earlier steps of the same test too.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    static String nextStartedService() {
        // Consumes one entry from the queue of started services, and returns null when the queue
        // is empty.
        Intent intent = shadowOf(app()).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static String nextStoppedService() {
        Intent intent = shadowOf(app()).getNextStoppedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The short names of all services stopped since the last call. */
    static List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        // Drains the stop queue, so a second call right after returns an empty list. Short class
        // names begin with a dot because the services sit in the application's package.
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getShortClassName());
        }
        return stopped;
    }
}
