/*
 * Runs a six-page onboarding carousel made of a ViewPager backed by TutorialSliderAdapter, a row
 * of dot indicators, and Back/Next buttons. Page changes flow through viewListener, which rebuilds
 * the dots, records mCurrentPage and relabels the buttons. The buttons move the pager relative to
 * mCurrentPage. Pressing Next on the last page stores firstAppUse=false, which SplashActivity
 * checks, and opens the main screen.
 */
package com.alrerex.vincent.dettar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TutorialActivity extends AppCompatActivity {

    private static final String MY_FIRST_USE_DATA_PREFS = "MyFirstUseDataPrefsFile";

    // UI elements
    private Button tutorial_btn_back, tutorial_btn_next;

    private FirebaseAnalytics mFirebaseAnalytics;

    // Adapter class
    private TutorialSliderAdapter tutorialSliderAdapter;

    // UI elements
    private LinearLayout tutorial_DotsLinearLayout;
    private ViewPager tutorial_SlideViewPager;
    /**
     * Recreated on every page change; its length of 6 must match the adapter's slide count, since
     * onPageSelected treats index length-1 as the last page.
     */
    private TextView[] mDots;

    // Variables for functionality
    private int mCurrentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // UI elements references
        tutorial_SlideViewPager = findViewById(R.id.tutorial_slide_viewPager);
        tutorial_DotsLinearLayout = findViewById(R.id.tutorial_dots_linear_layout);
        tutorial_btn_back = findViewById(R.id.tutorial_btn_back);
        tutorial_btn_next = findViewById(R.id.tutorial_btn_next);

        // Log a custom event
        Crashlytics.log("TutorialActivity:onCreate");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialise the adapter
        tutorialSliderAdapter = new TutorialSliderAdapter(this);
        tutorial_SlideViewPager.setAdapter(tutorialSliderAdapter);

        // Add dots slide indicator
        addDotsIndicator(0);

        // Setup listener
        tutorial_SlideViewPager.addOnPageChangeListener(viewListener);

        // Setup listeners
        tutorial_btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 5 is the last of the six slides; this literal must change together with
                // the adapter arrays and the dot count.
                if(mCurrentPage == 5){

                    // Log a custom event
                    Crashlytics.log("TutorialActivity:onClickFinish");

                    SharedPreferences prefs = getSharedPreferences(MY_FIRST_USE_DATA_PREFS, MODE_PRIVATE);

                    // Save to offline storage that first time login is done
                    SharedPreferences.Editor data_editor = prefs.edit();
                    data_editor.putBoolean("firstAppUse", false);
                    // Once this is stored, SplashActivity skips the tutorial on later launches,
                    // and finish() keeps the tutorial off the back stack.
                    data_editor.apply();

                    Intent intent = new Intent(TutorialActivity.this, MainActivity2.class);
                    startActivity(intent);
                    finish();
                } else {
                    // On pages 0 to 4, Next advances one slide; the resulting onPageSelected call
                    // then updates mCurrentPage and the dots.
                    tutorial_SlideViewPager.setCurrentItem(mCurrentPage + 1);
                }
            }
        });

        tutorial_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Log a custom event
                Crashlytics.log("TutorialActivity:onClickBack");

                // On page 0 onPageSelected makes Back invisible, so this normally runs only from
                // page 1 or later.
                tutorial_SlideViewPager.setCurrentItem(mCurrentPage - 1);
            }
        });
    }

    // Rebuild the dot indicators and highlight the current page
    public void addDotsIndicator(int position){

        // Indicators are rebuilt from scratch on each call: old views are removed, six grey
        // bullets are added, then the one at position is recolored. Example: position 2 gives
        // grey, grey, primary, grey, grey, grey. The position must lie in 0..5.
        mDots = new TextView[6];

        tutorial_DotsLinearLayout.removeAllViews();

        for(int i = 0; i < mDots.length; i++){
            mDots[i] = new TextView(this);
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextSize(35);
            mDots[i].setTextColor(getResources().getColor(R.color.colorDotGrey));

            tutorial_DotsLinearLayout.addView(mDots[i]);
        }

        if(mDots.length > 0){
            mDots[position].setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    ViewPager.OnPageChangeListener viewListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {

            addDotsIndicator(i);
            // mCurrentPage stays 0 until the first page change; both button handlers compute their
            // target page from it.
            mCurrentPage = i;

            // Button state per page: the first page hides Back, the last page (index 5) shows
            // FINISH, and every other page shows BACK and NEXT.
            if(i == 0){
                tutorial_btn_back.setVisibility(View.INVISIBLE);
                tutorial_btn_next.setVisibility(View.VISIBLE);
                tutorial_btn_next.setText("NEXT");
            } else if(i == mDots.length - 1){
                tutorial_btn_back.setVisibility(View.VISIBLE);
                tutorial_btn_next.setVisibility(View.VISIBLE);

                tutorial_btn_back.setText("BACK");
                tutorial_btn_next.setText("FINISH");
            } else {
                tutorial_btn_back.setVisibility(View.VISIBLE);
                tutorial_btn_next.setVisibility(View.VISIBLE);

                tutorial_btn_back.setText("BACK");
                tutorial_btn_next.setText("NEXT");
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
