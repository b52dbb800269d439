package com.ixmeria.temppal.component;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.MyAppMembersInjector;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothQuickPairingActivity;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothQuickPairingActivityMembersInjector;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothSelectManuallyActivity;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothSelectManuallyActivityMembersInjector;
import com.ixmeria.temppal.a0_not_in_doc.QuickStartActivity;
import com.ixmeria.temppal.a0_not_in_doc.QuickStartActivityMembersInjector;
import com.ixmeria.temppal.a0_not_in_doc.SplashActivity;
import com.ixmeria.temppal.a0_not_in_doc.SplashActivityMembersInjector;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardAdapter;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardAdapterMembersInjector;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivityMembersInjector;
import com.ixmeria.temppal.a2_login.LoginActivity;
import com.ixmeria.temppal.a2_login.LoginActivityMembersInjector;
import com.ixmeria.temppal.activity.BleActivity;
import com.ixmeria.temppal.activity.BleActivityMembersInjector;
import com.ixmeria.temppal.b1_reader_account.fragments.LandscapeReaderAccountFragment;
import com.ixmeria.temppal.b1_reader_account.fragments.LandscapeReaderAccountFragmentMembersInjector;
import com.ixmeria.temppal.b1_reader_account.fragments.PortraitReaderAccountFragment;
import com.ixmeria.temppal.b1_reader_account.fragments.PortraitReaderAccountFragmentMembersInjector;
import com.ixmeria.temppal.b1_reader_account.pager.ChartPagerView;
import com.ixmeria.temppal.b1_reader_account.view.ChartPagerViewMembersInjector;
import com.ixmeria.temppal.b1_reader_account.pager.ImagePagerView;
import com.ixmeria.temppal.b1_reader_account.view.ImagePagerViewMembersInjector;
import com.ixmeria.temppal.b2_account_info.AccountInfoActivity;
import com.ixmeria.temppal.b2_account_info.AccountInfoActivityMembersInjector;
import com.ixmeria.temppal.b4_location.LocationActivity;
import com.ixmeria.temppal.b4_location.LocationActivityMembersInjector;
import com.ixmeria.temppal.c2_setting.SettingFragment;
import com.ixmeria.temppal.c2_setting.SettingFragmentMembersInjector;
import com.ixmeria.temppal.c3_alert.AlertSettingsFragment;
import com.ixmeria.temppal.c3_alert.AlertSettingsFragmentMembersInjector;
import com.ixmeria.temppal.c4_medicine_reminder.MedicineReminderActivity;
import com.ixmeria.temppal.c4_medicine_reminder.MedicineReminderActivityMembersInjector;
import com.ixmeria.temppal.c4_medicine_reminder.ReminderSettingsFragment;
import com.ixmeria.temppal.c4_medicine_reminder.ReminderSettingsFragmentMembersInjector;
import com.ixmeria.temppal.c5_weetag_info.WeetagInfoFragment;
import com.ixmeria.temppal.c5_weetag_info.WeetagInfoFragmentMembersInjector;
import com.ixmeria.temppal.bbt.BbtActivity;
import com.ixmeria.temppal.bbt.BbtActivityMembersInjector;
import com.ixmeria.temppal.d2_bbt_setting.BbtSettingFragment;
import com.ixmeria.temppal.d2_bbt_setting.BbtSettingFragmentMembersInjector;
import com.ixmeria.temppal.d4_bbt_history_data.BbtHistoryDataActivity;
import com.ixmeria.temppal.d4_bbt_history_data.BbtHistoryDataActivityMembersInjector;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivity;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivityMembersInjector;
import com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivity;
import com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivityMembersInjector;
import com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivity;
import com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivityMembersInjector;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.LocationTracker;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.ixmeria.temppal.service.TemperatureSyncManager;
import com.ixmeria.temppal.module.ClientFactory;
import com.ixmeria.temppal.module.ClientModule;
import com.ixmeria.temppal.module.FormatterFactory;
import com.ixmeria.temppal.module.FormatterModule;
import com.ixmeria.temppal.module.NetworkFactory;
import com.ixmeria.temppal.module.NetworkModule;
import com.ixmeria.temppal.module.PreferencesFactory;
import com.ixmeria.temppal.module.PreferencesModule;
import com.ixmeria.temppal.module.StorageFactory;
import com.ixmeria.temppal.module.StorageModule;

/**
 * Only Builder.build() creates this class, and only after all five modules are set. Every provider
 * and injector is built once in initialize and reused for each inject call.
 */
public final class AppComponentBuilder implements AppComponent {

    private javax.a.a_2<BleManager> bleManagerProvider;
    private javax.a.a_2<AppPreferences> appPreferencesProvider;
    private b.a_2<MyApp> appMembersInjector;
    private javax.a.a_2<LocationTracker> locationTrackerProvider;
    private b.a_2<BleActivity> bleActivityMembersInjector;
    private b.a_2<SplashActivity> splashActivityMembersInjector;
    private b.a_2<LoginActivity> loginActivityMembersInjector;
    private javax.a.a_2<TemperatureAlertManager> temperatureAlertManagerProvider;
    private javax.a.a_2<TemperatureSyncManager> temperatureSyncManagerProvider;
    private b.a_2<ReaderAccountDashboardActivity> readerAccountDashboardActivityMembersInjector;
    private b.a_2<QuickStartActivity> quickStartActivityMembersInjector;
    private b.a_2<LocationActivity> locationActivityMembersInjector;
    private b.a_2<BbtActivity> bbtActivityMembersInjector;
    private b.a_2<BluetoothSelectManuallyActivity> bluetoothSelectManuallyActivityMembersInjector;
    private b.a_2<BluetoothQuickPairingActivity> bluetoothQuickPairingActivityInjector;
    private b.a_2<AccountInfoActivity> accountInfoActivityInjector;
    private b.a_2<BbtHistoryDataActivity> bbtHistoryDataActivityMembersInjector;
    private b.a_2<MedicineReminderActivity> medicineReminderActivityMembersInjector;
    private b.a_2<SharingAuthorizationActivity> sharingAuthorizationActivityInjector;
    private b.a_2<CloudMonitorActivity> cloudMonitorActivityMembersInjector;
    private b.a_2<MonitorAccountActivity> monitorAccountActivityInjector;
    private b.a_2<SettingFragment> settingFragmentInjector;
    private b.a_2<WeetagInfoFragment> weetagInfoFragmentInjector;
    private b.a_2<PortraitReaderAccountFragment> portraitReaderAccountFragmentInjector;
    private b.a_2<LandscapeReaderAccountFragment> landscapeReaderAccountFragmentInjector;
    private b.a_2<AlertSettingsFragment> alertSettingsFragmentMembersInjector;
    private b.a_2<ReminderSettingsFragment> reminderSettingsFragmentMembersInjector;
    private b.a_2<BbtSettingFragment> bbtSettingFragmentMembersInjector;
    private b.a_2<DashboardAdapter> dashboardAdapterMembersInjector;
    private b.a_2<ChartPagerView> chartPagerInjector;
    private b.a_2<ImagePagerView> imagePagerInjector;

    /**
     * The modules are read once, during construction. Setting another module on the Builder
     * afterwards does not affect a component already built.
     */
    private AppComponentBuilder(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters: each create call receives a provider field's value at that moment. A provider
     * assigned after the injector that uses it would be passed as null. For example,
     * appPreferencesProvider is set before the Login, Splash and MyApp injectors, and
     * temperatureAlertManagerProvider and temperatureSyncManagerProvider are set before the
     * dashboard injector.
     */
    private void initialize(final Builder builder) {

        // bleManagerProvider comes from storageModule's factory. Go by field types, not module
        // names, when tracing where a dependency comes from.
        this.bleManagerProvider = b.a.a_2.b(StorageFactory.create(builder.storageModule));

        this.appPreferencesProvider = b.a.a_2.b(PreferencesFactory.create(builder.preferencesModule));

        // Needs both bleManagerProvider and appPreferencesProvider, so it must follow both
        // assignments above.
        this.appMembersInjector = MyAppMembersInjector.create(bleManagerProvider, appPreferencesProvider);

        // locationTrackerProvider is built from networkModule and must exist before the Ble,
        // location, Bluetooth and dashboard injectors.
        this.locationTrackerProvider = b.a.a_2.b(NetworkFactory.create(builder.networkModule));

        this.bleActivityMembersInjector = BleActivityMembersInjector.create(bleManagerProvider, locationTrackerProvider);

        this.splashActivityMembersInjector = SplashActivityMembersInjector.create(appPreferencesProvider);

        this.loginActivityMembersInjector = LoginActivityMembersInjector.create(appPreferencesProvider);

        // TemperatureAlertManager comes from clientModule and TemperatureSyncManager from
        // formatterModule.
        this.temperatureAlertManagerProvider = b.a.a_2.b(ClientFactory.create(builder.clientModule));
        this.temperatureSyncManagerProvider = b.a.a_2.b(FormatterFactory.create(builder.formatterModule));
        // The dashboard injector uses all five providers, so it is the earliest point at which
        // every one of them is needed.
        this.readerAccountDashboardActivityMembersInjector =
                ReaderAccountDashboardActivityMembersInjector.create(
                        appPreferencesProvider,
                        temperatureAlertManagerProvider,
                        locationTrackerProvider,
                        bleManagerProvider,
                        temperatureSyncManagerProvider);
        this.quickStartActivityMembersInjector = QuickStartActivityMembersInjector.create(appPreferencesProvider);
        this.locationActivityMembersInjector = LocationActivityMembersInjector.create(locationTrackerProvider);
        this.bbtActivityMembersInjector = BbtActivityMembersInjector.create(appPreferencesProvider, bleManagerProvider);
        this.bluetoothSelectManuallyActivityMembersInjector = BluetoothSelectManuallyActivityMembersInjector.create(bleManagerProvider, locationTrackerProvider);
        this.bluetoothQuickPairingActivityInjector = BluetoothQuickPairingActivityMembersInjector.create(bleManagerProvider, locationTrackerProvider);
        this.accountInfoActivityInjector = AccountInfoActivityMembersInjector.create(appPreferencesProvider);
        this.bbtHistoryDataActivityMembersInjector = BbtHistoryDataActivityMembersInjector.create(appPreferencesProvider);
        this.medicineReminderActivityMembersInjector = MedicineReminderActivityMembersInjector.create(appPreferencesProvider);
        this.sharingAuthorizationActivityInjector = SharingAuthorizationActivityMembersInjector.create(appPreferencesProvider);
        this.cloudMonitorActivityMembersInjector = CloudMonitorActivityMembersInjector.create(temperatureAlertManagerProvider);
        this.monitorAccountActivityInjector = MonitorAccountActivityMembersInjector.create(temperatureAlertManagerProvider);
        this.settingFragmentInjector =
                SettingFragmentMembersInjector.create(
                        appPreferencesProvider,
                        bleManagerProvider,
                        temperatureSyncManagerProvider);
        this.weetagInfoFragmentInjector = WeetagInfoFragmentMembersInjector.create(bleManagerProvider);
        this.portraitReaderAccountFragmentInjector =
                PortraitReaderAccountFragmentMembersInjector.create(
                        appPreferencesProvider,
                        bleManagerProvider,
                        temperatureAlertManagerProvider,
                        locationTrackerProvider,
                        temperatureSyncManagerProvider);
        this.landscapeReaderAccountFragmentInjector = LandscapeReaderAccountFragmentMembersInjector.create(bleManagerProvider);
        this.alertSettingsFragmentMembersInjector =
                AlertSettingsFragmentMembersInjector.create(
                        temperatureAlertManagerProvider, appPreferencesProvider);
        this.reminderSettingsFragmentMembersInjector =
                ReminderSettingsFragmentMembersInjector.create(
                        appPreferencesProvider);
        this.bbtSettingFragmentMembersInjector =
                BbtSettingFragmentMembersInjector.create(
                        appPreferencesProvider, bleManagerProvider);
        this.dashboardAdapterMembersInjector = DashboardAdapterMembersInjector.create(bleManagerProvider);
        this.chartPagerInjector =
                ChartPagerViewMembersInjector.create(
                        bleManagerProvider, temperatureAlertManagerProvider);
        this.imagePagerInjector = ImagePagerViewMembersInjector.create(temperatureAlertManagerProvider);
    }

    /**
     * Each inject method only forwards to its injector. For LoginActivity a null instance throws
     * NullPointerException.
     */
    @Override
    public void injectApp(MyApp app) {
        appMembersInjector.bh(app);
    }

    @Override
    public void injectBleActivity(BleActivity activity) {
        bleActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectSplashActivity(SplashActivity activity) {
        splashActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectLoginActivity(LoginActivity activity) {
        loginActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectReaderAccountDashboardActivity(ReaderAccountDashboardActivity activity) {
        readerAccountDashboardActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectQuickStartActivity(QuickStartActivity activity) {
        quickStartActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectLocationActivity(LocationActivity activity) {
        locationActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectBbtActivity(BbtActivity activity) {
        bbtActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectBluetoothSelectManuallyActivity(BluetoothSelectManuallyActivity activity) {
        bluetoothSelectManuallyActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectBluetoothQuickPairingActivity(BluetoothQuickPairingActivity activity) {
        bluetoothQuickPairingActivityInjector.bh(activity);
    }

    @Override
    public void injectAccountInfoActivity(AccountInfoActivity activity) {
        accountInfoActivityInjector.bh(activity);
    }

    @Override
    public void injectBbtHistoryDataActivity(BbtHistoryDataActivity activity) {
        bbtHistoryDataActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectMedicineReminderActivity(MedicineReminderActivity activity) {
        medicineReminderActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectSharingAuthorizationActivity(SharingAuthorizationActivity activity) {
        sharingAuthorizationActivityInjector.bh(activity);
    }

    @Override
    public void injectCloudMonitorActivity(CloudMonitorActivity activity) {
        cloudMonitorActivityMembersInjector.bh(activity);
    }

    @Override
    public void injectMonitorAccountActivity(MonitorAccountActivity activity) {
        monitorAccountActivityInjector.bh(activity);
    }

    @Override
    public void injectSettingFragment(SettingFragment fragment) {
        settingFragmentInjector.bh(fragment);
    }

    @Override
    public void injectWeetagInfoFragment(WeetagInfoFragment fragment) {
        weetagInfoFragmentInjector.bh(fragment);
    }

    @Override
    public void injectPortraitReaderAccountFragment(PortraitReaderAccountFragment fragment) {
        portraitReaderAccountFragmentInjector.bh(fragment);
    }

    @Override
    public void injectLandscapeReaderAccountFragment(LandscapeReaderAccountFragment fragment) {
        landscapeReaderAccountFragmentInjector.bh(fragment);
    }

    @Override
    public void injectAlertSettingsFragment(AlertSettingsFragment fragment) {
        alertSettingsFragmentMembersInjector.bh(fragment);
    }

    @Override
    public void injectReminderSettingsFragment(ReminderSettingsFragment fragment) {
        reminderSettingsFragmentMembersInjector.bh(fragment);
    }

    @Override
    public void injectBbtSettingFragment(BbtSettingFragment fragment) {
        bbtSettingFragmentMembersInjector.bh(fragment);
    }

    @Override
    public void injectDashboardAdapter(DashboardAdapter adapter) {
        dashboardAdapterMembersInjector.bh(adapter);
    }

    @Override
    public void injectChartPagerView(ChartPagerView view) {
        chartPagerInjector.bh(view);
    }

    @Override
    public void injectImagePagerView(ImagePagerView view) {
        imagePagerInjector.bh(view);
    }

    /**
     * Setters may be called in any order, and a later call replaces the earlier module. Each call
     * to builder() starts with all modules unset.
     */
    public static final class Builder {
        private StorageModule storageModule;
        private PreferencesModule preferencesModule;
        private NetworkModule networkModule;
        private ClientModule clientModule;
        private FormatterModule formatterModule;

        private Builder() {
        }

        /**
         * Returns a new {@code AppComponent} built from the settings used in this builder.
         */
        public AppComponent build() {
            // Checks run in the order storage, preferences, network, client, formatter. The
            // exception names the first missing module.
            if (storageModule == null) {
                throw new IllegalStateException(StorageModule.class.getCanonicalName() + " must be set");
            }
            if (preferencesModule == null) {
                throw new IllegalStateException(PreferencesModule.class.getCanonicalName() + " must be set");
            }
            if (networkModule == null) {
                throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
            }
            if (clientModule == null) {
                throw new IllegalStateException(ClientModule.class.getCanonicalName() + " must be set");
            }
            if (formatterModule == null) {
                throw new IllegalStateException(FormatterModule.class.getCanonicalName() + " must be set");
            }
            // Passes this Builder itself, so initialize reads the modules set so far.
            return new AppComponentBuilder(this);
        }

        /**
         * Each setter passes its argument through checkNotNull before storing it.
         */
        public Builder networkModule(NetworkModule networkModule) {
            this.networkModule = b.a.c_2.checkNotNull(networkModule);
            return this;
        }

        public Builder storageModule(StorageModule storageModule) {
            this.storageModule = b.a.c_2.checkNotNull(storageModule);
            return this;
        }

        public Builder preferencesModule(PreferencesModule preferencesModule) {
            this.preferencesModule = b.a.c_2.checkNotNull(preferencesModule);
            return this;
        }

        public Builder clientModule(ClientModule clientModule) {
            this.clientModule = b.a.c_2.checkNotNull(clientModule);
            return this;
        }

        public Builder formatterModule(FormatterModule formatterModule) {
            this.formatterModule = b.a.c_2.checkNotNull(formatterModule);
            return this;
        }
    }
}
