package com.ixmeria.temppal.a0_not_in_doc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.service.AppPreferences;

import javax.inject.Inject;

/**
 * The quick start guide. Its check box stores whether the launcher skips it next time; the
 * button goes on to the dashboard (or back to it, when the dashboard opened the guide).
 */
public class QuickStartActivity extends BaseActivity {
    @Inject
    AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_start);
        MyApp.getAppComponent().inject(this);

        final CheckBox skipCheckBox = (CheckBox) findViewById(R.id.quick_start_skip_checkbox);
        skipCheckBox.setChecked(prefs.getSkipQuickStart());
        findViewById(R.id.quick_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.setSkipQuickStart(skipCheckBox.isChecked());
                if (isTaskRoot()) {
                    startActivity(new Intent(QuickStartActivity.this, ReaderAccountDashboardActivity.class));
                }
                finish();
            }
        });
    }
}
