/*
 * Shows an animated splash logo and, once the animation ends, sends the user either to the
 * tutorial on first use or to the main screen. The choice rests on the firstAppUse flag in the
 * first-use preferences, which TutorialActivity sets to false when the user finishes it.
 */
package com.alrerex.vincent.dettar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;

public class SplashActivity extends AppCompatActivity {

    private static final String MY_FIRST_USE_DATA_PREFS = "MyFirstUseDataPrefsFile";

    // Initialise UI elements
    private ImageView protocol_logo;

    // UI animation objects
    private Animation animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_layout);

        // UI elements instantiation
        protocol_logo = findViewById(R.id.protocol_logo);

        // Log a custom event
        Crashlytics.log("SplashActivity:onCreate");

        // Create and set an animation to the UI element
        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation);
        protocol_logo.startAnimation(animation);
        // Navigation waits for onAnimationEnd, so the splash stays up for the full length of
        // R.anim.animation.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Check if this is the first App use
                SharedPreferences prefs = getSharedPreferences(MY_FIRST_USE_DATA_PREFS, MODE_PRIVATE);
                // A missing key defaults to true, so a fresh install with no stored flag always
                // lands in the tutorial.
                boolean firstAppUse = prefs.getBoolean("firstAppUse", true);

                if (firstAppUse){
                    Intent intent = new Intent(SplashActivity.this, TutorialActivity.class);
                    startActivity(intent);
                    // finish() removes the splash from the back stack, so pressing back on the
                    // next screen does not return here.
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity2.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
