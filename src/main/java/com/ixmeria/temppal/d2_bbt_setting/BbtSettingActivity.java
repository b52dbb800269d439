/*
 * Shows the BBT settings screen by inflating its layout and putting a new BbtSettingFragment,
 * given the intent extras, into its frame.
 */
package com.ixmeria.temppal.d2_bbt_setting;

import android.os.Bundle;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;

public class BbtSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbt_setting);

        BbtSettingFragment bbtSettingFragment = new BbtSettingFragment();
        // The fragment reads the user's login name from these arguments, so the launching intent
        // must carry it.
        bbtSettingFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction()
                .replace(R.id.bbt_setting_frameLayout, bbtSettingFragment)
                .commit();
    }

}
