/*
 * Hosts the alert settings screen. It loads the layout and places an AlertSettingsFragment in its
 * frame, handing over this activity's intent extras.
 */
package com.ixmeria.temppal.c3_alert;

import android.os.Bundle;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;

public class AlertActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        // Display the fragment as the main content.
        AlertSettingsFragment AlertSettingsFragment = new AlertSettingsFragment();
        // The fragment reads the login name from these arguments in its onCreate, so they must be
        // set before the commit.
        AlertSettingsFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(R.id.alert_frame_layout, AlertSettingsFragment)
                .commit();

    }
}
