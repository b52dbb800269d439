/*
 * Declares the injection entry points for the application object, activities, fragments, an
 * adapter and two pager views. A caller passes the target object in, and the matching injector
 * sets its fields. AppComponentBuilder is the implementation, and an instance is obtained through
 * its Builder's build().
 */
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
import com.ixmeria.temppal.c5_weetag_info.WeeTagInfoFragment;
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
 * methods are overloads of inject, so the argument type alone decides which injector runs.
 */
public interface AppComponent {

    /**
     * The application object's injector receives the BLE-manager and preferences providers; these
     * are the same cached providers handed to the screen injectors.
     */
    void inject(MyApp app);

    /**
     * Java picks the overload from the compile-time type of the argument. A subclass held in a
     * variable of one of the listed types therefore runs that type's injector and gets only that
     * type's fields.
     */
    void inject(BleActivity activity);

    void inject(SplashActivity activity);

    /**
     * Implemented by LoginActivityMembersInjector, which throws NullPointerException for a null
     * activity and sets userSession from the cached preferences provider.
     */
    void inject(LoginActivity activity);

    void inject(ReaderAccountDashboardActivity activity);

    void inject(QuickStartActivity activity);

    void inject(LocationActivity activity);

    void inject(BbtActivity activity);

    void inject(BluetoothSelectManuallyActivity activity);

    void inject(BluetoothQuickPairingActivity activity);

    void inject(AccountInfoActivity activity);

    void inject(BbtHistoryDataActivity activity);

    void inject(MedicineReminderActivity activity);

    void inject(SharingAuthorizationActivity activity);

    void inject(CloudMonitorActivity activity);

    void inject(MonitorAccountActivity activity);

    void inject(SettingFragment fragment);

    void inject(WeeTagInfoFragment fragment);

    void inject(PortraitReaderAccountFragment fragment);

    void inject(LandscapeReaderAccountFragment fragment);

    void inject(AlertSettingsFragment fragment);

    void inject(ReminderSettingsFragment fragment);

    void inject(BbtSettingFragment fragment);

    void inject(DashboardAdapter adapter);

    void inject(ChartPagerView view);

    void inject(ImagePagerView view);

}
