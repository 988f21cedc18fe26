/*
 * Supplies the tutorial ViewPager with its slides. Three parallel arrays hold each slide's image,
 * heading and body text. instantiateItem inflates a slide layout, fills it from index position and
 * adds it to the container. destroyItem removes that view again when the pager discards the page.
 */
package com.alrerex.vincent.dettar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

public class TutorialSliderAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater layoutInflater;

    public TutorialSliderAdapter(Context context){
        this.context = context;
    }

    // Arrays for tutorial content
    public int[] slide_images = {
            R.drawable.tutorial_image1_happy,
            R.drawable.tutorial_image2_tongue,
            R.drawable.tutorial_add,
            R.drawable.tutorial_data_guardian,
            R.drawable.tutorial_notification,
            R.drawable.tutorial_image3_wink
    };

    /**
     * All three arrays are read with the same position, so they must stay the same length; an
     * extra heading would make instantiateItem throw ArrayIndexOutOfBoundsException.
     */
    public String[] slide_headings = {
            "Welcome",
            "How to use",
            "New data guardian",
            "Set usage limit",
            "You did it!",
            "Enjoy!"
    };

    public String[] slide_sub_texts = {
            "Detter is an awesome real-time data usage monitoring tool that accurately measures the data your device uses. Keeping you updated, so you don't accidentally lose your data or worse airtime.",
            "This app is reliable and very easy to use. You simply have to follow these steps",
            "To create a new data guardian simply press the add button shown in the picture and...",
            "In the window that appears input the number of MB (MegaBytes) to set your data usage limit for the session. \nThen press CREATE.",
            "Now go surf the web until your soul is satisfied. Detter will give you real-time updates on how much data you have used so far through a smart notification.",
            "When you have reached the data usage limit you set, a data guardian alert will let you know."
    };

    @Override
    public int getCount() {
        // The page count comes from the headings alone; six headings give pages 0 to 5, which
        // TutorialActivity's dot count and last-page check assume.
        return slide_headings.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // This holds because instantiateItem returns the inflated view itself as the page key.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false so that the view can be added explicitly below; the same view is
        // then both displayed and returned as the key.
        View view = layoutInflater.inflate(R.layout.activity_tutorial_slide_layout, container, false);

        ImageView slideImageView = view.findViewById(R.id.tutorial_slide_images);
        TextView slideHeading = view.findViewById(R.id.tutorial_slide_heading_tv);
        TextView slideSubText = view.findViewById(R.id.tutorial_slide_subText_tv);

        slideImageView.setImageResource(slide_images[position]);
        slideHeading.setText(slide_headings[position]);
        slideSubText.setText(slide_sub_texts[position]);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the slide layout's root to be a RelativeLayout; any other root type
        // would throw ClassCastException here.
        container.removeView((RelativeLayout)object);
    }
}
