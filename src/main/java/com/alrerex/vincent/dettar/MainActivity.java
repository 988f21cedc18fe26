/*
 * Lets the user start, watch and stop a data-usage limit. A dialog takes a limit, records the
 * current TrafficStats byte counters as a baseline, saves the limit and baseline to shared
 * preferences and starts a watcher service. While a watch is active, a Handler-driven runnable
 * subtracts the baseline from the live counters once a second. It shows the amount used and fills
 * a progress bar against the limit. On launch, checkServiceRunning looks for a running watcher
 * service; if one is found, the state is restored from preferences and the display resumes,
 * otherwise only the add button is shown. The delete button and a "CloseDataWatcher" broadcast
 * both end the watch through deleteGuardianWatch.
 */
package com.alrerex.vincent.dettar;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import me.toptas.fancyshowcase.FancyShowCaseView;

public class MainActivity extends AppCompatActivity {

    // Other Variables
    private double mStartRX = 0;
    /**
     * mStartRX and mStartTX are the byte-counter baselines taken when a watch starts, and the
     * runnable subtracts them from the live counters. They are held as double here but stored in
     * preferences as long.
     */
    private double mStartTX = 0;
    /**
     * The limit entered by the user, which the runnable compares against whole megabytes used; it
     * is 0 when no watch is active.
     */
    private int maximumData = 0;
    /**
     * When true, usage is measured from the mobile counters only; when false, from the total
     * counters across all interfaces. It is saved to preferences so that a resumed watch reads the
     * same counter family it started with.
     */
    private boolean wifiHotspotIsOn = false;
    /**
     * This is the same file name the settings fragment uses, so the limit, the baselines and the
     * infiniteMeasure flag all live in one preferences file.
     */
    private static final String MY_SERVICE_DATA_PREFS = "MyServiceDataPrefsFile";
    private static final String MY_KEEP_SERVICE_RUNNING_PREFS = "MyKeepServiceRunningPrefsFile";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The Handler is created on the thread that builds the activity, so the runnables posted to it
     * run on the UI thread and can update views.
     */
    private Handler mHandler = new Handler();
    /**
     * Controls whether mHomeRunnable posts itself again. Clearing it lets the current pass finish,
     * and the next pass ends the loop after resetting the progress bar.
     */
    private boolean mKeepRunningHomeRunnableBoolean = false;
    private FancyShowCaseView fancyShowCaseView;// tip about the manual refresh
    private long givenLastNotificationUpdateTime = 0;

    // UI resources
    // toolBar Resources
    private Toolbar home_toolbar;
    // View Components Resources
    private ImageButton home_btn_add, home_btn_delete;
    private TextView home_tv_used_data;
    /**
     * Its max is the limit while a watch runs and 100 otherwise; a full bar at 100 of 100 is the
     * idle look.
     */
    private ProgressBar progressBar;

    // Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // UI resources links
        home_tv_used_data = findViewById(R.id.home_tv_used_data);
        home_btn_add = findViewById(R.id.home_btn_add);
        home_btn_delete = findViewById(R.id.home_btn_delete);
        // ToolBar
        home_toolbar = findViewById(R.id.home_toolbar);
        setSupportActionBar(home_toolbar);

        Drawable progressBarDrawable = getResources().getDrawable(R.drawable.home_circular_progress_bar);
        progressBar = findViewById(R.id.progressBar);
        // Idle state: the bar is full at 100 of 100 until a watch sets its own max.
        progressBar.setMax(100);
        progressBar.setProgress(100);
        progressBar.setProgressDrawable(progressBarDrawable);

        // Hide both buttons
        // On config change or whatever, the function below "checkServiceRunning" will run to determine which to show
        home_btn_add.setVisibility(View.INVISIBLE);
        home_btn_delete.setVisibility(View.INVISIBLE);

        // Crashlytics breadcrumb
        Crashlytics.log("MainActivity:onCreate");
        // Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Run the check if the data watcher service is running and resume it accordingly
        checkServiceRunning();

        // Button Listeners
        home_btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set this boolean to false, as it will keep on looping and updating the UI if left uncompleted.
                mKeepRunningHomeRunnableBoolean = false;
                // Instantiate Dialog
                final Dialog dialog = new Dialog(MainActivity.this);
                // The dialog holds the limit field and the hotspot checkbox. It stays open on
                // every rejection below and is dismissed only on the paths that actually start a
                // watch.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.activity_main_new_data_guard_dialog);
                // Not cancelable by touching outside the dialog
                dialog.setCanceledOnTouchOutside(false);
                // The back button can still dismiss it, even though a touch outside cannot.
                dialog.setCancelable(true);
                dialog.show();

                // Dialog UI resources
                final EditText editText_user_data_input = dialog.findViewById(R.id.editText_user_data_input);
                Button btn_cancel_dialog = dialog.findViewById(R.id.btn_cancel_dialog);
                Button btn_create_dialog = dialog.findViewById(R.id.btn_create_dialog);
                final CheckBox hotsopt_checkBox_dialog = dialog.findViewById(R.id.hotsopt_checkBox_dialog);

                // Button "Cancel"
                btn_cancel_dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismiss dialog
                        dialog.dismiss();
                    }
                });

                // Button "Create"
                btn_create_dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // First check if the user entered anything
                        int checkUserInputSize = editText_user_data_input.length();
                        // length() counts characters, so an empty field gives 0 and shows the
                        // "Please Enter a Number" toast instead of parsing.
                        if(checkUserInputSize>0){
                            // The value is taken as whole megabytes, the unit the runnable
                            // compares against.
                            int maximumDataInput;
                            try{
                                maximumDataInput = Integer.parseInt(editText_user_data_input.getText().toString());
                            }
                            catch(NumberFormatException e){
                                Toast.makeText(MainActivity.this,"The number is too large" ,Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if(maximumDataInput != 0){
                                Crashlytics.log("MainActivity:dialogCreateButtonClick");
                                // Get start bytes
                                // check if user wants to active the mobile data hotspot monitoring
                                if(hotsopt_checkBox_dialog.isChecked()) {
                                    // Hotspot mode takes its baseline from the mobile interface
                                    // only, so traffic on any other interface is left out of the
                                    // count.
                                    wifiHotspotIsOn = true;
                                    mStartRX = TrafficStats.getMobileRxBytes();
                                    mStartTX = TrafficStats.getMobileTxBytes();
                                }else{
                                    wifiHotspotIsOn = false;
                                    // Normal mode takes the totals over all interfaces as its
                                    // baseline.
                                    mStartRX = TrafficStats.getTotalRxBytes();
                                    mStartTX = TrafficStats.getTotalTxBytes();
                                }

                                // Add new objects to sharedPreferences, these objects will be used for Notification
                                SharedPreferences settingsPreferences = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);
                                SharedPreferences.Editor editor = settingsPreferences.edit();
                                editor.putInt("maximumData", maximumDataInput);
                                // Cast to long to fit putLong; ResumeGuardianWatch later reads
                                // these back into the double fields.
                                editor.putLong("mStartRX", (long)mStartRX);
                                editor.putLong("mStartTX", (long)mStartTX);
                                editor.putBoolean("wifiHotspotIsOn", wifiHotspotIsOn);
                                // Reset to false for every new watch.
                                editor.putBoolean("alertWasSetOff", false);
                                // These values are saved before the support and network checks
                                // below. They are therefore already written even when a later
                                // branch rejects the watch and leaves the dialog open.
                                editor.apply();

                                // making sure we are allowed to read stats.
                                if(mStartRX != TrafficStats.UNSUPPORTED && mStartTX != TrafficStats.UNSUPPORTED){

                                    // Add check if data Monitoring WiFi is on
                                    if(hotsopt_checkBox_dialog.isChecked()){ // WiFi Hotspot Monitoring

                                        // Hotspot mode needs WiFi off and mobile data on. Each
                                        // failing check shows an alert and keeps the dialog open.
                                        if(isWiFiOn()){
                                            // WiFi must be OFF for hotspot monitoring
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                            builder.setTitle("WiFi is Turned ON");
                                            builder.setMessage("For accurate WiFi Hotspot data usage measurements, WiFi should be OFF");
                                            builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) { }
                                            });
                                            builder.show();

                                        }else {

                                            // Make sure Mobile Data is ON
                                            if(isMobileDataOn()){
                                                // open NEW Data watch Notification
                                                Bundle bundle = new Bundle();
                                                // The same analytics event is logged on every path
                                                // that starts a watch.
                                                bundle.putString("new_data_guardian_watcher", "new_data_guardian_watcher_created");
                                                mFirebaseAnalytics.logEvent("data_guardian_watcher", bundle);
                                                // close dialog
                                                dialog.dismiss();
                                                NewGuardianWatch(maximumDataInput );

                                            }else { // Mobile Data is OFF
                                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                builder.setTitle("Mobile Data Connection Error");
                                                builder.setMessage("For Accuracy Purposes Your Mobile Data should initially be Turned ON");
                                                builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) { }
                                                });
                                                builder.show();
                                            }

                                        }

                                    }else { // Normal Data Monitoring

                                        // Check if hotspot is running
                                        Context context = getApplicationContext();
                                        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                                        // The state stays 0 if reflection fails. 0 matches neither
                                        // the 10/11/14 test nor the 12/13 test, so it falls
                                        // through to the last else and the watch still starts.
                                        int mWifiApState = 0;
                                        try {
                                            // getWifiApState is looked up by name through
                                            // reflection; any of the three caught exceptions
                                            // leaves the state at its default.
                                            Method getWifiApStateMethod = wifimanager.getClass().getMethod("getWifiApState");
                                            mWifiApState = (Integer) getWifiApStateMethod.invoke(wifimanager);
                                        } catch (IllegalAccessException e) {
                                            e.printStackTrace();
                                        } catch (InvocationTargetException e) {
                                            e.printStackTrace();
                                        } catch (NoSuchMethodException e) {
                                            e.printStackTrace();
                                        }

                                        // Check if hotspot is functioning or not
                                        if(mWifiApState == 10 || mWifiApState == 11 || mWifiApState == 14){
                                            // open NEW Data watch Notification
                                            Bundle bundle = new Bundle();
                                            // The first branch and the final else both start the
                                            // watch; only states 12 and 13 block it.
                                            bundle.putString("new_data_guardian_watcher", "new_data_guardian_watcher_created");
                                            mFirebaseAnalytics.logEvent("data_guardian_watcher", bundle);
                                            // close dialog
                                            dialog.dismiss();
                                            NewGuardianWatch(maximumDataInput );
                                        }else{

                                            // WiFi hotspot is enabling or enabled
                                            if(mWifiApState == 12 || mWifiApState == 13){
                                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                builder.setTitle("WiFi Hotspot is ON");
                                                builder.setMessage("Please Turn OFF WiFi Hotspot");
                                                builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) { }
                                                });
                                                builder.show();
                                            }else {
                                                // open NEW Data watch Notification
                                                Bundle bundle = new Bundle();
                                                bundle.putString("new_data_guardian_watcher", "new_data_guardian_watcher_created");
                                                mFirebaseAnalytics.logEvent("data_guardian_watcher", bundle);
                                                // close dialog
                                                dialog.dismiss();

                                                NewGuardianWatch(maximumDataInput );// user input
                                            }
                                        }
                                    }

                                }else{ // DEVICES WITH NO DATA USAGE STAT MONITORING
                                    // Reached when either baseline equals
                                    // TrafficStats.UNSUPPORTED, the value the library returns when
                                    // the device cannot report that counter.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle("Oops... Sorry");
                                    builder.setMessage("Your device does not support data usage stat monitoring.");
                                    builder.show();
                                }

                            }else{//if user enters zero in the begin variable
                                Toast.makeText(MainActivity.this,"This Cannot be a Zero" ,Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(MainActivity.this,"Please Enter a Number" ,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });//END HOME ADD BUTTON



        home_btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Function that deletes the data watcher
                deleteGuardianWatch();
            }
        });

    }// END ONCREATE METHOD

    // NEW DATA WATCH
    private void NewGuardianWatch(int maximumDataInput){
        // Starts a watch the dialog has already validated, relying on mStartRX, mStartTX and
        // wifiHotspotIsOn being set beforehand. It swaps the buttons, sizes the bar to the limit,
        // registers the close receiver, starts the service, schedules the refresh tip and begins
        // the one-second UI loop.
        Crashlytics.log("MainActivity:NewGuardianWatch");

        // Shows and hides the correct buttons
        home_btn_add.setVisibility(View.INVISIBLE);
        home_btn_delete.setVisibility(View.VISIBLE);

        // Update global variables
        maximumData = maximumDataInput;

        // initiating the progress bar UI
        // setMax for progress bar
        progressBar.setMax(maximumDataInput);
        // The bar's max is the limit in MB and progress starts at 0; the runnable then advances it
        // in whole megabytes.
        progressBar.setProgress(0);

        // Register Receiver for Data Watcher Service Broadcast
        registerReceiver(CloseDataWatcherBroadcastReceiver,new IntentFilter("CloseDataWatcher"));

        // start the service intent from here
        startService(String.valueOf(maximumDataInput));

        // Notify User on what they should do when they want to manually refresh their data usage on the notification bar
        showCaseManualRefresh();

        // Start Runnable Data Stats Updates
        mKeepRunningHomeRunnableBoolean = true;
        // The first update comes after half a second; after that the runnable posts itself again
        // every second while the flag is true.
        mHandler.postDelayed(mHomeRunnable, 500);

    }

    // Function that stops the data watcher
    private void deleteGuardianWatch(){
        // Ends a watch from the delete button or the close broadcast. Because removeCallbacks
        // drops the pending pass, the runnable's own reset never runs; the explicit resets below
        // restore the idle views instead.
        Crashlytics.log("MainActivity:deleteGuardianWatch");
        // Stop repeat function
        mKeepRunningHomeRunnableBoolean = false;

        // Stop keeping app alive
        stopService();

        // Shows and hides the correct buttons
        home_btn_add.setVisibility(View.VISIBLE);
        home_btn_delete.setVisibility(View.INVISIBLE);

        //Remove repeat function
        mHandler.removeCallbacks(mHomeRunnable);

        // Revert progress bar to default
        progressBar.setMax(100);
        // This method also undoes the red text the runnable sets once the limit is reached; no
        // other shown code reverts that colour.
        progressBar.setProgress(100);

        // The fields are zeroed in memory, but the preferences still hold the last saved limit and
        // baselines.
        maximumData = 0;
        mStartRX = 0;
        mStartTX = 0;

        // Set data usage to 0
        home_tv_used_data.setText("0,00 MB");
        // Revert colour
        home_tv_used_data.setTextColor(getResources().getColor(R.color.colorPrimary));

    }

    // Normal Monitoring if the app is closed
    public void startService(String data) {
        // Picks the service class by SDK level: on Android O and later the foreground variant is
        // started with startForegroundService, and earlier versions use the plain service.
        Crashlytics.log("MainActivity:startService");

        // Foreground service check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Crashlytics.log("MainActivity:startServiceOreo");

            Intent foreGuardService = new Intent(this,DataWatcherServiceOreo.class);
            startForegroundService(foreGuardService);

        }else {
            Crashlytics.log("MainActivity:startService");

            // This calls the framework's startService(Intent), not this method, because the
            // argument type differs.
            startService(new Intent(this,DataWatcherService.class));
        }

    }

    // Stop Normal Monitoring if the app is closed
    public void stopService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Crashlytics.log("MainActivity:stopServiceOreo");

            // Overload resolution sends this to the framework's stopService(Intent). Each branch
            // must name the same class that startService started for that SDK level, or the
            // service keeps running.
            stopService((new Intent(this,DataWatcherServiceOreo.class)));

        }else {
            Crashlytics.log("MainActivity:stopService");

            stopService((new Intent(this,DataWatcherService.class)));
        }
    }

    // Check if the data watcher service is running
    private boolean checkServiceRunning(){
        // Sets the screen's initial state. If either watcher service class is found among the
        // running services the watch is resumed; otherwise only the add button is shown.
        Crashlytics.log("MainActivity:checkServiceRunning");

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running-service entry the system will return.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Services are matched by fully qualified class-name strings, so renaming or moving
            // either service class breaks detection without any compile error.
            if ("com.alrerex.vincent.dettar.DataWatcherService".equals(service.service.getClassName()) ||
                    "com.alrerex.vincent.dettar.DataWatcherServiceOreo".equals(service.service.getClassName())) {

                ResumeGuardianWatch();
                return true;
            }
        }

        // Shows and hides the correct buttons
        home_btn_add.setVisibility(View.VISIBLE);
        home_btn_delete.setVisibility(View.INVISIBLE);

        return false;
    }

    // Resume guard watch
    private void ResumeGuardianWatch(){
        // Rebuilds the in-memory watch after the activity was recreated while the service kept
        // running. The service is restarted first, then the limit, baselines and mode are read
        // back so the runnable measures from the original starting point.
        Crashlytics.log("MainActivity:ResumeGuardianWatch");

        // Restart the notification bar stats
        RestartNotificationGuardianWatch();

        SharedPreferences sharedPreferences = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);
        // Defaults of 0 apply if a key was never written. A baseline of 0 makes the runnable show
        // everything the chosen counters have recorded.
        maximumData = sharedPreferences.getInt("maximumData", 0);
        mStartRX = sharedPreferences.getLong("mStartRX", 0);
        mStartTX = sharedPreferences.getLong("mStartTX", 0);
        wifiHotspotIsOn  = sharedPreferences.getBoolean("wifiHotspotIsOn", false);

        // Shows and hides the correct buttons
        home_btn_add.setVisibility(View.INVISIBLE);
        home_btn_delete.setVisibility(View.VISIBLE);

        //progress Bar
        progressBar.setMax(maximumData);
        // The bar starts full here; the first runnable pass, about 500 ms later, replaces it with
        // the real usage.
        progressBar.setProgress(maximumData);

        // Register Receiver for Data Watcher Service Broadcast
        registerReceiver(CloseDataWatcherBroadcastReceiver,new IntentFilter("CloseDataWatcher"));

        // Start Runnable
        mKeepRunningHomeRunnableBoolean = true;
        mHandler.postDelayed(mHomeRunnable, 500);
    }

    // Restart the data watcher service
    private void RestartNotificationGuardianWatch(){
        // Stops and then starts the service variant that matches the SDK level.
        Crashlytics.log("MainActivity:RestartNotificationGuardianWatch");
        stopService();
        startService("100");
    }

    // Top Action bar and it's methods
    // actionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    // Menu Action Selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.Tutorial) {
            Crashlytics.log("MainActivity:MenuTutorial");
            Intent tutorialIntent = new Intent(MainActivity.this,TutorialActivity.class);
            startActivity(tutorialIntent);
        } else if (id == R.id.TermsOfService) {
            Crashlytics.log("MainActivity:MenuTermsOfService");
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.setData(Uri.parse("https://vendor.example/dataguardian/terms-of-service"));
            startActivity(browserIntent);
        } else if (id == R.id.PrivacyPolicy) {
            Crashlytics.log("MainActivity:MenuPrivacyPolicy");
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.setData(Uri.parse("https://vendor.example/dataguardian/privacy-policy"));
            startActivity(browserIntent);
        } else if (id == R.id.RateUs) {
            Crashlytics.log("MainActivity:MenuRateUs");
            final String appName = getPackageName();
            // The market scheme opens a store app. If none can handle it, startActivity throws
            // ActivityNotFoundException and the web store page for the same package opens instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
            }
        } else if (id == R.id.Attributions) {
            Crashlytics.log("MainActivity:MenuAttributions");
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.setData(Uri.parse("https://vendor.example/dataguardian"));
            startActivity(browserIntent);
        } else if (id == R.id.About) {
            Crashlytics.log("MainActivity:MenuAbout");
            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.setData(Uri.parse("https://vendor.example/dataguardian"));
            startActivity(browserIntent);
        } else if (id == R.id.toolBarExitApp) {
            Crashlytics.log("MainActivity:MenuExit");
            mHandler.removeCallbacks(mHomeRunnable);
            // Only the UI loop is cancelled here. The watcher service is not stopped, so the next
            // launch finds it running and resumes the watch.
            finish();
        }

        // Always returns true, so every item counts as handled, including ids that no branch
        // matches.
        return true;
    }

    // If users moves to another screen, stop updates and close this screen
    @Override
    protected void onPause() {
        super.onPause();
        Crashlytics.log("MainActivity:onPause");

        mHandler.removeCallbacks(mHomeRunnable);
        // Finishing on every pause means the activity never survives being sent to the background.
        // On return, onCreate runs again and checkServiceRunning restores the watch from
        // preferences.
        finish();
    }

    // When app is destroyed, stop updates and unregister the receiver
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crashlytics.log("MainActivity:onDestroy");

        mHandler.removeCallbacks(mHomeRunnable);
        try {
            // Throws IllegalArgumentException when no watch registered the receiver in this
            // instance, and the empty catch absorbs it.
            unregisterReceiver(CloseDataWatcherBroadcastReceiver);
        }catch (IllegalArgumentException e){// receiver was not registered
        }
    }

    // Periodically updates the data usage stats on this screen
    private final Runnable mHomeRunnable = new Runnable() {
        // Each pass computes usage since the baseline, shows it in MB or GB and drives the
        // progress bar against maximumData. It posts itself again only while
        // mKeepRunningHomeRunnableBoolean is set.
        @Override
        public void run() {

            double rxBytes, txBytes;

            // check if hotspot is on
            if(wifiHotspotIsOn){
                // The live counters must come from the same family as the baseline, as chosen by
                // wifiHotspotIsOn, or the difference mixes unrelated counts.
                rxBytes = TrafficStats.getMobileRxBytes()- mStartRX;
                txBytes= TrafficStats.getMobileTxBytes()- mStartTX;
            }else{
                rxBytes= TrafficStats.getTotalRxBytes()- mStartRX;
                txBytes= TrafficStats.getTotalTxBytes()- mStartTX;
            }

            // Example: 3,145,728 bytes received and 1,048,576 sent give 3072 + 1024 = 4096 KB,
            // which the next line turns into 4 MB.
            double totalBytesReceivedAndSent = ((rxBytes/1024) + (txBytes/1024));
            double totalMbUsed = totalBytesReceivedAndSent/1024;

            // A negative total, such as when a counter is below its stored baseline, skips every
            // view update, but the loop still posts again.
            if(totalMbUsed >= 0){// If there are positive values

                //Data over 1GB gigabytes section
                if (totalMbUsed>1024) {// 1024 Megabyte change to Gigabytes

                    // Example: 1536 MB gives 1.50 GB. Exactly 1024 MB is not greater than 1024, so
                    // it stays in the MB branch as 1024.00 MB.
                    double totalGbUsed = totalMbUsed/1024 ;

                    // String.format uses the default locale, so the decimal separator may be a
                    // comma, matching the "0,00 MB" text that deleteGuardianWatch sets.
                    home_tv_used_data.setText(String.format("%.2f", totalGbUsed) + " GB");
					
                } else { // under 1GB data usage stats

                    //set home views with decimal format
                    home_tv_used_data.setText(String.format("%.2f", totalMbUsed) + " MB");

                }

                // The cast truncates, so 4.9 MB counts as 4 on the bar.
                int finalProgressBarValue = (int) totalMbUsed;

                // Set progressbar value
                // If the usage is less than the limit, else set it to complete
                if (finalProgressBarValue<maximumData){// increase progress bar value

                    // Example with a 500 MB limit: 4 MB sets the progress to 4, while 500 MB or
                    // more takes the else branch, which turns the text red and fills the bar.
                    progressBar.setProgress(finalProgressBarValue);

                } else{ // Set to maximum when user has gone over the limit

                    // red colour for data stats
                    home_tv_used_data.setTextColor(getResources().getColor(R.color.colorRed));

                    // Complete progress bar
                    progressBar.setProgress(maximumData);

                }


            }

                // Only run if the boolean is positive
            if (mKeepRunningHomeRunnableBoolean) {
                // Posting from inside run keeps the one-second rhythm; removeCallbacks elsewhere
                // cancels the pending post.
                mHandler.postDelayed(mHomeRunnable, 1000);
            }else {

                // Reached on the first pass after the flag was cleared without removeCallbacks:
                // the loop ends and the bar returns to its idle 100 of 100.
                progressBar.setMax(100);
                progressBar.setProgress(100);

            }

        }
    };

    // Broadcast listener resources
    private BroadcastReceiver CloseDataWatcherBroadcastReceiver = new BroadcastReceiver() {
        // Registered for the "CloseDataWatcher" action in NewGuardianWatch and
        // ResumeGuardianWatch. On that broadcast it cancels the notification with id 12123 and
        // ends the watch through the same path as the delete button.
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("MainActivity:CloseDataWatcherBroadcastReceiver");

            // delete  notification
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            notificationManagerCompat.cancel(12123);

            // delete guard watch
            deleteGuardianWatch();
        }
    };

    // Other Methods
    // Check if Mobile Data is ON
    private boolean isMobileDataOn() {
        // Looks only at the active network: before Android M by its NetworkInfo type, and from M
        // on by the transport of getActiveNetwork(). With WiFi active it returns false even if
        // mobile data is enabled in the background, and it also returns false when there is no
        // connectivity service or no active network.
        Crashlytics.log("MainActivity:isMobileDataOn");

        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    return info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
                }

            }else{

                Network nw = cm.getActiveNetwork();
                if (nw == null) return false;
                NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
                return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);

            }
        }
        return false;
    }

    // Check if WiFi Data is ON
    private boolean isWiFiOn() {
        // Same structure as isMobileDataOn, but it tests for a WiFi type or transport, so it is
        // true only when WiFi carries the active connection.
        Crashlytics.log("MainActivity:isWiFiOn");

        ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    return info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
                }

            }else{

                Network nw = cm.getActiveNetwork();
                if (nw == null) return false;
                NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
                return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);

            }
        }
        return false;
    }

    // make the manual refresh of the notification, clear to the user
    private void showCaseManualRefresh(){
        // Waits two seconds through a CountDownTimer whose ticks do nothing, then shows the
        // manual-refresh tip, which closes on touch.
        Crashlytics.log("MainActivity:showCaseManualRefresh");

        new CountDownTimer(2000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // Kept in the field, so each new watch replaces the previous reference.
                fancyShowCaseView = new FancyShowCaseView.Builder(MainActivity.this)
                        .title("Tip:\nTouch the Notification Eyes for Manual Refresh")
                        .closeOnTouch(true)
                        .build();

                fancyShowCaseView.show();

            }
        }.start();
    }

}
