/*
 * Shows the device info screen by loading the activity layout and putting a WeeTagInfoFragment in
 * its container.
 */
package com.ixmeria.temppal.c5_weetag_info;

import android.os.Bundle;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;

public class WeeTagInfoActivity extends BaseActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weetag_info);

        WeeTagInfoFragment fragment = new WeeTagInfoFragment();
        // The intent's extras become the fragment's arguments, and the fragment reads the user
        // login name from them, so the launching intent must carry extras.
        fragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(R.id.weetag_fragment, fragment).commit();
    }
}
