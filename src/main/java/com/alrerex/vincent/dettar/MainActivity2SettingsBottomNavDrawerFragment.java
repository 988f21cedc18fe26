/*
 * A bottom sheet that shows and edits one boolean, "infiniteMeasure", stored in the same
 * preferences file MainActivity uses for watch data. onCreateView reads the stored value into the
 * checkbox, then attaches a listener that writes the new state back whenever the user toggles it.
 */
package com.alrerex.vincent.dettar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class MainActivity2SettingsBottomNavDrawerFragment extends BottomSheetDialogFragment {

    //Preferences
    private static final String MY_SERVICE_DATA_PREFS = "MyServiceDataPrefsFile";

    /**
     * Holds the value read at creation; the listener writes to preferences directly and does not
     * update this field.
     */
    private Boolean infiniteMeasurePref = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_settings_bottomssheet_fragment, container, false);

        final CheckBox infiniteMeasure_checkBox_dialog = v.findViewById(R.id.infiniteMeasure_checkBox_dialog);

        // getContext() can return null for a fragment; when it does, the catch leaves the checkbox
        // at its layout default.
        try{ // get preference on infinite measuring
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(MY_SERVICE_DATA_PREFS, Context.MODE_PRIVATE);
            infiniteMeasurePref = sharedPreferences.getBoolean("infiniteMeasure", false);
            if(infiniteMeasurePref){
                infiniteMeasure_checkBox_dialog.setChecked(true);
            }else{
                infiniteMeasure_checkBox_dialog.setChecked(false);
            }
        } catch (NullPointerException e){ }

        // The listener is attached after the initial setChecked, so loading the stored value does
        // not trigger a write.
        infiniteMeasure_checkBox_dialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //if check box is checked, save this preference
                try{
                    // Both branches write the same key, and apply saves asynchronously. If the
                    // context is null during a toggle, the catch drops the change without notice.
                    if(isChecked){
                        SharedPreferences settingsPreferences = getContext().getSharedPreferences(MY_SERVICE_DATA_PREFS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settingsPreferences.edit();
                        editor.putBoolean("infiniteMeasure", true); // true when checked
                        editor.apply();

                    }else {
                        //if check box is unchecked, save this preference
                        SharedPreferences settingsPreferences = getContext().getSharedPreferences(MY_SERVICE_DATA_PREFS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settingsPreferences.edit();
                        editor.putBoolean("infiniteMeasure", false);
                        editor.apply();
                    }
                } catch (NullPointerException e){ }


            }
        });

        return v;
    }
}
