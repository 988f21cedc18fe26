/*
 * A bottom sheet that shows the app menu (the same menu MainActivity puts in its toolbar) in a
 * NavigationView. Each entry does what MainActivity.onOptionsItemSelected does for it, then the
 * sheet closes.
 */
package com.alrerex.vincent.dettar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.navigation.NavigationView;

public class MainActivity2MenuBottomNavDrawerFragment extends BottomSheetDialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the bottom sheet dialog adds the returned view itself.
        View v = inflater.inflate(R.layout.bottom_menu_bottomssheet_fragment, container, false);

        // The cast needs the layout's root element to be a NavigationView, otherwise it throws
        // ClassCastException.
        NavigationView navigationView = (NavigationView) v;
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                // Logs the chosen entry's title, so crash reports show which menu entry ran last.
                Crashlytics.log("MainActivity2:Menu" + item.getTitle());
                if (id == R.id.Tutorial) {
                    startActivity(new Intent(getActivity(), TutorialActivity.class));
                } else if (id == R.id.TermsOfService) {
                    openPage("https://vendor.example/dataguardian/terms-of-service");
                } else if (id == R.id.PrivacyPolicy) {
                    openPage("https://vendor.example/dataguardian/privacy-policy");
                } else if (id == R.id.RateUs) {
                    // The package name is the store listing id for both the market link and the
                    // web link.
                    final String appName = getActivity().getPackageName();
                    // Without a store app the market link fails, and the web store page opens instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                    }
                } else if (id == R.id.Attributions || id == R.id.About) {
                    openPage("https://vendor.example/dataguardian");
                } else if (id == R.id.toolBarExitApp) {
                    // Finishes the host activity. The sheet is still dismissed on the next step.
                    getActivity().finish();
                }
                // Every entry, including one with an id not handled above, closes the sheet.
                // Returning true marks the item as handled.
                dismiss();
                return true;
            }
        });

        return v;
    }

    private void openPage(String address) {
        // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
        // browsable context.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(browserIntent);
    }
}
