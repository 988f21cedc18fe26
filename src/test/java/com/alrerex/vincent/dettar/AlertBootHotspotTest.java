package com.alrerex.vincent.dettar;

import static com.alrerex.vincent.dettar.Host.MB;
import static com.alrerex.vincent.dettar.Host.broadcasts;
import static com.alrerex.vincent.dettar.Host.idle;
import static com.alrerex.vincent.dettar.Host.nextStartedService;
import static com.alrerex.vincent.dettar.Host.runningServices;
import static com.alrerex.vincent.dettar.Host.stoppedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.List;

/** The alert screen, the reboot resume and the hotspot guard. */
@RunWith(RobolectricTestRunner.class)
public class AlertBootHotspotTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyServiceDataPrefsFile", Context.MODE_PRIVATE);

    @Before
    public void savedWatch() {
        Host.counters();
        prefs.edit().putInt("maximumData", 500).putLong("mStartRX", 10 * MB).putLong("mStartTX", MB)
                .putBoolean("wifiHotspotIsOn", false).putBoolean("dataWatcherEndedProperly", false)
                .putLong("lastRXBytes", 0).putLong("lastTXBytes", 0)
                .putLong("intermediateRXBytes", 2048).putLong("intermediateTXBytes", 1024).commit();
    }

    /**
     * Compared as a List against stoppedServices, so both the order in which the four watcher
     * variants are stopped and their short names must match.
     */
    private static final List<String> WATCHERS = List.of(".DataWatcherService", ".DataWatcherService_small", ".DataWatcherServiceOreo", ".DataWatcherServiceOreo_small");

    private DataWatcherAlertActivity alertScreen() {
        return Robolectric.buildActivity(DataWatcherAlertActivity.class).setup().get();
    }

    @Test
    public void alertScreenShowsLiveUsageAndItsButtonsWork() {
        // The carries count 1024 to the megabyte here, so 512 + 512 adds 1 MB to the usage.
        prefs.edit().putLong("lastRXBytes", 512).putLong("lastTXBytes", 512).commit();
        DataWatcherAlertActivity alert = alertScreen();
        ShadowTrafficStats.setTotalRxBytes(10 * MB + 2 * MB);
        ShadowTrafficStats.setTotalTxBytes(MB + 1048576);
        // Half a second of looper time lets the alert refresh. 2 MB received and 1 MB sent above
        // the baselines, plus the 1 MB of carries, gives 4.00 MB.
        idle(500);
        TextView used = alert.findViewById(R.id.alert_tv_used_data);
        assertEquals("4.00 MB", used.getText().toString());
        // 1536 + 1 + 1 MB is about 1.50 GB, so usage above 1024 MB is expected in GB with two
        // decimals.
        ShadowTrafficStats.setTotalRxBytes(10 * MB + 1536 * MB);
        idle(1000);
        assertEquals("1.50 GB", used.getText().toString());

        alert.findViewById(R.id.alert_btn_dismiss).performClick();
        assertTrue(broadcasts().contains("DismissNotificationHome"));
        assertTrue(alert.isFinishing());

        // A new alert is built because the previous one is finishing.
        alert = alertScreen();
        // Close ends the watch for good: it sets the ended flag, zeroes the last and intermediate
        // carries, stops all four watcher variants and broadcasts CloseDataWatcher.
        alert.findViewById(R.id.alert_btn_close).performClick();
        assertTrue(prefs.getBoolean("dataWatcherEndedProperly", false));
        assertEquals(0, prefs.getLong("lastRXBytes", -1));
        assertEquals(0, prefs.getLong("intermediateTXBytes", -1));
        assertEquals(WATCHERS, stoppedServices());
        assertTrue(broadcasts().contains("CloseDataWatcher"));
        assertTrue(alert.isFinishing());

        alert = alertScreen();
        // The alert also finishes when another component broadcasts CloseDataWatcherAlert. idle
        // lets the registered receiver run.
        app.sendBroadcast(new Intent("CloseDataWatcherAlert"));
        idle(100);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void bootResumesAnUnfinishedWatchFromNewBaselines() {
        // After a reboot the counters read 3 MB and 2 MB. The receiver must take these as the new
        // baselines, and it moves the intermediate carries (2048 and 1024) into lastRXBytes and
        // lastTXBytes so the usage from before the reboot is kept.
        ShadowTrafficStats.setTotalRxBytes(3 * MB);
        ShadowTrafficStats.setTotalTxBytes(2 * MB);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);

        assertEquals(3 * MB, prefs.getLong("mStartRX", 0));
        assertEquals(2 * MB, prefs.getLong("mStartTX", 0));
        assertEquals(2048, prefs.getLong("lastRXBytes", 0));
        assertEquals(1024, prefs.getLong("lastTXBytes", 0));
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStartedService());
        assertTrue(broadcasts().contains("ContinueDataWatcher"));
    }

    @Test
    public void bootTakesMobileBaselinesInHotspotModeAndDropsNegativeCarries() {
        // Hotspot mode takes the RX baseline from the mobile counter (4 MB) instead of the 10 MB
        // total. With a negative RX carry, both last carries are expected to be 0, even though the
        // TX carry is still 1024.
        prefs.edit().putBoolean("wifiHotspotIsOn", true).putLong("intermediateRXBytes", -5).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        idle(100);

        assertEquals(4 * MB, prefs.getLong("mStartRX", 0));
        assertEquals(0, prefs.getLong("lastRXBytes", -1));
        assertEquals(0, prefs.getLong("lastTXBytes", -1));
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStartedService());
    }

    @Test
    public void bootLeavesAProperlyEndedWatchAndOtherActionsAlone() {
        // onReceive is called directly with an unrelated action. The unchanged mStartRX checked
        // below shows that it did nothing.
        new ContinueDataWatcherOnBootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        prefs.edit().putBoolean("dataWatcherEndedProperly", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);

        assertEquals(10 * MB, prefs.getLong("mStartRX", 0));
        assertEquals(0, prefs.getLong("lastRXBytes", -1));
        assertNull(nextStartedService());
        assertFalse(broadcasts().contains("ContinueDataWatcher"));
    }

    /**
     * Sends the hotspot state change as a broadcast with the state in the wifi_state extra, then
     * idles so the receiver runs.
     */
    private void hotspotState(int state) {
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
        idle(100);
    }

    @Test
    public void hotspotTurningOnStopsANormalWatch() {
        // A normal-mode watcher is reported running, and state 13 is the value this test expects
        // to trigger the guard.
        runningServices(DataWatcherServiceOreo.class);
        hotspotState(13);

        assertEquals("Detter:\nWiFi Hotspot is ON", ShadowToast.getTextOfLatestToast());
        assertEquals(WATCHERS, stoppedServices());
        assertTrue(broadcasts().containsAll(List.of("CloseDataWatcher", "CloseDataWatcherAlert")));
    }

    @Test
    public void hotspotGuardIgnoresHotspotModeIdleWatchersAndOtherStates() {
        // Three cases that must not trigger the guard: state 11 with the small watcher running,
        // state 12 while hotspot mode is on, and state 12 with no watcher running.
        runningServices(DataWatcherServiceOreo_small.class);
        hotspotState(11);
        prefs.edit().putBoolean("wifiHotspotIsOn", true).commit();
        hotspotState(12);
        prefs.edit().putBoolean("wifiHotspotIsOn", false).commit();
        runningServices();
        hotspotState(12);

        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(stoppedServices().isEmpty());
        assertFalse(broadcasts().contains("CloseDataWatcher"));
    }
}
