/*
 * Robolectric tests for the app's data-watcher services and the receivers and helper services
 * around them. Before each test, savedWatch calls Host.counters() and writes a 500-unit watch into
 * the preferences that the assertions read. Each test then starts a service through start(), moves
 * the shadow traffic counters and calls Host.idle. It then inspects the foreground notification
 * through usage(), along with preferences, the vibrator, toasts, Host's broadcast and service
 * records, and scheduled alarms. Changes to the data-watch preferences always come before the
 * service under test starts.
 */
package com.alrerex.vincent.dettar;

import static com.alrerex.vincent.dettar.Host.MB;
import static com.alrerex.vincent.dettar.Host.activeNetwork;
import static com.alrerex.vincent.dettar.Host.broadcasts;
import static com.alrerex.vincent.dettar.Host.idle;
import static com.alrerex.vincent.dettar.Host.nextStartedService;
import static com.alrerex.vincent.dettar.Host.nextStoppedService;
import static com.alrerex.vincent.dettar.Host.stoppedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;

/** The watcher services, their notification actions, refresh and keep-alive services. */
@RunWith(RobolectricTestRunner.class)
public class WatcherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * savedWatch fills this file with the watch, and the tests read back values that the code
     * under test writes here, such as intermediateRXBytes and the SetOff flags.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MyServiceDataPrefsFile", Context.MODE_PRIVATE);
    /**
     * Shadow of the system notification manager, used to look up the alert notification by id
     * 12123 and to see that it has been cancelled.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * isVibrating and getRepeat on this shadow show whether a warning or an alert vibration was
     * started.
     */
    private final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

    /** The watch as MainActivity2 saves it: a 500 MB limit from counters at 10 MB / 1 MB. */
    @Before
    public void savedWatch() {
        Host.counters();
        // With mStartRX at 10 MB, a received total of 110 MB later counts as 100 used. The flags
        // start false and the carried lastRX/TXBytes start at 0, so each test begins with no usage
        // carried in and no warning or alert given. commit() finishes the write synchronously,
        // before any service starts.
        prefs.edit().putInt("maximumData", 500).putLong("mStartRX", 10 * MB).putLong("mStartTX", MB)
                .putBoolean("wifiHotspotIsOn", false).putBoolean("alertWasSetOff", false)
                .putBoolean("warningWasSetOff", false).putBoolean("dataWatcherEndedProperly", false)
                .putLong("lastRXBytes", 0).putLong("lastTXBytes", 0).commit();
    }

    private static <T extends Service> T start(Class<T> service) {
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1, and get() returns the service instance so that its shadow can be inspected.
        return Robolectric.buildService(service).create().startCommand(0, 1).get();
    }

    /** The usage text of the foreground notification, as the custom layout shows it. */
    private TextView usage(Service service) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // contentView is the RemoteViews of the custom layout; apply() inflates it into a
        // throwaway FrameLayout so that the text and colour the service set can be read from a
        // real TextView. Every call inflates afresh from the latest foreground notification, so
        // each read after idle sees the newest update.
        return notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.tv_notification_used_data);
    }

    private static int parcelSize(Notification notification) {
        Parcel parcel = Parcel.obtain();
        // Writing the notification into a Parcel gives a byte count for all of it; the tests
        // compare this count before and after more ticks to check that updates leave the size
        // unchanged.
        notification.writeToParcel(parcel, 0);
        return parcel.dataSize();
    }

    private int color(int id) {
        // Resolves a colour resource to its ARGB int, the form that getCurrentTextColor() returns.
        return app.getResources().getColor(id);
    }

    @Test
    public void watcherShowsUsageWarnsAndAlertsOnce() {
        DataWatcherServiceOreo watcher = start(DataWatcherServiceOreo.class);
        // onStartCommand must put the watcher in the foreground with id 1739 and the full-size
        // layout before any counter moves.
        assertEquals(1739, shadowOf(watcher).getLastForegroundNotificationId());
        assertEquals(R.layout.data_watcher_notification_layout, shadowOf(watcher).getLastForegroundNotification().contentView.getLayoutId());

        // From mStartRX at 10, the received total rises to 110. The watcher should show 100.00 MB
        // in the primary colour and store 100 * 1024 in intermediateRXBytes, which is the rise in
        // 1024-byte units. There is no vibration yet.
        ShadowTrafficStats.setTotalRxBytes(110 * MB);
        idle(500);
        assertEquals("100.00 MB used", usage(watcher).getText().toString());
        assertEquals(color(R.color.colorPrimary), usage(watcher).getCurrentTextColor());
        assertEquals(100 * 1024, prefs.getLong("intermediateRXBytes", 0));
        assertFalse(vibrator.isVibrating());

        // 460 gives 450 used of the 500 limit. The warning turns the text orange, shows the toast,
        // vibrates once (a repeat of -1 means the pattern does not repeat) and sets
        // warningWasSetOff, but posts no alert notification.
        ShadowTrafficStats.setTotalRxBytes(460 * MB);
        idle(1000);
        assertEquals(color(R.color.colorOrange), usage(watcher).getCurrentTextColor());
        assertEquals("Detter", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, vibrator.getRepeat());
        assertTrue(prefs.getBoolean("warningWasSetOff", false));
        assertNull(notifications.getNotification(12123));

        // 610 gives 600 used, which is over the limit. Expected: red text, a vibration pattern
        // repeating from index 0 until cancelled, alertWasSetOff set, DataWatcherAlertActivity
        // launched, and notification 12123 posted with Dismiss and WiFi OFF actions.
        ShadowTrafficStats.setTotalRxBytes(610 * MB);
        idle(1000);
        assertEquals("600.00 MB used", usage(watcher).getText().toString());
        assertEquals(color(R.color.colorRed), usage(watcher).getCurrentTextColor());
        assertEquals(0, vibrator.getRepeat());
        assertTrue(vibrator.isVibrating());
        assertTrue(prefs.getBoolean("alertWasSetOff", false));
        assertEquals(DataWatcherAlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification alert = notifications.getNotification(12123);
        assertEquals("Dismiss", alert.actions[0].title.toString());
        assertEquals("WiFi OFF", alert.actions[1].title.toString());

        // the next ticks raise no second alert, and the notification keeps its buttons and size
        int size = parcelSize(shadowOf(watcher).getLastForegroundNotification());
        idle(2000);
        // getNextStartedActivity above took the alert's launch off the queue, so null here means
        // the later ticks launched nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(size, parcelSize(shadowOf(watcher).getLastForegroundNotification()));
        // The close button sits in the same inflated layout as the usage text, so the search
        // starts from its parent; a click handler must still be bound after the updates.
        assertTrue(((View) usage(watcher).getParent()).findViewById(R.id.btn_close_notification).hasOnClickListeners());
    }

    @Test
    public void preOreoTwinAddsTheCarriedOverKilobytes() {
        // Carries 2*1024*1024 received and 512 transmitted over from an earlier watch, and raises
        // the limit to 3000 so the total stays below the warning colour.
        prefs.edit().putLong("lastRXBytes", 2 * 1024 * 1024).putLong("lastTXBytes", 512).putInt("maximumData", 3000).commit();
        DataWatcherService watcher = start(DataWatcherService.class);
        // A received rise of 512 * 1024 bytes over mStartRX counts as 512. Added to the carried
        // 2*1024*1024, it gives intermediateRXBytes, which the notification shows to two decimals
        // as 2.00 GB.
        ShadowTrafficStats.setTotalRxBytes(10 * MB + 512 * 1024);
        idle(500);
        assertEquals("2.00 GB used", usage(watcher).getText().toString());
        assertEquals(2 * 1024 * 1024 + 512, prefs.getLong("intermediateRXBytes", 0));
        assertEquals(color(R.color.colorPrimary), usage(watcher).getCurrentTextColor());
        int size = parcelSize(shadowOf(watcher).getLastForegroundNotification());
        idle(2000);
        assertEquals(size, parcelSize(shadowOf(watcher).getLastForegroundNotification()));
    }

    @Test
    public void hotspotWatcherStopsWhenWifiConnects() {
        // With the hotspot flag on and a cellular network active, usage is read from the mobile
        // counter: 6 minus mStartRX 4 shows 2.00 MB, and the watch keeps running.
        prefs.edit().putBoolean("wifiHotspotIsOn", true).putLong("mStartRX", 4 * MB).commit();
        activeNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        DataWatcherServiceOreo watcher = start(DataWatcherServiceOreo.class);
        ShadowTrafficStats.setMobileRxBytes(6 * MB);
        idle(500);
        assertEquals("2.00 MB used", usage(watcher).getText().toString());
        assertFalse(shadowOf(watcher).isStoppedBySelf());

        // Once Wi-Fi is the active network, the watcher broadcasts both close actions and stops
        // itself.
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        idle(1000);
        assertTrue(broadcasts().contains("CloseDataWatcher"));
        assertTrue(broadcasts().contains("CloseDataWatcherAlert"));
        assertTrue(shadowOf(watcher).isStoppedBySelf());
    }

    @Test
    public void smallWatchersUseTheSmallerLayoutAndAlertWithoutWarning() {
        for (Class<? extends Service> small : List.of(DataWatcherServiceOreo_small.class, DataWatcherService_small.class)) {
            // The first pass sets alertWasSetOff at 610, so the flag is cleared here to give each
            // watcher the same starting state.
            prefs.edit().putBoolean("alertWasSetOff", false).commit();
            Service watcher = start(small);
            assertEquals(R.layout.data_watcher_notification_smaller_layout, shadowOf(watcher).getLastForegroundNotification().contentView.getLayoutId());
            ShadowTrafficStats.setTotalRxBytes(460 * MB);
            idle(1000);
            // At 450 used, the small watchers turn the text orange but, unlike the full-size
            // watcher, start no vibration.
            assertEquals(color(R.color.colorOrange), usage(watcher).getCurrentTextColor());
            assertFalse(vibrator.isVibrating());

            ShadowTrafficStats.setTotalRxBytes(610 * MB);
            idle(1000);
            assertEquals("600.00 MB used", usage(watcher).getText().toString());
            assertTrue(vibrator.isVibrating());
            assertEquals(DataWatcherAlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertNotNull(notifications.getNotification(12123));
            int size = parcelSize(shadowOf(watcher).getLastForegroundNotification());
            idle(2000);
            assertEquals(size, parcelSize(shadowOf(watcher).getLastForegroundNotification()));

            // onDestroy is called directly; it must stop the vibration and cancel the alert
            // notification so that the next pass starts quiet.
            watcher.onDestroy();
            assertFalse(vibrator.isVibrating());
            assertNull(notifications.getNotification(12123));
            // Back to mStartRX, so the next watcher begins at zero use.
            ShadowTrafficStats.setTotalRxBytes(10 * MB);
        }
    }

    @Test
    public void closeButtonEndsTheWatch() {
        // Non-zero values, so that the reset to 0 can be seen.
        prefs.edit().putLong("lastRXBytes", 40).putLong("intermediateRXBytes", 90).commit();
        app.sendBroadcast(new Intent(app, NotificationCloseButtonBroadcastReceiver.class));
        idle(100);
        assertTrue(prefs.getBoolean("dataWatcherEndedProperly", false));
        assertEquals(0, prefs.getLong("lastRXBytes", -1));
        assertEquals(0, prefs.getLong("intermediateRXBytes", -1));
        // The close receiver stops all four watcher variants, in this order, even though no
        // watcher was started in this test.
        assertEquals(List.of(".DataWatcherService", ".DataWatcherService_small", ".DataWatcherServiceOreo", ".DataWatcherServiceOreo_small"), stoppedServices());
        assertTrue(broadcasts().containsAll(List.of("CloseDataWatcher", "CloseDataWatcherAlert")));
    }

    @Test
    public void eyesRefreshRestartsTheMatchingWatcher() {
        // Each eyes receiver starts the Oreo refresh service of its own size.
        app.sendBroadcast(new Intent(app, NotificationWatcherEyesBroadcastReceiver.class));
        idle(100);
        assertEquals(DataWatcherServiceRefreshOreo.class.getName(), nextStartedService());
        app.sendBroadcast(new Intent(app, NotificationWatcherEyesBroadcastReceiver_small.class));
        idle(100);
        assertEquals(DataWatcherServiceRefreshOreo_small.class.getName(), nextStartedService());

        // Each row pairs a refresh service with the watcher it stops and starts again; the
        // pre-Oreo DataWatcherServiceRefresh is expected to restart DataWatcherServiceOreo.
        Class<?>[][] refreshes = {
                {DataWatcherServiceRefreshOreo.class, DataWatcherServiceOreo.class},
                {DataWatcherServiceRefreshOreo_small.class, DataWatcherServiceOreo_small.class},
                {DataWatcherServiceRefresh.class, DataWatcherServiceOreo.class}};
        for (Class<?>[] refresh : refreshes) {
            @SuppressWarnings("unchecked")
            Service service = start((Class<? extends Service>) refresh[0]);
            // The refresh service goes foreground under its own id 2010, shows a Refreshing toast,
            // swaps the watcher and then stops itself.
            assertEquals(2010, shadowOf(service).getLastForegroundNotificationId());
            assertEquals("Refreshing", ShadowToast.getTextOfLatestToast());
            assertEquals(refresh[1].getName(), nextStoppedService());
            assertEquals(refresh[1].getName(), nextStartedService());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void alertActionsReachTheRunningWatcher() throws Exception {
        DataWatcherServiceOreo watcher = start(DataWatcherServiceOreo.class);
        ShadowTrafficStats.setTotalRxBytes(610 * MB);
        idle(500);
        assertTrue(vibrator.isVibrating());

        // Dismiss, pressed on the alert notification
        Notification alert = notifications.getNotification(12123);
        // send() fires the PendingIntent the action carries, as a tap on the Dismiss button would.
        alert.actions[0].actionIntent.send();
        idle(100);
        assertNull(notifications.getNotification(12123));
        assertFalse(vibrator.isVibrating());
        assertTrue(broadcasts().contains("CloseDataWatcherAlert"));

        // WiFi OFF, pressed on the alert notification
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts enabled so that the action's effect shows in isWifiEnabled().
        wifi.setWifiEnabled(true);
        alert.actions[1].actionIntent.send();
        idle(100);
        assertFalse(wifi.isWifiEnabled());

        // Data OFF
        ShadowToast.reset();
        // Toasts were reset just before, so a null below can only mean this receiver showed none.
        app.sendBroadcast(new Intent(app, NotificationAlertDataOFFBroadcastReceiver.class));
        idle(100);
        // the status bar opens, so no "Turn OFF Manually" toast is needed
        assertNull(ShadowToast.getTextOfLatestToast());
        // Counting entries, unlike contains(), tells repeated CloseDataWatcherAlert broadcasts
        // apart; three are expected by now.
        assertEquals(3, broadcasts().stream().filter("CloseDataWatcherAlert"::equals).count());
    }

    @Test
    public void watchersFeedTheirKeepAliveCheckers() {
        SharedPreferences keepAlive = app.getSharedPreferences("MyKeepServiceRunningPrefsFile", Context.MODE_PRIVATE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Class<?>[][] watchers = {
                {DataWatcherServiceOreo.class, DataWatcherServiceUpdateCheckerServiceOreo.class},
                {DataWatcherService.class, DataWatcherServiceUpdateCheckerService.class}};
        for (Class<?>[] pair : watchers) {
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> watcher = Robolectric.buildService((Class<? extends Service>) pair[0]).create().startCommand(0, 1);
            @SuppressWarnings("unchecked")
            Class<? extends Service> checker = (Class<? extends Service>) pair[1];
            // Starting a watcher also starts its keep-alive checker, marks the service running and
            // stamps the update time within the last second.
            assertEquals(checker.getName(), nextStartedService());
            assertTrue(keepAlive.getBoolean("isDataWatcherServiceRunning", false));
            assertTrue(System.currentTimeMillis() - keepAlive.getLong("lastNotificationUpdateTime", 0) < 1000);
            // a tick makes a stale time fresh again, so the check only schedules the next one in 20 s
            keepAlive.edit().putLong("lastNotificationUpdateTime", System.currentTimeMillis() - 60000).commit();
            idle(3000);
            Service fresh = start(checker);
            // getNextScheduledAlarm removes the alarm it returns, so the peek further down sees
            // only alarms set after this point.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
            assertTrue(Math.abs(alarm.triggerAtTime - (System.currentTimeMillis() + 20000)) < 1000);
            // The alarm's saved intent targets the checker itself, so each fresh check schedules
            // the next one.
            assertEquals(checker.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // The queued start taken earlier was the checker's own, so null means the fresh check
            // started no watcher.
            assertNull(nextStartedService());
            assertTrue(shadowOf(fresh).isStoppedBySelf());

            // stale, as after a kill without onDestroy: the watcher is started again
            keepAlive.edit().putLong("lastNotificationUpdateTime", System.currentTimeMillis() - 60000).commit();
            start(checker);
            // At sixty seconds old with no tick in between, the update time makes the checker
            // start the watcher again.
            assertEquals(pair[0].getName(), nextStartedService());

            // destroy() runs onDestroy, which must clear isDataWatcherServiceRunning. After that,
            // the checker neither restarts the watcher nor schedules another alarm, and it stops
            // itself.
            watcher.destroy();
            assertFalse(keepAlive.getBoolean("isDataWatcherServiceRunning", true));
            Service off = start(checker);
            assertNull(nextStartedService());
            assertNull(shadowOf(alarms).peekNextScheduledAlarm());
            assertTrue(shadowOf(off).isStoppedBySelf());
        }
    }
}
