/*
 * Hosts SettingFragment in the settings layout and forwards the launching intent's extras as the
 * fragment's arguments. On recreation it returns early, because the fragment manager restores the
 * fragment that was already added.
 */
package com.ixmeria.temppal.c2_setting;

import android.os.Bundle;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;

public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        if (savedInstanceState != null) {
            return;
        }

        SettingFragment settingFragment = new SettingFragment();
        // The extras must carry the login name under INTENT_USER_LOGIN_NAME_KEY, because
        // SettingFragment reads it in onCreate.
        settingFragment.setArguments(getIntent().getExtras());

        getFragmentManager().beginTransaction()
                .replace(R.id.setting_frameLayout, settingFragment)
                .commit();
    }
}
