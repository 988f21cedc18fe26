/*
 * Robolectric tests for launch routing and the tutorial. SplashActivity waits out its animation
 * and then opens TutorialActivity while the firstAppUse flag in MyFirstUseDataPrefsFile is unset,
 * and MainActivity2 once the flag is false. The tutorial test pages through all six slides forward
 * and back, checking the dots, the button labels and the back button's visibility. Finishing the
 * tutorial leads to the home screen and makes the next launch skip the tutorial.
 */
package com.alrerex.vincent.dettar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static String launchAndWaitForTheAnimation() {
        // Three seconds of looper time are enough for the splash delay, after which the splash is
        // finishing and has started its next activity.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstLaunchOpensTheTutorialAndLaterLaunchesTheHomeScreen() {
        // A fresh prefs file has no firstAppUse entry, so the first launch goes to the tutorial.
        assertEquals(TutorialActivity.class.getName(), launchAndWaitForTheAnimation());

        RuntimeEnvironment.getApplication().getSharedPreferences("MyFirstUseDataPrefsFile", Context.MODE_PRIVATE)
                .edit().putBoolean("firstAppUse", false).commit();
        assertEquals(MainActivity2.class.getName(), launchAndWaitForTheAnimation());
    }

    @Test
    public void tutorialPagesSixSlidesAndFinishSkipsItOnTheNextLaunch() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_slide_viewPager);
        LinearLayout dots = tutorial.findViewById(R.id.tutorial_dots_linear_layout);
        Button back = tutorial.findViewById(R.id.tutorial_btn_back);
        Button next = tutorial.findViewById(R.id.tutorial_btn_next);
        int primary = tutorial.getResources().getColor(R.color.colorPrimary);

        // Six pages with six dots. The dot for the current page is drawn in the primary color, and
        // the back button stays hidden on the first page.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());
        assertEquals(primary, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, back.getVisibility());
        TextView heading = pager.getChildAt(0).findViewById(R.id.tutorial_slide_heading_tv);
        assertEquals("Welcome", heading.getText().toString());
        assertTrue(((ImageView) pager.getChildAt(0).findViewById(R.id.tutorial_slide_images)).getDrawable() instanceof BitmapDrawable);

        // Each next click moves one page forward and colors that page's dot. On the last page the
        // next button reads FINISH.
        for (int page = 1; page <= 5; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
            assertEquals(primary, ((TextView) dots.getChildAt(page)).getCurrentTextColor());
            assertEquals(View.VISIBLE, back.getVisibility());
        }
        assertEquals("FINISH", next.getText().toString());

        // Back from the last page goes to page 4, where the label returns to NEXT. Four more back
        // clicks reach page 0, which hides the back button again.
        back.performClick();
        assertEquals(4, pager.getCurrentItem());
        assertEquals("NEXT", next.getText().toString());
        back.performClick();
        back.performClick();
        back.performClick();
        back.performClick();
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertFalse(tutorial.isFinishing());

        for (int page = 1; page <= 5; page++) {
            next.performClick();
        }
        // Next on the last page finishes the tutorial and opens MainActivity2. The launch that
        // follows then skips the tutorial, so finishing must record first use.
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(MainActivity2.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity2.class.getName(), launchAndWaitForTheAnimation());
    }
}
