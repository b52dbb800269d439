package com.ixmeria.temppal.component;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothQuickPairingActivity;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothSelectManuallyActivity;
import com.ixmeria.temppal.a0_not_in_doc.QuickStartActivity;
import com.ixmeria.temppal.a0_not_in_doc.SplashActivity;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardAdapter;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.a2_login.LoginActivity;
import com.ixmeria.temppal.activity.BleActivity;
import com.ixmeria.temppal.b1_reader_account.fragments.LandscapeReaderAccountFragment;
import com.ixmeria.temppal.b1_reader_account.fragments.PortraitReaderAccountFragment;
import com.ixmeria.temppal.b1_reader_account.pager.ChartPagerView;
import com.ixmeria.temppal.b1_reader_account.pager.ImagePagerView;
import com.ixmeria.temppal.b2_account_info.AccountInfoActivity;
import com.ixmeria.temppal.b4_location.LocationActivity;
import com.ixmeria.temppal.c2_setting.SettingFragment;
import com.ixmeria.temppal.c3_alert.AlertSettingsFragment;
import com.ixmeria.temppal.c4_medicine_reminder.MedicineReminderActivity;
import com.ixmeria.temppal.c4_medicine_reminder.ReminderSettingsFragment;
import com.ixmeria.temppal.c5_weetag_info.WeetagInfoFragment;
import com.ixmeria.temppal.bbt.BbtActivity;
import com.ixmeria.temppal.d2_bbt_setting.BbtSettingFragment;
import com.ixmeria.temppal.d4_bbt_history_data.BbtHistoryDataActivity;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivity;
import com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivity;
import com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivity;

/**
 * One inject method per target class, each filling that object's injected fields.
 * AppComponentBuilder implements every method through its own injector. Adding a target therefore
 * needs a method here plus an injector field, a step in initialize and an override there. The
 * methods have distinct names, so the argument type alone decides which injector runs.
 */
public interface AppComponent {

    /**
     * MyApp receives the BleManager and AppPreferences providers' values.
     */
    void injectApp(MyApp app);

    void injectBleActivity(BleActivity activity);

    void injectSplashActivity(SplashActivity activity);

    /**
     * LoginActivity receives only AppPreferences, into userSession.
     */
    void injectLoginActivity(LoginActivity activity);

    void injectReaderAccountDashboardActivity(ReaderAccountDashboardActivity activity);

    void injectQuickStartActivity(QuickStartActivity activity);

    void injectLocationActivity(LocationActivity activity);

    void injectBbtActivity(BbtActivity activity);

    void injectBluetoothSelectManuallyActivity(BluetoothSelectManuallyActivity activity);

    void injectBluetoothQuickPairingActivity(BluetoothQuickPairingActivity activity);

    void injectAccountInfoActivity(AccountInfoActivity activity);

    void injectBbtHistoryDataActivity(BbtHistoryDataActivity activity);

    void injectMedicineReminderActivity(MedicineReminderActivity activity);

    void injectSharingAuthorizationActivity(SharingAuthorizationActivity activity);

    void injectCloudMonitorActivity(CloudMonitorActivity activity);

    void injectMonitorAccountActivity(MonitorAccountActivity activity);

    void injectSettingFragment(SettingFragment fragment);

    void injectWeetagInfoFragment(WeetagInfoFragment fragment);

    void injectPortraitReaderAccountFragment(PortraitReaderAccountFragment fragment);

    void injectLandscapeReaderAccountFragment(LandscapeReaderAccountFragment fragment);

    void injectAlertSettingsFragment(AlertSettingsFragment fragment);

    void injectReminderSettingsFragment(ReminderSettingsFragment fragment);

    void injectBbtSettingFragment(BbtSettingFragment fragment);

    void injectDashboardAdapter(DashboardAdapter adapter);

    void injectChartPagerView(ChartPagerView view);

    void injectImagePagerView(ImagePagerView view);

}
