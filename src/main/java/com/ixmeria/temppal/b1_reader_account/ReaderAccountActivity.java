package com.ixmeria.temppal.b1_reader_account;

import android.os.Bundle;
import android.view.WindowManager;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;

public class ReaderAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The portrait and landscape layouts hold different fragments under one id, so the fragment
        // saved in one orientation is not restored into the other: each turn builds its own.
        super.onCreate(null);
        setContentView(R.layout.activity_reader_account);
        // Keeps the display on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
