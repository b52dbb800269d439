/*
 * Hosts the medicine reminder settings. After injection it loads the user named in the intent
 * extra and shows a ReminderSettingsFragment with the same extras. On each resume it starts a
 * login-status check for that user, and all such checks are released in onDestroy.
 */
package com.ixmeria.temppal.c4_medicine_reminder;

import android.os.Bundle;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.RealmDataStore;

import rx.subscriptions.CompositeSubscription;

public class MedicineReminderActivity extends BaseActivity {

    private RealmKiiUser currentUser;

    AppPreferences sessionManager;

    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onResume, which reads the injected sessionManager.
        MyApp.getAppComponent().inject(this);

        setContentView(R.layout.activity_medicine_reminder);
        String userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        // Loaded once here. onResume reads its login name, so the extra has to name a stored user.
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName);

        // Display the fragment as the main content.
        ReminderSettingsFragment reminderSettingsFragment = new ReminderSettingsFragment();
        reminderSettingsFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(R.id.remind_frame_layout, reminderSettingsFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume adds another subscription; all of them are unsubscribed together when the
        // activity is destroyed.
        subscriptions.add(CacheHelper.INSTANCE.checkLoginStatus(this, currentUser.getLoginName(), sessionManager.getReaderUserId()));
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
