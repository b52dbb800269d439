/*
 * Implements AppComponent by building, per component, five cached service providers from the
 * modules held in its Builder, plus one members injector per target type that captures the
 * providers that type needs. A component is created through builder(), the module setters and
 * build(), which stops while any module is missing; the private constructor then runs initialize
 * once. Each inject method only forwards to its injector, which reads the providers at injection
 * time. A service object is therefore created on first use and shared by every later injection
 * from the same component.
 */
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
import com.ixmeria.temppal.b1_reader_account.fragments.ReaderAccountFragmentInjector;
import com.ixmeria.temppal.b1_reader_account.fragments.PortraitReaderAccountFragment;
import com.ixmeria.temppal.b1_reader_account.fragments.PortraitReaderAccountFragmentInjector;
import com.ixmeria.temppal.b1_reader_account.pager.ChartPagerView;
import com.ixmeria.temppal.b1_reader_account.pager.ChartPagerInjector;
import com.ixmeria.temppal.b1_reader_account.pager.ImagePagerView;
import com.ixmeria.temppal.b1_reader_account.pager.ImagePagerInjector;
import com.ixmeria.temppal.b2_account_info.AccountInfoActivity;
import com.ixmeria.temppal.b2_account_info.AccountInfoActivityInjector;
import com.ixmeria.temppal.b4_location.LocationActivity;
import com.ixmeria.temppal.b4_location.LocationActivityInjector;
import com.ixmeria.temppal.c2_setting.SettingFragment;
import com.ixmeria.temppal.c2_setting.SettingFragmentInjector;
import com.ixmeria.temppal.c3_alert.AlertSettingsFragment;
import com.ixmeria.temppal.c3_alert.AlertSettingsFragment_MembersInjector;
import com.ixmeria.temppal.c4_medicine_reminder.MedicineReminderActivity;
import com.ixmeria.temppal.c4_medicine_reminder.MedicineReminderActivity_MembersInjector;
import com.ixmeria.temppal.c4_medicine_reminder.ReminderSettingsFragment;
import com.ixmeria.temppal.c4_medicine_reminder.ReminderSettingsFragment_MembersInjector;
import com.ixmeria.temppal.c5_weetag_info.WeeTagInfoFragment;
import com.ixmeria.temppal.c5_weetag_info.WeeTagInfoFragmentMembersInjector;
import com.ixmeria.temppal.bbt.BbtActivity;
import com.ixmeria.temppal.bbt.BbtActivityMembersInjector;
import com.ixmeria.temppal.d2_bbt_setting.BbtSettingFragment;
import com.ixmeria.temppal.d2_bbt_setting.BbtSettingFragment_MembersInjector;
import com.ixmeria.temppal.d4_bbt_history_data.BbtHistoryDataActivity;
import com.ixmeria.temppal.d4_bbt_history_data.BbtHistoryDataActivity_MembersInjector;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivity;
import com.ixmeria.temppal.e2_cloud_monitor.CloudMonitorActivityMembersInjector;
import com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivity;
import com.ixmeria.temppal.e3_sharing_authorization.SharingAuthorizationActivityInjector;
import com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivity;
import com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivityInjector;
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
 * Instances come only from Builder.build(), since the constructor is private; every field is
 * assigned in initialize and never reassigned afterwards.
 */
public final class AppComponentBuilder implements AppComponent {

    /**
     * One of five DoubleCheck-wrapped providers. Each must be assigned before any injector that
     * takes it, because create stores the provider reference it is given at that moment.
     */
    private javax.inject.Provider<BleManager> bleManagerProvider;
    private javax.inject.Provider<AppPreferences> appPreferencesProvider;
    /**
     * Injectors are stored rather than created per call, so every inject call reuses the same
     * injector and the same captured providers.
     */
    private dagger.MembersInjector<MyApp> appMembersInjector;
    private javax.inject.Provider<LocationTracker> locationTrackerProvider;
    private dagger.MembersInjector<BleActivity> bleActivityMembersInjector;
    private dagger.MembersInjector<SplashActivity> splashActivityMembersInjector;
    private dagger.MembersInjector<LoginActivity> loginActivityMembersInjector;
    /**
     * Assigned after the first injectors, just before the dashboard injector, which is the first
     * to need it.
     */
    private javax.inject.Provider<TemperatureAlertManager> temperatureAlertManagerProvider;
    private javax.inject.Provider<TemperatureSyncManager> temperatureSyncManagerProvider;
    private dagger.MembersInjector<ReaderAccountDashboardActivity> readerAccountDashboardActivityMembersInjector;
    private dagger.MembersInjector<QuickStartActivity> quickStartActivityMembersInjector;
    private dagger.MembersInjector<LocationActivity> locationActivityMembersInjector;
    private dagger.MembersInjector<BbtActivity> bbtActivityMembersInjector;
    private dagger.MembersInjector<BluetoothSelectManuallyActivity> bluetoothSelectManuallyActivityMembersInjector;
    private dagger.MembersInjector<BluetoothQuickPairingActivity> bluetoothQuickPairingActivityInjector;
    private dagger.MembersInjector<AccountInfoActivity> accountInfoActivityInjector;
    private dagger.MembersInjector<BbtHistoryDataActivity> bbtHistoryDataActivityMembersInjector;
    private dagger.MembersInjector<MedicineReminderActivity> medicineReminderActivityMembersInjector;
    private dagger.MembersInjector<SharingAuthorizationActivity> sharingAuthorizationActivityInjector;
    private dagger.MembersInjector<CloudMonitorActivity> cloudMonitorActivityMembersInjector;
    private dagger.MembersInjector<MonitorAccountActivity> monitorAccountActivityInjector;
    private dagger.MembersInjector<SettingFragment> settingFragmentInjector;
    private dagger.MembersInjector<WeeTagInfoFragment> weetagInfoFragmentInjector;
    private dagger.MembersInjector<PortraitReaderAccountFragment> portraitReaderAccountFragmentInjector;
    private dagger.MembersInjector<LandscapeReaderAccountFragment> landscapeReaderAccountFragmentInjector;
    private dagger.MembersInjector<AlertSettingsFragment> alertSettingsFragmentMembersInjector;
    private dagger.MembersInjector<ReminderSettingsFragment> reminderSettingsFragmentMembersInjector;
    private dagger.MembersInjector<BbtSettingFragment> bbtSettingFragmentMembersInjector;
    private dagger.MembersInjector<DashboardAdapter> dashboardAdapterMembersInjector;
    private dagger.MembersInjector<ChartPagerView> chartPagerInjector;
    private dagger.MembersInjector<ImagePagerView> imagePagerInjector;

    /**
     * The Builder is read only here; the component keeps the providers made from its modules but
     * not the Builder itself.
     */
    private AppComponentBuilder(Builder builder) {
        initialize(builder);
    }

    /**
     * The returned Builder starts with no modules set, so all five setters must be called before
     * build().
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters because each create call receives the current value of the provider fields; a
     * provider assigned after an injector that uses it would reach that injector as null. For
     * example, appMembersInjector is built only after bleManagerProvider and
     * appPreferencesProvider, and the dashboard injector only after the alert and sync providers
     * assigned just above it.
     */
    private void initialize(final Builder builder) {

        // DoubleCheck.provider caches the first result of the factory and returns it from every
        // later get(), with locking so that concurrent first calls still create one instance. The
        // factory is not called until that first get().
        this.bleManagerProvider = dagger.internal.DoubleCheck.provider(StorageFactory.create(builder.storageModule));

        // Passed to more injectors than any other provider; for example, two LoginActivity
        // injections both receive this one AppPreferences object as userSession.
        this.appPreferencesProvider = dagger.internal.DoubleCheck.provider(PreferencesFactory.create(builder.preferencesModule));

        this.appMembersInjector = MyAppMembersInjector.create(bleManagerProvider, appPreferencesProvider);

        // The location-tracker provider is built from the network module; the BLE activity
        // injector on the next step needs it.
        this.locationTrackerProvider = dagger.internal.DoubleCheck.provider(NetworkFactory.create(builder.networkModule));

        // Takes the BLE-manager and location providers; the Bluetooth select and quick-pairing
        // injectors below take the same pair.
        this.bleActivityMembersInjector = BleActivityMembersInjector.create(bleManagerProvider, locationTrackerProvider);

        this.splashActivityMembersInjector = SplashActivityMembersInjector.create(appPreferencesProvider);

        // The login injector shares the preferences provider with the splash injector above, so
        // both screens see one AppPreferences object per component.
        this.loginActivityMembersInjector = LoginActivityMembersInjector.create(appPreferencesProvider);

        // The alert-manager provider is also shared by the cloud monitor, monitor account, alert
        // settings and both pager injectors.
        this.temperatureAlertManagerProvider = dagger.internal.DoubleCheck.provider(ClientFactory.create(builder.clientModule));
        this.temperatureSyncManagerProvider = dagger.internal.DoubleCheck.provider(FormatterFactory.create(builder.formatterModule));
        // The dashboard and portrait-fragment injectors are the only ones given all five
        // providers, each in the parameter order of its own create method.
        this.readerAccountDashboardActivityMembersInjector =
                ReaderAccountDashboardActivityMembersInjector.create(
                        appPreferencesProvider,
                        temperatureAlertManagerProvider,
                        locationTrackerProvider,
                        bleManagerProvider,
                        temperatureSyncManagerProvider);
        this.quickStartActivityMembersInjector = QuickStartActivityMembersInjector.create(appPreferencesProvider);
        this.locationActivityMembersInjector = LocationActivityInjector.create(locationTrackerProvider);
        this.bbtActivityMembersInjector = BbtActivityMembersInjector.create(appPreferencesProvider, bleManagerProvider);
        this.bluetoothSelectManuallyActivityMembersInjector = BluetoothSelectManuallyActivityMembersInjector.create(bleManagerProvider, locationTrackerProvider);
        this.bluetoothQuickPairingActivityInjector = BluetoothQuickPairingActivityMembersInjector.create(bleManagerProvider, locationTrackerProvider);
        // These four injectors, like the splash, login, quick start and reminder settings ones,
        // depend on the preferences provider alone.
        this.accountInfoActivityInjector = AccountInfoActivityInjector.create(appPreferencesProvider);
        this.bbtHistoryDataActivityMembersInjector = BbtHistoryDataActivity_MembersInjector.create(appPreferencesProvider);
        this.medicineReminderActivityMembersInjector = MedicineReminderActivity_MembersInjector.create(appPreferencesProvider);
        this.sharingAuthorizationActivityInjector = SharingAuthorizationActivityInjector.create(appPreferencesProvider);
        // The cloud monitor and monitor account injectors take only the alert-manager provider.
        this.cloudMonitorActivityMembersInjector = CloudMonitorActivityMembersInjector.create(temperatureAlertManagerProvider);
        this.monitorAccountActivityInjector = MonitorAccountActivityInjector.create(temperatureAlertManagerProvider);
        this.settingFragmentInjector =
                SettingFragmentInjector.create(
                        appPreferencesProvider,
                        bleManagerProvider,
                        temperatureSyncManagerProvider);
        this.weetagInfoFragmentInjector = WeeTagInfoFragmentMembersInjector.create(bleManagerProvider);
        this.portraitReaderAccountFragmentInjector =
                PortraitReaderAccountFragmentInjector.create(
                        appPreferencesProvider,
                        bleManagerProvider,
                        temperatureAlertManagerProvider,
                        locationTrackerProvider,
                        temperatureSyncManagerProvider);
        // The landscape fragment uses ReaderAccountFragmentInjector with just the BLE-manager
        // provider, unlike the portrait fragment's five.
        this.landscapeReaderAccountFragmentInjector = ReaderAccountFragmentInjector.create(bleManagerProvider);
        this.alertSettingsFragmentMembersInjector =
                AlertSettingsFragment_MembersInjector.create(
                        temperatureAlertManagerProvider, appPreferencesProvider);
        this.reminderSettingsFragmentMembersInjector =
                ReminderSettingsFragment_MembersInjector.create(
                        appPreferencesProvider);
        this.bbtSettingFragmentMembersInjector =
                BbtSettingFragment_MembersInjector.create(
                        appPreferencesProvider, bleManagerProvider);
        this.dashboardAdapterMembersInjector = DashboardAdapterMembersInjector.create(bleManagerProvider);
        // Both pager views share the alert-manager provider; only the chart pager also gets the
        // BLE-manager provider.
        this.chartPagerInjector =
                ChartPagerInjector.create(
                        bleManagerProvider, temperatureAlertManagerProvider);
        this.imagePagerInjector = ImagePagerInjector.create(temperatureAlertManagerProvider);
    }

    /**
     * Each override below only forwards to its stored injector, so which fields get set, and what
     * happens on a null argument, is decided by that injector; for LoginActivity a null throws
     * NullPointerException.
     */
    @Override
    public void inject(MyApp app) {
        appMembersInjector.injectMembers(app);
    }

    @Override
    public void inject(BleActivity activity) {
        bleActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(SplashActivity activity) {
        splashActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(LoginActivity activity) {
        loginActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(ReaderAccountDashboardActivity activity) {
        readerAccountDashboardActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(QuickStartActivity activity) {
        quickStartActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(LocationActivity activity) {
        locationActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(BbtActivity activity) {
        bbtActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(BluetoothSelectManuallyActivity activity) {
        bluetoothSelectManuallyActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(BluetoothQuickPairingActivity activity) {
        bluetoothQuickPairingActivityInjector.injectMembers(activity);
    }

    @Override
    public void inject(AccountInfoActivity activity) {
        accountInfoActivityInjector.injectMembers(activity);
    }

    @Override
    public void inject(BbtHistoryDataActivity activity) {
        bbtHistoryDataActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(MedicineReminderActivity activity) {
        medicineReminderActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(SharingAuthorizationActivity activity) {
        sharingAuthorizationActivityInjector.injectMembers(activity);
    }

    @Override
    public void inject(CloudMonitorActivity activity) {
        cloudMonitorActivityMembersInjector.injectMembers(activity);
    }

    @Override
    public void inject(MonitorAccountActivity activity) {
        monitorAccountActivityInjector.injectMembers(activity);
    }

    @Override
    public void inject(SettingFragment fragment) {
        settingFragmentInjector.injectMembers(fragment);
    }

    @Override
    public void inject(WeeTagInfoFragment fragment) {
        weetagInfoFragmentInjector.injectMembers(fragment);
    }

    @Override
    public void inject(PortraitReaderAccountFragment fragment) {
        portraitReaderAccountFragmentInjector.injectMembers(fragment);
    }

    @Override
    public void inject(LandscapeReaderAccountFragment fragment) {
        landscapeReaderAccountFragmentInjector.injectMembers(fragment);
    }

    @Override
    public void inject(AlertSettingsFragment fragment) {
        alertSettingsFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(ReminderSettingsFragment fragment) {
        reminderSettingsFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(BbtSettingFragment fragment) {
        bbtSettingFragmentMembersInjector.injectMembers(fragment);
    }

    @Override
    public void inject(DashboardAdapter adapter) {
        dashboardAdapterMembersInjector.injectMembers(adapter);
    }

    @Override
    public void inject(ChartPagerView view) {
        chartPagerInjector.injectMembers(view);
    }

    @Override
    public void inject(ImagePagerView view) {
        imagePagerInjector.injectMembers(view);
    }

    /**
     * Collects the five modules. A setter may be called again to replace a module, and one Builder
     * can build several components, each with its own cached providers.
     */
    public static final class Builder {
        private StorageModule storageModule;
        private PreferencesModule preferencesModule;
        private NetworkModule networkModule;
        private ClientModule clientModule;
        private FormatterModule formatterModule;

        /**
         * Private, so a Builder is obtained only through AppComponentBuilder.builder().
         */
        private Builder() {
        }

        /**
         * Returns a new {@code AppComponent} built from the settings used in this builder.
         */
        public AppComponent build() {
            // Modules are checked in the order storage, preferences, network, client, formatter,
            // and only the first missing one is named. With only storage and preferences set, for
            // example, the exception names NetworkModule's canonical class name.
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
            // All five modules are non-null here, and initialize passes each one straight to its
            // factory.
            return new AppComponentBuilder(this);
        }

        public Builder networkModule(NetworkModule networkModule) {
            // Dagger's checkNotNull throws NullPointerException at the setter for a null module,
            // so a module field is null only when its setter was never called.
            this.networkModule = dagger.internal.Preconditions.checkNotNull(networkModule);
            return this;
        }

        public Builder storageModule(StorageModule storageModule) {
            this.storageModule = dagger.internal.Preconditions.checkNotNull(storageModule);
            return this;
        }

        public Builder preferencesModule(PreferencesModule preferencesModule) {
            this.preferencesModule = dagger.internal.Preconditions.checkNotNull(preferencesModule);
            return this;
        }

        public Builder clientModule(ClientModule clientModule) {
            this.clientModule = dagger.internal.Preconditions.checkNotNull(clientModule);
            return this;
        }

        public Builder formatterModule(FormatterModule formatterModule) {
            this.formatterModule = dagger.internal.Preconditions.checkNotNull(formatterModule);
            return this;
        }
    }
}
