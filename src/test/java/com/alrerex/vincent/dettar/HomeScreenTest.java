/*
 * Robolectric tests that start MainActivity2 and drive it the way a user would. The floating
 * button opens the creation panel when no watch runs and stops the watch when one does. The bottom
 * app bar items open the settings and menu sheets. Creating a watch writes the limit, the
 * baselines and the flags to the prefs file that the watcher service and the receivers also read,
 * then starts the service. The screen then refreshes the usage text, its color and the progress
 * bar from the shadow traffic counters while the looper idles.
 */
package com.alrerex.vincent.dettar;

import static com.alrerex.vincent.dettar.Host.MB;
import static com.alrerex.vincent.dettar.Host.activeNetwork;
import static com.alrerex.vincent.dettar.Host.idle;
import static com.alrerex.vincent.dettar.Host.nextStartedService;
import static com.alrerex.vincent.dettar.Host.nextStoppedService;
import static com.alrerex.vincent.dettar.Host.runningServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;


/** MainActivity2, the home screen, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyServiceDataPrefsFile", Context.MODE_PRIVATE);

    @Before
    public void counters() {
        Host.counters();
    }

    private MainActivity2 start() {
        // setup() takes the activity through create, start and resume, so the screen has already
        // checked for a running watcher.
        return Robolectric.buildActivity(MainActivity2.class).setup().get();
    }

    private static FloatingActionButton fab(MainActivity2 home) {
        return home.findViewById(R.id.main_bottom_app_bar_AddClose_btn);
    }

    private static String text(MainActivity2 home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static boolean panelOpen(MainActivity2 home) {
        return home.findViewById(R.id.new_data_guard_relative_layout).getVisibility() == View.VISIBLE;
    }

    private static int fabIcon(MainActivity2 home) {
        // The floating button's drawable is compared by the resource id it was created from, which
        // tells the add state from the close state.
        return shadowOf(fab(home).getDrawable()).getCreatedFromResId();
    }

    /** Chooses a bottom app bar item and returns the sheet that it opens. */
    private static DialogFragment openSheet(MainActivity2 home, int item) {
        // idle lets the fragment transaction commit. get(0) relies on the new sheet being the only
        // fragment, so any earlier sheet must be dismissed first.
        assertTrue(shadowOf(home).clickMenuItem(item));
        idle(100);
        return (DialogFragment) home.getSupportFragmentManager().getFragments().get(0);
    }

    private static void create(MainActivity2 home, String limit, boolean hotspot) {
        // The click opens the panel only while no watch runs, and the assert that follows fails
        // otherwise.
        fab(home).performClick();
        assertTrue(panelOpen(home));
        ((EditText) home.findViewById(R.id.editText_user_data_input)).setText(limit);
        ((CheckBox) home.findViewById(R.id.hotsopt_checkBox_dialog)).setChecked(hotspot);
        home.findViewById(R.id.btn_create_dialog).performClick();
    }

    @Test
    public void newWatchSavesItStartsTheWatcherAndFollowsTheUsage() {
        MainActivity2 home = start();
        assertEquals(R.drawable.ic_add_white_24dp, fabIcon(home));
        assertFalse(panelOpen(home));

        create(home, "500", false);

        assertEquals(500, prefs.getInt("maximumData", 0));
        // In normal mode the baselines are the total counters at creation time, 10 MB and 1 MB
        // from Host.counters.
        assertEquals(10 * MB, prefs.getLong("mStartRX", 0));
        assertEquals(MB, prefs.getLong("mStartTX", 0));
        assertFalse(prefs.getBoolean("wifiHotspotIsOn", true));
        assertFalse(prefs.getBoolean("dataWatcherEndedProperly", true));
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStartedService());
        assertFalse(panelOpen(home));
        assertEquals("500 MB", text(home, R.id.home_tv_used_data_limit));
        assertEquals(R.drawable.ic_close_white_24dp, fabIcon(home));

        TextView used = home.findViewById(R.id.home_tv_used_data);
        ProgressBar bar = home.findViewById(R.id.progressBar);
        // 2621440 bytes is 2.5 MB above the RX baseline. The text shows 2.50 MB, while the
        // progress shows 2, so the bar counts whole megabytes against a maximum equal to the 500
        // MB limit.
        ShadowTrafficStats.setTotalRxBytes(10 * MB + 2621440);
        idle(1000);
        assertEquals("2.50 MB", used.getText().toString());
        assertEquals(2, bar.getProgress());
        assertEquals(500, bar.getMax());

        // 450 MB of 500 is expected in orange.
        ShadowTrafficStats.setTotalRxBytes(10 * MB + 450 * MB);
        idle(1000);
        assertEquals(home.getResources().getColor(R.color.colorOrange), used.getCurrentTextColor());
        assertEquals(450, bar.getProgress());

        // 600 MB is past the limit, so the text turns red, and the progress stays at 500 because a
        // ProgressBar clamps its progress to its maximum.
        ShadowTrafficStats.setTotalRxBytes(10 * MB + 600 * MB);
        idle(1000);
        assertEquals("600.00 MB", used.getText().toString());
        assertEquals(home.getResources().getColor(R.color.colorRed), used.getCurrentTextColor());
        assertEquals(500, bar.getProgress());

        // the ad stand-in never loads, so the tip dialog has opened 2 s after the start
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        tip.findViewById(R.id.btn_gotIt_tip_dialog).performClick();
        assertFalse(tip.isShowing());
    }

    @Test
    public void hotspotWatchNeedsWifiOffAndMeasuresTheMobileCounters() {
        MainActivity2 home = start();
        // Hotspot mode needs the active network to be off WiFi. With WiFi active, the create
        // button shows an alert, leaves the panel open and starts no service.
        activeNetwork(NetworkCapabilities.TRANSPORT_WIFI);
        create(home, "1500", true);
        assertEquals("WiFi is Turned ON", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(panelOpen(home));
        assertNull(nextStartedService());

        activeNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The panel still holds 1500 and the checked box, so only the create button is pressed
        // again.
        home.findViewById(R.id.btn_create_dialog).performClick();
        assertFalse(panelOpen(home));
        // 1500 / 1024 is 1.4648, shown as 1.46 GB.
        assertEquals("1.46 GB", text(home, R.id.home_tv_used_data_limit));
        assertTrue(prefs.getBoolean("wifiHotspotIsOn", false));
        assertEquals(4 * MB, prefs.getLong("mStartRX", 0));
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStartedService());

        // Only the mobile counter counts in hotspot mode. The total jumps to 900 MB, but the
        // mobile counter rises by just 3 MB above its 4 MB baseline, so the text shows 3.00 MB.
        ShadowTrafficStats.setTotalRxBytes(900 * MB);
        ShadowTrafficStats.setMobileRxBytes(4 * MB + 3 * MB);
        idle(1000);
        assertEquals("3.00 MB", text(home, R.id.home_tv_used_data));
    }

    @Test
    public void refusalsKeepThePanelOpenAndStartNothing() {
        MainActivity2 home = start();
        // Each refusal shows its own toast and keeps the panel open. 3000000000 is larger than the
        // largest int, 2147483647.
        create(home, "", false);
        assertEquals("Please Enter a Number", ShadowToast.getTextOfLatestToast());
        create(home, "0", false);
        assertEquals("This Cannot be a Zero", ShadowToast.getTextOfLatestToast());
        create(home, "3000000000", false);
        assertEquals("The number is too large", ShadowToast.getTextOfLatestToast());
        assertTrue(panelOpen(home));

        // Puts the shadow counters back to their unset defaults. The app then sees no usable
        // counters and shows the "Oops... Sorry" alert instead of starting a watch.
        ShadowTrafficStats.restoreDefaults();
        create(home, "500", false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops... Sorry", shadowOf(alert).getTitle().toString());
        assertTrue(panelOpen(home));
        assertNull(nextStartedService());
    }

    @Test
    public void stopResetsThePrefsStopsTheWatcherAndShowsIdle() {
        MainActivity2 home = start();
        create(home, "500", false);
        ShadowTrafficStats.setTotalRxBytes(20 * MB);
        idle(1000);

        // With a watch running, the floating button stops it: it sets the ended flag, zeroes the
        // carries and stops the service.
        fab(home).performClick();

        assertTrue(prefs.getBoolean("dataWatcherEndedProperly", false));
        assertEquals(0, prefs.getLong("lastRXBytes", -1));
        assertEquals(0, prefs.getLong("intermediateRXBytes", -1));
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStoppedService());
        assertEquals(R.drawable.ic_add_white_24dp, fabIcon(home));
        ProgressBar bar = home.findViewById(R.id.progressBar);
        // The idle screen shows a full 100 of 100 bar and "0,00 MB", written with a comma.
        assertEquals(100, bar.getMax());
        assertEquals(100, bar.getProgress());
        assertEquals("0,00 MB", text(home, R.id.home_tv_used_data));
        assertEquals("0,00 MB", text(home, R.id.home_tv_used_data_limit));
        // Two more seconds with the counters at 20 MB leave the text at zero, which shows the
        // refresh stopped with the watch.
        idle(2000);
        assertEquals("0,00 MB", text(home, R.id.home_tv_used_data));
    }

    @Test
    public void infiniteModeIsSavedInTheSettingsSheetAndStartsAtOnce() {
        MainActivity2 home = start();
        // The infinite-mode checkbox writes infiniteMeasure to the prefs as soon as it is clicked,
        // and a newly opened sheet reads it back as checked.
        DialogFragment sheet = openSheet(home, R.id.bottomSettings);
        assertTrue(sheet instanceof MainActivity2SettingsBottomNavDrawerFragment);
        CheckBox infinite = sheet.getView().findViewById(R.id.infiniteMeasure_checkBox_dialog);
        assertFalse(infinite.isChecked());
        infinite.performClick();
        assertTrue(prefs.getBoolean("infiniteMeasure", false));

        // Each sheet is dismissed before the next one opens, so openSheet's get(0) finds the new
        // sheet.
        sheet.dismiss();
        sheet = openSheet(home, R.id.bottomSettings);
        assertTrue(((CheckBox) sheet.getView().findViewById(R.id.infiniteMeasure_checkBox_dialog)).isChecked());
        sheet.dismiss();
        idle(100);

        // In infinite mode the floating button starts the watch at once, without the panel. It
        // stores 2000000000 as the limit and shows "infinite".
        fab(home).performClick();
        assertFalse(panelOpen(home));
        assertEquals("infinite", text(home, R.id.home_tv_used_data_limit));
        assertEquals(2000000000, prefs.getInt("maximumData", 0));
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStartedService());
    }

    @Test
    public void bottomMenuOpensTheAppMenuSheetAndTutorialStartsTheTutorial() {
        MainActivity2 home = start();
        DialogFragment sheet = openSheet(home, R.id.bottomMenu);
        assertTrue(sheet instanceof MainActivity2MenuBottomNavDrawerFragment);
        NavigationView menu = (NavigationView) sheet.getView();
        // The sheet's NavigationView holds 7 entries.
        assertEquals(7, menu.getMenu().size());

        // performIdentifierAction runs the sheet's item listener. The listener starts the tutorial
        // and dismisses the sheet, which leaves the fragment list empty after idle.
        menu.getMenu().performIdentifierAction(R.id.Tutorial, 0);
        idle(100);
        assertEquals(TutorialActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void resumeReloadsTheSavedWatchWhenAWatcherRuns() {
        // The saved watch has a 1024 carry, which counts as 1 MB, and baselines equal to the
        // current counters.
        prefs.edit().putInt("maximumData", 500).putLong("mStartRX", 10 * MB).putLong("mStartTX", MB)
                .putLong("lastRXBytes", 1024).putLong("lastTXBytes", 0).commit();
        runningServices(DataWatcherServiceOreo.class);

        MainActivity2 home = start();

        assertEquals("500 MB", text(home, R.id.home_tv_used_data_limit));
        assertEquals(R.drawable.ic_close_white_24dp, fabIcon(home));
        // With a watcher reported running, the screen reloads the saved limit and shows the close
        // icon. It also stops and then restarts the service, in that order, so both queues hold
        // the same class.
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStoppedService());
        assertEquals(DataWatcherServiceOreo.class.getName(), nextStartedService());
        idle(1000);
        // The counters have not moved, so only the 1 MB carry shows.
        assertEquals("1.00 MB", text(home, R.id.home_tv_used_data));
    }

    @Test
    public void controlsCloseThePanelTheScreenAndTheWatch() {
        MainActivity2 home = start();
        // The first back press closes the open panel and keeps the screen. The second back press
        // finishes the screen.
        fab(home).performClick();
        home.onBackPressed();
        assertFalse(panelOpen(home));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home = start();
        home.findViewById(R.id.main_custom_toolbar_power_btn).performClick();
        assertTrue(home.isFinishing());

        home = start();
        create(home, "500", false);
        // A CloseDataWatcher broadcast from elsewhere puts the screen into its idle state and sets
        // the ended flag.
        app.sendBroadcast(new Intent("CloseDataWatcher"));
        idle(100);
        assertTrue(prefs.getBoolean("dataWatcherEndedProperly", false));
        assertEquals(R.drawable.ic_add_white_24dp, fabIcon(home));
        assertEquals("0,00 MB", text(home, R.id.home_tv_used_data_limit));

        // A ContinueDataWatcher broadcast finishes the home screen and starts SplashActivity.
        app.sendBroadcast(new Intent("ContinueDataWatcher"));
        idle(100);
        assertTrue(home.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
