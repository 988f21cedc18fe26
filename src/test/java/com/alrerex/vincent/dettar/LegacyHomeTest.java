/*
 * Robolectric tests for MainActivity, the older home screen. A new watch is created through a
 * dialog, and the add and delete buttons swap visibility to show whether a watch runs. The usage
 * text and progress bar follow the shadow counters the same way as on MainActivity2. The toolbar
 * menu opens the tutorial, web pages and a store link, and exiting finishes only the activity.
 */
package com.alrerex.vincent.dettar;

import static com.alrerex.vincent.dettar.Host.MB;
import static com.alrerex.vincent.dettar.Host.idle;
import static com.alrerex.vincent.dettar.Host.nextStartedService;
import static com.alrerex.vincent.dettar.Host.nextStoppedService;
import static com.alrerex.vincent.dettar.Host.runningServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

/** The legacy home screen MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LegacyHomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyServiceDataPrefsFile", Context.MODE_PRIVATE);

    @Before
    public void counters() {
        Host.counters();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int visibility(MainActivity home, int id) {
        return home.findViewById(id).getVisibility();
    }

    private static String usage(MainActivity home) {
        return ((TextView) home.findViewById(R.id.home_tv_used_data)).getText().toString();
    }

    private static Dialog create(MainActivity home, String limit) {
        // getLatestDialog relies on the add button having just opened the creation dialog.
        home.findViewById(R.id.home_btn_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_user_data_input)).setText(limit);
        dialog.findViewById(R.id.btn_create_dialog).performClick();
        return dialog;
    }

    private String nextStarted() {
        // Explicit intents are identified by class name, and the URL intents from the menu by
        // their data string.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void newWatchStartsTheWatcherRefreshesAndShowsTheTip() {
        MainActivity home = start();
        assertEquals(View.VISIBLE, visibility(home, R.id.home_btn_add));
        assertEquals(View.INVISIBLE, visibility(home, R.id.home_btn_delete));

        Dialog dialog = create(home, "");
        // Empty, zero and too-large inputs each show their own toast and keep the dialog open.
        // Cancel closes it without creating a watch.
        assertEquals("Please Enter a Number", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editText_user_data_input)).setText("0");
        dialog.findViewById(R.id.btn_create_dialog).performClick();
        assertEquals("This Cannot be a Zero", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editText_user_data_input)).setText("3000000000");
        dialog.findViewById(R.id.btn_create_dialog).performClick();
        assertEquals("The number is too large", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_cancel_dialog).performClick();
        assertFalse(dialog.isShowing());

        // A valid limit closes the dialog, stores the limit and the 10 MB RX baseline, hides add,
        // shows delete and starts the service.
        dialog = create(home, "500");
        assertFalse(dialog.isShowing());
        assertEquals(500, prefs.getInt("maximumData", 0));
        assertEquals(10 * MB, prefs.getLong("mStartRX", 0));
        assertFalse(prefs.getBoolean("wifiHotspotIsOn", true));
        assertEquals(View.INVISIBLE, visibility(home, R.id.home_btn_add));
        assertEquals(View.VISIBLE, visibility(home, R.id.home_btn_delete));
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStartedService());

        ShadowTrafficStats.setTotalRxBytes(10 * MB + 2621440);
        idle(1000);
        assertEquals("2.50 MB", usage(home));
        // 500 MB of 500 fills the bar to its maximum and turns the text red.
        ShadowTrafficStats.setTotalRxBytes(10 * MB + 500 * MB);
        idle(1000);
        ProgressBar bar = home.findViewById(R.id.progressBar);
        assertEquals(500, bar.getProgress());
        assertEquals(500, bar.getMax());
        assertEquals(home.getResources().getColor(R.color.colorRed), ((TextView) home.findViewById(R.id.home_tv_used_data)).getCurrentTextColor());

        // the showcase tip lies over the screen 2 s after the start, and a touch closes it
        ViewGroup content = home.findViewById(android.R.id.content);
        // The tip overlay is the last child added to the content view, and its first child holds
        // the text. A click on the overlay removes it from the content view.
        View tip = content.getChildAt(content.getChildCount() - 1);
        assertEquals("Tip:\nTouch the Notification Eyes for Manual Refresh", ((TextView) ((ViewGroup) tip).getChildAt(0)).getText().toString());
        tip.performClick();
        assertEquals(-1, content.indexOfChild(tip));
    }

    @Test
    public void deleteAndTheCloseBroadcastStopTheWatch() {
        MainActivity home = start();
        create(home, "500");
        ShadowTrafficStats.setTotalRxBytes(20 * MB);
        idle(1000);

        // Delete stops the service and returns the screen to idle: a full 100 of 100 bar and "0,00
        // MB".
        home.findViewById(R.id.home_btn_delete).performClick();
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStoppedService());
        assertEquals(View.VISIBLE, visibility(home, R.id.home_btn_add));
        assertEquals(View.INVISIBLE, visibility(home, R.id.home_btn_delete));
        ProgressBar bar = home.findViewById(R.id.progressBar);
        assertEquals(100, bar.getMax());
        assertEquals(100, bar.getProgress());
        assertEquals("0,00 MB", usage(home));

        create(home, "500");
        idle(1000);
        // The CloseDataWatcher broadcast brings back the same idle state as the delete button.
        app.sendBroadcast(new Intent("CloseDataWatcher"));
        idle(100);
        assertEquals(View.VISIBLE, visibility(home, R.id.home_btn_add));
        assertEquals("0,00 MB", usage(home));
    }

    @Test
    public void resumeReloadsTheRunningWatch() {
        // The saved watch plus a reported running watcher make the screen show delete, start the
        // service again and keep measuring from the 10 MB baseline, so 13 MB reads 3.00 MB.
        prefs.edit().putInt("maximumData", 500).putLong("mStartRX", 10 * MB).putLong("mStartTX", MB).commit();
        runningServices(DataWatcherServiceOreo.class);
        MainActivity home = start();

        assertEquals(View.VISIBLE, visibility(home, R.id.home_btn_delete));
        assertEquals(View.INVISIBLE, visibility(home, R.id.home_btn_add));
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStartedService());
        ShadowTrafficStats.setTotalRxBytes(13 * MB);
        idle(1000);
        assertEquals("3.00 MB", usage(home));
    }

    @Test
    public void toolbarMenuOpensItsPagesAndExitLeavesTheWatcherRunning() {
        MainActivity home = start();
        // Before activity checking is turned on, every start is recorded, so Rate Us records the
        // market link.
        shadowOf(home).clickMenuItem(R.id.Tutorial);
        assertEquals(TutorialActivity.class.getName(), nextStarted());
        shadowOf(home).clickMenuItem(R.id.TermsOfService);
        assertEquals("https://vendor.example/dataguardian/terms-of-service", nextStarted());
        shadowOf(home).clickMenuItem(R.id.PrivacyPolicy);
        assertEquals("https://vendor.example/dataguardian/privacy-policy", nextStarted());
        shadowOf(home).clickMenuItem(R.id.Attributions);
        assertEquals("https://vendor.example/dataguardian", nextStarted());
        shadowOf(home).clickMenuItem(R.id.About);
        assertEquals("https://vendor.example/dataguardian", nextStarted());
        shadowOf(home).clickMenuItem(R.id.RateUs);
        assertEquals("market://details?id=com.alrerex.vincent.dettar", nextStarted());

        // with no store app, only a browser, Rate Us falls back to the web page
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        // With checkActivities on, startActivity throws ActivityNotFoundException for any intent
        // no registered activity can handle. The browser only accepts https, so the market link
        // fails and Rate Us falls back to the web store page.
        shadowOf(app).checkActivities(true);
        shadowOf(home).clickMenuItem(R.id.RateUs);
        assertEquals("https://play.google.com/store/apps/details?id=com.alrerex.vincent.dettar", nextStarted());

        // Exit finishes the activity without stopping any service, so the watcher keeps running.
        shadowOf(home).clickMenuItem(R.id.toolBarExitApp);
        assertTrue(home.isFinishing());
        assertNull(nextStoppedService());
    }
}
