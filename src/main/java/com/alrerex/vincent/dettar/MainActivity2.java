/*
 * Home screen that lets the user start, watch and stop a data-usage watch. Starting a watch
 * records TrafficStats byte readings as a baseline and saves a megabyte limit in a shared
 * preferences file. It then launches the watcher service and a handler loop that, every second,
 * turns the byte change into megabytes and updates the usage text, its colour and the circular
 * progress bar. On creation the activity checks whether a watcher service is already running; if
 * one is, it reloads the saved baseline from preferences and resumes the loop. Stopping resets
 * those preferences, stops every service variant and returns the UI to its idle state. Two
 * broadcasts let other components close the watch or send the user back through the splash screen.
 */
package com.alrerex.vincent.dettar;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import me.toptas.fancyshowcase.FancyShowCaseView;

public class MainActivity2 extends AppCompatActivity {

    /**
     * home_tv_used_data shows the usage measured so far; home_tv_used_data_limit shows the limit
     * as MB, as GB or as "infinite".
     */
    private TextView home_tv_used_data,home_tv_used_data_limit;
    /**
     * Counter readings in bytes taken when the watch starts and subtracted from every later
     * reading. They are saved to preferences as longs, so a later instance can measure from the
     * same baseline.
     */
    private double mStartRX = 0.0;
    private double mStartTX = 0.0;
    /**
     * Limit in megabytes. It is compared with the usage, which is also computed in megabytes, and
     * it is the progress bar maximum while a watch runs.
     */
    private int maximumData = 0;
    /**
     * Chooses which counters are read: true reads only the mobile-interface counters, false reads
     * the totals over all interfaces.
     */
    private boolean wifiHotspotIsOn = false;
    /**
     * Carried-over usage loaded from preferences. It is added after the session delta has been
     * divided by 1024 once, so it counts in the same kilobyte unit as that value.
     */
    private double lastRXBytes = 0.0;
    private double lastTXBytes = 0.0;
    /**
     * Created while the activity object is built, so mHomeRunnable runs on the thread that created
     * the activity, where the views may be changed.
     */
    private Handler mHandler = new Handler();
    private ProgressBar progressBar;
    /**
     * Loop flag read at the end of every mHomeRunnable run. While it is true the runnable posts
     * itself again after one second; once it is false the runnable stops and resets the bar.
     */
    private boolean mKeepRunningHomeRunnableBoolean = false;
    private long givenLastNotificationUpdateTime = 0;
    private FirebaseAnalytics mFirebaseAnalytics;
    private InterstitialAd mInterstitialAd;

    /**
     * Decides what the add/close button does: true stops the current watch, false opens the
     * creation panel or starts the infinite mode.
     */
    private boolean dataGuardianIsRunning = false;
    /**
     * Name of the preferences file that holds the watch state: limit, baselines, hotspot mode,
     * carried-over bytes and the infiniteMeasure setting.
     */
    private static final String MY_SERVICE_DATA_PREFS   = "MyServiceDataPrefsFile";

    private ImageButton main_custom_toolbar_power_btn;

    /**
     * Overlay panel used as the creation dialog. Its visibility is how onBackPressed tells whether
     * the panel is open.
     */
    private RelativeLayout new_data_guard_relative_layout;
    private EditText editText_user_data_input;
    private AppCompatButton btn_cancel_dialog,btn_create_dialog;
    private CheckBox hotsopt_checkBox_dialog;

    private FancyShowCaseView fancyShowCaseView;

    private BottomAppBar main_bottom_app_bar;
    private FloatingActionButton main_bottom_app_bar_AddClose_btn;

    private Boolean infiniteMeasurePref = false;

    /**
     * Follows the dataWatcherEndedProperly preference: false from the moment a watch is created,
     * true after deleteGuardianWatch.
     */
    private boolean dataWatcherEndedProperly = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        home_tv_used_data = findViewById(R.id.home_tv_used_data);
        home_tv_used_data_limit = findViewById(R.id.home_tv_used_data_limit);
        main_custom_toolbar_power_btn = findViewById(R.id.main_custom_toolbar_power_btn);
        main_bottom_app_bar_AddClose_btn = findViewById(R.id.main_bottom_app_bar_AddClose_btn);
        main_bottom_app_bar = findViewById(R.id.main_bottom_app_bar);

        new_data_guard_relative_layout = findViewById(R.id.new_data_guard_relative_layout);
        editText_user_data_input = findViewById(R.id.editText_user_data_input);
        btn_cancel_dialog = findViewById(R.id.btn_cancel_dialog);
        btn_create_dialog = findViewById(R.id.btn_create_dialog);
        hotsopt_checkBox_dialog = findViewById(R.id.hotsopt_checkBox_dialog);

        // The bottom app bar acts as the action bar, so onCreateOptionsMenu fills it with the
        // bottom menu.
        setSupportActionBar(main_bottom_app_bar);
        dataGuardianIsRunning = false;
        // Starts in the idle look, a plus icon on the primary colour. checkServiceRunning below
        // switches it to the red close icon if a watch is found running.
        main_bottom_app_bar_AddClose_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_white_24dp));
        main_bottom_app_bar_AddClose_btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

        new_data_guard_relative_layout.setVisibility(View.INVISIBLE);
        
        Drawable progressDrawable = getResources().getDrawable(R.drawable.home_circular_progress_bar);
        progressBar = findViewById(R.id.progressBar);
        // The idle state is a full bar out of 100; a running watch replaces the maximum with the
        // limit in megabytes.
        progressBar.setMax(100);
        progressBar.setProgress(100);

        progressBar.setProgressDrawable(progressDrawable);

        Crashlytics.log("MainActivity:onCreate");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        MobileAds.initialize(this,
                "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");


        // The interstitial is requested at start-up so that it may have loaded by the time
        // NewGuardianWatch checks isLoaded.
        mInterstitialAd = new  InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);

        //Get Broadcasts
        registerReceiver(ContinueDataWatcherBroadcastReceiver,new IntentFilter("ContinueDataWatcher"));
        // This must come after all the views are bound, because a running service makes it call
        // ResumeGuardianWatch, which changes the button, the texts and the bar. The
        // ContinueDataWatcher receiver registered just above stays registered until onDestroy.
        checkServiceRunning(); //Check if service is currently running

        // The floating button toggles. With a watch running it stops the watch. Otherwise it reads
        // the infiniteMeasure preference afresh on each press, so a change made in settings takes
        // effect at once, and either starts the infinite mode right away or shows the creation
        // panel.
        main_bottom_app_bar_AddClose_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dataGuardianIsRunning){
                    deleteGuardianWatch();
                }else{
                    final SharedPreferences sharedPreferences= getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);

                    infiniteMeasurePref = sharedPreferences.getBoolean("infiniteMeasure",false);

                    if(infiniteMeasurePref){
                       // Infinite Guardian
                        startInfiniteMeasureGuardian();
                    }else{
                        //Classic Mode
                        new_data_guard_relative_layout.setVisibility(View.VISIBLE);
                        mKeepRunningHomeRunnableBoolean = false;

                        // setOnClickListener replaces any earlier listener, so attaching both
                        // panel listeners on every press does not stack up handlers.
                        btn_cancel_dialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDismissDialog();
                            }
                        });

                        btn_create_dialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The limit is read as whole megabytes. Each of these stops with a
                                // toast and leaves the panel open: an empty field, a zero, or text
                                // that does not fit in an int (for example 3000000000, which is
                                // above 2147483647).
                                int number=0;
                                if(editText_user_data_input.length()>0){

                                    try{
                                        number = Integer.parseInt(editText_user_data_input.getText().toString());
                                    }
                                    catch(NumberFormatException e){
                                        Toast.makeText(MainActivity2.this, "The number is too large", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    if(number!=0){

                                        Crashlytics.log("MainActivity:dialogCreateButtonClick");

                                        // Hotspot mode reads the mobile-interface counters, so
                                        // traffic over WiFi is left out. Normal mode reads the
                                        // totals over all interfaces.
                                        if (hotsopt_checkBox_dialog.isChecked()){
                                            wifiHotspotIsOn=true;
                                            mStartRX = TrafficStats.getMobileRxBytes();
                                            mStartTX = TrafficStats.getMobileTxBytes();

                                        }else{
                                            wifiHotspotIsOn=false;
                                            mStartRX = TrafficStats.getTotalRxBytes();
                                            mStartTX = TrafficStats.getTotalTxBytes();

                                        }

                                        // The state is written to preferences before the checks
                                        // below run, so it is saved even when a later check
                                        // refuses to start the watch.
                                        dataWatcherEndedProperly = false;

                                        // A new watch carries nothing over; ResumeGuardianWatch
                                        // later reads these zeros back.
                                        lastRXBytes = 0.0;
                                        lastTXBytes = 0.0;

                                        // apply writes in the background. The fields set just
                                        // above are what the loop uses in this instance, while the
                                        // saved copy is what ResumeGuardianWatch reloads in a new
                                        // one.
                                        SharedPreferences.Editor mySharedPrefsEditor = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
                                        mySharedPrefsEditor.putInt("maximumData",number);
                                        mySharedPrefsEditor.putLong("mStartRX",(long)mStartRX);
                                        mySharedPrefsEditor.putLong("mStartTX",(long)mStartTX);
                                        mySharedPrefsEditor.putBoolean("wifiHotspotIsOn",wifiHotspotIsOn);
                                        mySharedPrefsEditor.putBoolean("alertWasSetOff",false);
                                        mySharedPrefsEditor.putBoolean("warningWasSetOff",false);
                                        mySharedPrefsEditor.putBoolean("dataWatcherEndedProperly",false);
                                        mySharedPrefsEditor.putLong("lastRXBytes",0);
                                        mySharedPrefsEditor.putLong("lastTXBytes",0);
                                        mySharedPrefsEditor.apply();

                                        // TrafficStats reports UNSUPPORTED when the device cannot
                                        // provide the counters. In that case no watch starts and
                                        // the panel stays open.
                                        if(mStartRX == TrafficStats.UNSUPPORTED || mStartTX == TrafficStats.UNSUPPORTED){
                                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity2.this);
                                            alert.setTitle("Oops... Sorry");
                                            alert.setMessage("Your device does not support data usage stat monitoring.");
                                            alert.show();
                                        }
                                        else {

                                            //Now it shouldn't allow turning on data watcher while hotspot is ON

                                            if(hotsopt_checkBox_dialog.isChecked()){
                                                // In hotspot mode the watch starts only when the
                                                // active network is cellular. A connected WiFi
                                                // network refuses it first; after that, the lack of
                                                // a mobile connection refuses it too.
                                                if(isWiFiOn()){
                                                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity2.this);
                                                    alert.setTitle("WiFi is Turned ON");
                                                    alert.setMessage("For accurate WiFi Hotspot data usage measurements, WiFi should be OFF");
                                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    alert.show();
                                                }else if(isMobileDataOn()){
                                                    // Both start paths log the same analytics event,
                                                    // close the panel and then call NewGuardianWatch
                                                    // with the limit in megabytes.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("new_data_guardian_watcher", "new_data_guardian_watcher_created");
                                                    mFirebaseAnalytics.logEvent("data_guardian_watcher", bundle);

                                                    mDismissDialog();
                                                    NewGuardianWatch(number);

                                                }else{
                                                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity2.this);
                                                    alert.setTitle("Mobile Data Connection Error");
                                                    alert.setMessage("For Accuracy Purposes Your Mobile Data should initially be Turned ON");
                                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    alert.show();

                                                }
                                            }else{
                                                // getWifiApState is looked up on WifiManager through
                                                // reflection. If the lookup or the call fails, the
                                                // exception is printed and apStateInt stays 0; that
                                                // counts as hotspot off, so the watch is started.
                                                final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                                                int apStateInt =0;
                                                Method method = null;
                                                try {
                                                    method = manager.getClass().getMethod("getWifiApState");

                                                    apStateInt = (Integer) method.invoke(manager);

                                                } catch (IllegalAccessException e) {
                                                    e.printStackTrace();
                                                } catch (InvocationTargetException e) {
                                                    e.printStackTrace();
                                                } catch (NoSuchMethodException e) {
                                                    e.printStackTrace();
                                                }


                                                // 12 = hotspot enabling, 13 = hotspot enabled
                                                boolean apStateBool = (apStateInt == 12 || apStateInt == 13);

                                                // Normal mode refuses to start while the hotspot is
                                                // reported on or turning on. Otherwise it starts the
                                                // watch the same way as the hotspot branch.
                                                if(apStateBool){
                                                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity2.this);
                                                    alert.setTitle("WiFi Hotspot is ON");
                                                    alert.setMessage("Please Turn OFF WiFi Hotspot");
                                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    alert.show();

                                                }else{
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("new_data_guardian_watcher", "new_data_guardian_watcher_created");
                                                    mFirebaseAnalytics.logEvent("data_guardian_watcher", bundle);

                                                    mDismissDialog();
                                                    NewGuardianWatch(number);
                                                }

                                            }

                                        }

                                    }else{
                                        //number == 0
                                        Toast.makeText(MainActivity2.this, "This Cannot be a Zero", Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    //enter a number
                                    Toast.makeText(MainActivity2.this, "Please Enter a Number", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }

                }
            }
        });

        // The toolbar power button only closes this screen; it does not stop a running watch or
        // its service.
        main_custom_toolbar_power_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity2.this.finish();

            }
        });

    }

    /**
     * Registered only once a watch starts or resumes. On a CloseDataWatcher broadcast it cancels
     * the watcher notification by its id, then runs the same stop path as the close button.
     */
    private BroadcastReceiver CloseDataWatcherBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log("MainActivity:CloseDataWatcherBroadcastReceiver");
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            notificationManagerCompat.cancel(12123);
            deleteGuardianWatch();
        }
    };

    /**
     * Registered for the whole life of the activity. On a ContinueDataWatcher broadcast it closes
     * this screen and opens SplashActivity in its place.
     */
    private BroadcastReceiver ContinueDataWatcherBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity2.this.finish();
            Intent mIntent = new Intent(MainActivity2.this,
                    SplashActivity.class);
            startActivity(mIntent);
        }
    };

    /**
     * Switches the UI into running mode for a limit of maximumDataInput megabytes, then starts the
     * service and the refresh loop. Example labels: 500 gives "500 MB", and 1500 gives 1500/1024 =
     * 1.46, shown as "1.46 GB". The infinite mode's 2000000000 is above 1000000000 and gives
     * "infinite". Exactly 1024 stays "1024 MB" because the test is strictly greater.
     */
    private void NewGuardianWatch(int maximumDataInput){
        Crashlytics.log("MainActivity:NewGuardianWatch");

        main_bottom_app_bar_AddClose_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        main_bottom_app_bar_AddClose_btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRed)));

        dataGuardianIsRunning = true;
        maximumData = maximumDataInput;
        // The bar now counts megabytes against the limit, starting empty.
        progressBar.setMax(maximumData);
        progressBar.setProgress(0);

        if(maximumData >1000000000){
            home_tv_used_data_limit.setText("infinite");
        }else if(maximumData >1024){
            home_tv_used_data_limit.setText(String.format("%.2f", maximumData / 1024.0) + " GB");

        } else{
            home_tv_used_data_limit.setText(maximumData+" MB");
        }

        registerReceiver(CloseDataWatcherBroadcastReceiver,new IntentFilter("CloseDataWatcher"));
        // This calls the local startService(String) overload below, not Context.startService.
        startService(String.valueOf(maximumDataInput));
        mKeepRunningHomeRunnableBoolean = true;
        // The first refresh comes after half a second; mHomeRunnable then posts itself again every
        // second while the flag is true.
        mHandler.postDelayed(mHomeRunnable, 500);

        // When an interstitial is ready it is shown. When it closes, the listener opens a new
        // MainActivity2, which finds the running service and resumes the display from preferences.
        // Without a loaded ad, a tip dialog appears two seconds later instead.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    Intent intent = new Intent(getApplicationContext(), MainActivity2.class);
                    startActivity(intent);
                }
            });
        } else {
            Crashlytics.log("MainAct2:NewGuardWatch:AdNotLoaded");
            showCaseManualRefresh();
        }


    }

    /**
     * Stops the current watch. Preferences are reset first: carried-over and intermediate byte
     * counts are zeroed and dataWatcherEndedProperly is set to true. Then both service variants
     * are stopped and the loop is cancelled through its flag and removeCallbacks. Finally the UI
     * returns to the idle plus button, a full bar out of 100 and zero texts.
     */
    private void deleteGuardianWatch(){
        Crashlytics.log("MainActivity:deleteGuardianWatch");
        SharedPreferences.Editor mySharedPrefesEditor = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
        mySharedPrefesEditor.putBoolean("dataWatcherEndedProperly",true);
        mySharedPrefesEditor.putLong("lastRXBytes",0);
        mySharedPrefesEditor.putLong("lastTXBytes",0);
        mySharedPrefesEditor.putLong("intermediateRXBytes",0);
        mySharedPrefesEditor.putLong("intermediateTXBytes",0);
        mySharedPrefesEditor.apply();

        lastRXBytes = 0;
        lastTXBytes = 0;

        mKeepRunningHomeRunnableBoolean = false;

        stopService();

        main_bottom_app_bar_AddClose_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_white_24dp));
        main_bottom_app_bar_AddClose_btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

        dataGuardianIsRunning = false;
        mHandler.removeCallbacks(mHomeRunnable);
        progressBar.setMax(100);
        progressBar.setProgress(100);

        maximumData = 0;
        mStartRX=0;
        mStartTX=0;
        // These zero texts are literal strings, so they use a comma whatever the locale, unlike
        // the String.format output of the loop.
        home_tv_used_data.setText("0,00 MB");
        home_tv_used_data_limit.setText("0,00 MB");

        home_tv_used_data.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Starts the watcher service that fits the device: a foreground start on Android O and later,
     * a plain start below it. The startService(intent) call inside goes to Context.startService
     * because its argument is an Intent.
     */
    public void startService(String mbLimit){
        Crashlytics.log("MainActivity:startService");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Crashlytics.log("MainActivity:startServiceOreo");
            Intent intent = new Intent(this, DataWatcherServiceOreo.class);
            startForegroundService(intent);
        }else{
            Crashlytics.log("MainActivity:startService");
            Intent intent = new Intent(this, DataWatcherService.class);
            startService(intent);
        }
    }

    /**
     * Stops both the full and the _small variant of the service class that fits the device, since
     * checkServiceRunning treats either as a running watch. The inner stopService(intent) calls go
     * to Context.stopService because they take an Intent, and stopping a service that is not
     * running does nothing.
     */
    public void stopService(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Crashlytics.log("MainActivity:stopServiceOreo");
            Intent intent = new Intent(this, DataWatcherServiceOreo.class);
            Intent intentSmall = new Intent(this, DataWatcherServiceOreo_small.class);
            stopService(intent);
            stopService(intentSmall);
        }else{
            Crashlytics.log("MainActivity:stopService");
            Intent intent = new Intent(this, DataWatcherService.class);
            Intent intentSmall = new Intent(this, DataWatcherService_small.class);
            stopService(intent);
            stopService(intentSmall);
        }
    }

    /**
     * Searches the running services for any of the four watcher class names. At the first match it
     * marks the watch as running, resumes it and returns true. With no match it sets the idle
     * button look and returns false.
     */
    private boolean checkServiceRunning(){
        Crashlytics.log("MainActivity:checkServiceRunning");
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE is passed so the returned list is not cut short before every service
        // is checked.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.alrerex.vincent.dettar.DataWatcherService".equals(service.service.getClassName()) ||
                    "com.alrerex.vincent.dettar.DataWatcherService_small".equals(service.service.getClassName()) ||
                    "com.alrerex.vincent.dettar.DataWatcherServiceOreo".equals(service.service.getClassName()) ||
                    "com.alrerex.vincent.dettar.DataWatcherServiceOreo_small".equals(service.service.getClassName())
                    )
            {
                dataGuardianIsRunning = true;
                ResumeGuardianWatch();


                return true;
            }
        }
        dataGuardianIsRunning = false;
        main_bottom_app_bar_AddClose_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_white_24dp));
        main_bottom_app_bar_AddClose_btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        return false;
    }

    /**
     * Rebuilds the running state in a fresh instance. The service is restarted first. Then the
     * limit, baselines, hotspot mode and carried-over bytes are read back from preferences, so the
     * loop measures from the baseline saved when the watch was created. Missing keys default to 0
     * or false, except dataWatcherEndedProperly, which defaults to true.
     */
    private void ResumeGuardianWatch(){
        Crashlytics.log("MainActivity:ResumeGuardianWatch");
        RestartNotificationGuardianWatch();

        final SharedPreferences sharedPreferences= getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE);
        maximumData = sharedPreferences.getInt("maximumData",0);
        mStartRX = sharedPreferences.getLong("mStartRX",0);
        mStartTX = sharedPreferences.getLong("mStartTX",0);
        wifiHotspotIsOn = sharedPreferences.getBoolean("wifiHotspotIsOn",false);
        dataWatcherEndedProperly = sharedPreferences.getBoolean("dataWatcherEndedProperly",true);
        lastRXBytes = sharedPreferences.getLong("lastRXBytes",0);
        lastTXBytes = sharedPreferences.getLong("lastTXBytes",0);

        main_bottom_app_bar_AddClose_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        main_bottom_app_bar_AddClose_btn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorRed)));

        // Uses the same limit labelling as NewGuardianWatch: above 1000000000 shows "infinite",
        // above 1024 shows GB with two decimals, and anything else shows whole MB.
        if(maximumData >1000000000){
            home_tv_used_data_limit.setText("infinite");
        }else if(maximumData >1024){
            home_tv_used_data_limit.setText(String.format("%.2f", maximumData / 1024.0) + " GB");

        }else{
            home_tv_used_data_limit.setText(maximumData + " MB");
        }

        dataGuardianIsRunning = true;

        // The bar shows full until the first refresh, 500 ms later, replaces it with the measured
        // usage.
        progressBar.setMax(maximumData);
        progressBar.setProgress(maximumData);

        registerReceiver(CloseDataWatcherBroadcastReceiver,new IntentFilter("CloseDataWatcher"));
        mKeepRunningHomeRunnableBoolean = true;

        mHandler.postDelayed(mHomeRunnable, 500);

    }

    /**
     * Stops every service variant and starts the main one for this Android version again.
     */
    private void RestartNotificationGuardianWatch(){
        Crashlytics.log("MainActivity:RestartNotificationGuardianWatch");
        stopService();
        startService("100");

    }

    /**
     * Infinite mode measures the totals over all interfaces against a limit of 2000000000 MB,
     * which the labelling shows as "infinite". The state, including infiniteMeasure=true, is saved
     * before the checks run. The watch is refused only when the counters are unsupported or the
     * hotspot is on. The mobile-data and WiFi checks are not made, and the panel never appears.
     */
    private void startInfiniteMeasureGuardian(){
        Crashlytics.log("MainActivity:InfiniteMeasure");
        wifiHotspotIsOn=false;
        mStartRX = TrafficStats.getTotalRxBytes();
        mStartTX = TrafficStats.getTotalTxBytes();

        SharedPreferences.Editor mySharedPrefesEditor = getSharedPreferences(MY_SERVICE_DATA_PREFS, MODE_PRIVATE).edit();
        mySharedPrefesEditor.putInt("maximumData",2000000000);
        mySharedPrefesEditor.putLong("mStartRX",(long)mStartRX);
        mySharedPrefesEditor.putLong("mStartTX",(long)mStartTX);
        mySharedPrefesEditor.putBoolean("wifiHotspotIsOn",wifiHotspotIsOn);
        mySharedPrefesEditor.putBoolean("alertWasSetOff",false);
        mySharedPrefesEditor.putBoolean("warningWasSetOff",false);
        mySharedPrefesEditor.putBoolean("infiniteMeasure",true);
        mySharedPrefesEditor.apply();

        if(mStartRX == TrafficStats.UNSUPPORTED || mStartTX == TrafficStats.UNSUPPORTED){
            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity2.this);
            alert.setTitle("Oops... Sorry");
            alert.setMessage("Your device does not support data usage stat monitoring.");
            alert.show();
        }
        else {

            final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            int apStateInt =0;
            Method method = null;
            try {
                // This is the same reflective hotspot check as in the classic path: any failure
                // leaves apStateInt at 0, which is read as off.
                method = manager.getClass().getMethod("getWifiApState");

                apStateInt = (Integer) method.invoke(manager);

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }


            // 12 = hotspot enabling, 13 = hotspot enabled
            boolean apStateBool = (apStateInt == 12 || apStateInt == 13);

            if(apStateBool){
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity2.this);
                alert.setTitle("Infinite Guardian is ON");
                alert.setMessage("Please turn off WiFi Hotspot OR switch off Infinite Guardian in Settings");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();

            }else{
                Bundle bundle = new Bundle();
                bundle.putString("new_data_guardian_watcher", "new_data_guardian_watcher_created");
                mFirebaseAnalytics.logEvent("data_guardian_watcher", bundle);

                NewGuardianWatch(2000000000);
            }
        }
    }

    /**
     * Refresh loop. Usage is (current counter − baseline) for received plus sent bytes, divided by
     * 1024 to get kilobytes. The carried-over lastRXBytes and lastTXBytes are added, and the sum
     * is divided by 1024 again to get megabytes. Example: totals that have risen by 2,621,440
     * bytes with nothing carried over give 2560 KB, then 2.5 MB, shown as "2.50 MB". 1536 MB would
     * show as "1.50 GB".
     */
    private final Runnable mHomeRunnable = new Runnable() {
        @Override
        public void run() {
            double rxBytes,txBytes;

            if( wifiHotspotIsOn ){

                rxBytes = TrafficStats.getMobileRxBytes() - mStartRX;

                txBytes = TrafficStats.getMobileTxBytes() - mStartTX;

            }else{
                rxBytes = TrafficStats.getTotalRxBytes() - mStartRX;

                txBytes = TrafficStats.getTotalTxBytes() - mStartTX;

            }

            double transferedBytes = ( rxBytes + txBytes);
            double transferedBytesdividedRound = transferedBytes/1024.0;
            double transferedBytesBeforeReboot = transferedBytesdividedRound+lastRXBytes+lastTXBytes;

            // Only the session delta is tested for sign below, without the carried-over part. When
            // a current counter is below its baseline, the texts and bar keep their previous
            // values while the loop keeps running.
            final double finalTransferredBytes = transferedBytesBeforeReboot/(1024.0);

            // Negative readings are not shown
            if (transferedBytesdividedRound/1024.0 >= 0) {

                if (finalTransferredBytes > 1024) {

                    home_tv_used_data.setText(String.format("%.2f", finalTransferredBytes / 1024.0)+" GB");
                } else {
                    home_tv_used_data.setText(String.format("%.2f", finalTransferredBytes)+" MB");
                }
                // Colour thresholds are measured against the megabyte limit. With a 100 MB limit,
                // usage above 80 MB turns the text orange. Once the truncated usage exceeds 100,
                // the text turns red and the bar is held at its maximum. Because of the int cast,
                // 100.9 MB still counts as 100 and lands in the orange branch.
                double limit80 = maximumData * 0.8;
                if((int)finalTransferredBytes>maximumData){
                    home_tv_used_data.setTextColor(getResources().getColor(R.color.colorRed));
                    progressBar.setProgress(maximumData);

                }else if(finalTransferredBytes>limit80){
                    home_tv_used_data.setTextColor(getResources().getColor(R.color.colorOrange));

                    progressBar.setProgress((int)finalTransferredBytes);

                }else{
                    progressBar.setProgress((int)finalTransferredBytes);

                }
            }

            // Stopping happens here rather than at once. A run that is already posted still
            // updates one last time; then, with the flag cleared, it resets the bar to the idle
            // full 100.
            if(mKeepRunningHomeRunnableBoolean){
                mHandler.postDelayed(mHomeRunnable, 1000);
            }else{
                progressBar.setMax(100);
                progressBar.setProgress(100);
            }
        }


    };

    /**
     * True only when the current default network is cellular. On Android M and later it checks the
     * transport of the active Network. Earlier versions need the active NetworkInfo to be
     * connected and of TYPE_MOBILE. No connectivity service, or no active network, gives false.
     */
    private boolean isMobileDataOn(){
        Crashlytics.log("MainActivity:isMobileDataOn");
        boolean mobileNwkConnected = false;
        ConnectivityManager connManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connManager.getActiveNetwork();

                if(activeNetwork!= null){
                    NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(activeNetwork);
                    mobileNwkConnected = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            } else {

                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

                if (activeNetwork != null){

                    mobileNwkConnected = (activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);

                }
            }
        }

        return mobileNwkConnected;
    }

    /**
     * Runs the same test as isMobileDataOn but for the WiFi transport. A connected WiFi network
     * makes the hotspot path refuse to start.
     */
    private boolean isWiFiOn(){
        Crashlytics.log("MainActivity:isWiFiOn");
        boolean wiFiConnected = false;
        ConnectivityManager connManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connManager.getActiveNetwork();

                if(activeNetwork!= null){
                    NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(activeNetwork);
                    wiFiConnected = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            } else {

                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

                if (activeNetwork != null){

                    wiFiConnected = (activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);

                }
            }
        }

        return wiFiConnected;
    }
    /**
     * Closes the creation panel and clears it for next time. It empties the input, unticks the
     * hotspot box, hides the soft keyboard for the focused view and moves focus to the usage text
     * so the input does not keep it.
     */
    private void mDismissDialog() {
        editText_user_data_input.setText("");
        hotsopt_checkBox_dialog.setChecked(false);

        editText_user_data_input.clearFocus();

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }catch (NullPointerException e){
                // ignored
            }
        }
        home_tv_used_data.requestFocus();

        new_data_guard_relative_layout.setVisibility(View.INVISIBLE);

    }

    /**
     * Kept as a field so that onDestroy can cancel it before it shows a dialog on a closed screen.
     */
    private CountDownTimer TipDialogCountDownTimer;
    private void showCaseManualRefresh(){
        Crashlytics.log("MainActivity:showCaseManualRefresh");

        // Runs 2000 ms in total with 1000 ms ticks. Only onFinish does any work, so the tip
        // appears two seconds after the timer starts.
        TipDialogCountDownTimer = new CountDownTimer(2000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                final Dialog dialog = new Dialog(MainActivity2.this);

                dialog.setContentView(R.layout.tip_of_the_day_dialog);
                AppCompatButton gotIt = dialog.findViewById(R.id.btn_gotIt_tip_dialog);
                gotIt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // A null window from getWindow() is caught here, and in that case the tip is
                // simply not shown.
                try{
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                }catch (NullPointerException e){
                    // ignored
                }


            }
        }.start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills the bottom app bar, set as the action bar in onCreate, with its menu items.
        getMenuInflater().inflate(R.menu.main_bottom_app_bar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each known item opens its bottom-sheet fragment and consumes the event; any other item
        // falls through to the default handling.
        switch (item.getItemId()) {
            case R.id.bottomMenu:

                MainActivity2MenuBottomNavDrawerFragment bottomNavDrawerFragment = new
                        MainActivity2MenuBottomNavDrawerFragment();
                bottomNavDrawerFragment.show(getSupportFragmentManager(),  bottomNavDrawerFragment.getTag());

                return true;
            case R.id.bottomSettings:

                MainActivity2SettingsBottomNavDrawerFragment bottomSettingsNavDrawerFragment = new
                        MainActivity2SettingsBottomNavDrawerFragment();

                bottomSettingsNavDrawerFragment.show(getSupportFragmentManager(),  bottomSettingsNavDrawerFragment.getTag());

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Pausing cancels pending refreshes and finishes the activity. Any return to the app therefore
     * builds a new instance, which rebuilds its state in onCreate from the running service and
     * preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Crashlytics.log("MainActivity:onPause");
        mHandler.removeCallbacks(mHomeRunnable);
        MainActivity2.this.finish();

    }
    /**
     * Back closes the creation panel first when it is open, and only otherwise closes the screen.
     */
    @Override
    public void onBackPressed() {

        if(new_data_guard_relative_layout.getVisibility()==View.VISIBLE){
            mDismissDialog();
        }else{
            MainActivity2.this.finish();
        }
    }
    /**
     * Cancels the loop and the tip timer and unregisters both receivers. The close receiver is
     * registered only after a watch has started or resumed, so unregistering it can fail, and that
     * failure is caught.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crashlytics.log("MainActivity:onDestroy");
        mHandler.removeCallbacks(mHomeRunnable);

        try{
            unregisterReceiver(CloseDataWatcherBroadcastReceiver);
        }catch (IllegalArgumentException e){
            // Receiver was not registered
        }

        try{
            unregisterReceiver(ContinueDataWatcherBroadcastReceiver);
        }catch (IllegalArgumentException e){
            // Receiver was not registered
        }

        if(TipDialogCountDownTimer!=null){
            TipDialogCountDownTimer.cancel();
        }
    }
}
