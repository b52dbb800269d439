/*
 * Runs the reader's dashboard screen. It lists the stored reader accounts (RealmKiiUser rows from
 * RealmDataStore) in a RecyclerView and orders them either by latest sensor temperature or by an
 * order the user set by dragging, showing a login tip instead when the list is empty. Button
 * handlers and adapter callbacks start the login, quick-start and pairing activities, switch edit
 * mode, and remove accounts both locally and on the backend through KiiRepository. TimestampedData
 * events from RxEventBus, told apart by their timestamp code, drive list refreshes, sync sessions,
 * connectivity and battery alerts and a progress dialog. Bus subscriptions live from onCreate to
 * onDestroy, while the login checks and geocoding started in onResume are cancelled in onPause.
 */
package com.ixmeria.temppal.a1_reader_account_dashboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothQuickPairingActivity;
import com.ixmeria.temppal.a0_not_in_doc.BluetoothSelectManuallyActivity;
import com.ixmeria.temppal.a0_not_in_doc.QuickStartActivity;
import com.ixmeria.temppal.a2_login.LoginActivity;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.GoogleMapLocationResult;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.TempPalData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AddressResolver;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.LocationTracker;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.ixmeria.temppal.service.TemperatureSyncManager;
import com.brivelor.cloud.core.Topic;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.KiiObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Owns the users list and keeps the adapter, the order button and the empty-state views in step
 * with it; services arrive by field injection through MyApp's app component.
 */
public class ReaderAccountDashboardActivity extends BaseActivity {

    /**
     * Injected fields stay null until the inject call in onCreate, so nothing may use them before
     * that line.
     */
    @Inject AppPreferences appPreferences;
    @Inject BleManager bluetoothManager;
    @Inject TemperatureAlertManager temperatureAlertManager;
    @Inject LocationTracker locationTracker;
    @Inject TemperatureSyncManager temperatureSyncManager;

    /**
     * Holds the event-bus subscriptions so that onDestroy can cancel them together.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    /**
     * Holds the login-status checks and geocoding request started in onResume; onPause clears it,
     * and clear (unlike unsubscribe) leaves the composite usable for the next resume.
     */
    private rx.subscriptions.CompositeSubscription resumeSubscriptions = new rx.subscriptions.CompositeSubscription();
    /**
     * Snapshot of login names in the user's custom order, taken by snapshotUserOrder and replayed
     * by sortUsers when sortByTemperature is false.
     */
    private List<String> userLoginNames;
    /**
     * The same list object is handed to DashboardAdapter, so every refresh clears and refills it
     * instead of assigning a new list, then notifies the adapter.
     */
    private List<RealmKiiUser> users = new ArrayList<>();
    private RecyclerView listView;
    private RelativeLayout loginTipLayout;
    private DashboardAdapter adapter;
    private ImageButton addButton, quickStartButton;
    private Button editButton, doneButton, orderButton;
    private android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
    /**
     * true orders rows by latest temperature, highest first; false restores userLoginNames. A drag
     * sets it false and the order button sets it back.
     */
    private boolean sortByTemperature = true;
    private boolean refreshPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Keeps the display on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fills the @Inject fields; it must run before any handler or subscription below touches
        // them.
        MyApp.getAppComponent().inject(this);

        userLoginNames = new ArrayList<>();
        users.clear();
        // Loads every stored account before the adapter is built, so the first layout already
        // shows them.
        users.addAll(RealmDataStore.INSTANCE.getAllUsers());

        // Records the loaded order as the initial custom order; userLoginNames must already exist,
        // which is why it is created just above.
        snapshotUserOrder();

        addButton = (ImageButton) findViewById(R.id.add_button);
        quickStartButton = (ImageButton) findViewById(R.id.qs_button);
        editButton = (Button) findViewById(R.id.edit_button);
        doneButton = (Button) findViewById(R.id.done_button);
        orderButton = (Button) findViewById(R.id.order_button);
        listView = (RecyclerView) findViewById(R.id.list_view);
        loginTipLayout = (RelativeLayout) findViewById(R.id.login_tip_layout);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ReaderAccountDashboardActivity.this, LoginActivity.class);
                // Request code 1000 ties the login result to the reload in onActivityResult.
                startActivityForResult(intent, 1000);
            }
        });

        quickStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ReaderAccountDashboardActivity.this, QuickStartActivity.class);
                startActivity(intent);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Edit and done buttons swap visibility so only one shows at a time, and the
                // adapter switches its rows into edit mode.
                editButton.setVisibility(View.INVISIBLE);
                doneButton.setVisibility(View.VISIBLE);
                adapter.enterEditMode();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.INVISIBLE);
                adapter.exitEditMode();

                // Removing rows in edit mode can empty the list, so the empty-state check is
                // repeated when editing ends.
                if (users.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    loginTipLayout.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    loginTipLayout.setVisibility(View.GONE);
                }
            }
        });

        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is clickable only in custom-order mode, so a click switches back to
                // temperature sorting; the notify redraws rows even when nothing was resorted.
                if (sortByTemperature == false) {
                    enableTempSorting();
                }
                adapter.notifyDataSetChanged();
            }
        });

        // The drag callback uses itemTouchHelper, which is assigned a few lines below; this works
        // because the callback only runs once a drag starts.
        adapter = new DashboardAdapter(this, users, new DashboardAdapter.DragStartListener() {
            @Override
            public void startDrag(RecyclerView.ViewHolder viewHolder) {

                itemTouchHelper.startDrag(viewHolder);
                // Any manual drag puts the screen in custom-order mode, so later refreshes restore
                // the dragged order instead of resorting by temperature.
                enableCustomOrder();
            }
        });

        // Empty-state rule shared with onResume and the done button: an empty users list hides the
        // RecyclerView and shows the login tip, otherwise the reverse.
        if (users.isEmpty()) {
            listView.setVisibility(View.GONE);
            loginTipLayout.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            loginTipLayout.setVisibility(View.GONE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        // The callback reorders items in the adapter while the helper tracks the gesture;
        // attaching it enables dragging on the list.
        DashboardItemTouchCallback touchCallback = new DashboardItemTouchCallback(adapter);
        itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(listView);

        adapter.setListener(new DashboardAdapter.DashboardListener() {

            // Removal has two stages. At once: if the account's sensor is connected it is
            // disconnected, its sync state reset and, when enabled, friends get a connectivity
            // alert; then the row leaves users. Then on an io thread: the account is fetched,
            // unsubscribed from its contact_ topic and a loginStatus object with status false is
            // saved; only after that succeeds are the profile image and Realm rows deleted, so a
            // failed remote step leaves local data in place.
            @Override
            public void removeUser(final RealmKiiUser user) {

                // A null result means no connected sensor belongs to this login, so nothing is
                // disconnected and no alert is sent.
                final BluetoothGattWrapper wrapper = bluetoothManager.findConnectedWrapper(user.getLoginName());

                if (wrapper != null) {
                    bluetoothManager.disconnectWrapper(wrapper.getMacAddress());
                    temperatureSyncManager.resetUser(appPreferences.getReaderUserId(), user);
                    if (user.isConnectivityAlertEnable()) {
                        sendConnectivityAlert(user);
                    }
                }

                users.remove(user);

                KiiRepository.INSTANCE.fetchUserByName(user.getLoginName())
                        .flatMap(new rx.functions.Func1<User, rx.Observable<Pair<Topic, User>>>() {
                            @Override
                            public rx.Observable<Pair<Topic, User>> call(User user) {

                                // The topic name is built from the fetched user's own username,
                                // the same contact_ pattern that the alert and reload messages
                                // post to.
                                Topic topic = user.topic("contact_" + user.getUsername());
                                return KiiRepository.INSTANCE.unsubscribeFromTopic(user, topic);
                            }
                        })
                        .flatMap(new rx.functions.Func1<Pair<Topic, User>, rx.Observable<KiiModel>>() {
                            @Override
                            public rx.Observable<KiiModel> call(Pair<Topic, User> p) {

                                return KiiRepository.INSTANCE.saveObject(p.second, "loginStatus", true, "status", "false");
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<KiiModel>() {

                            @Override
                            public void onCompleted() {


                            }

                            @Override
                            public void onError(Throwable e) {
                                // An error at any step only logs; the row is already gone from the
                                // list while the image file and Realm rows remain.
                                Log.e("Logout Fail", ">>>" + e.getMessage());
                            }

                            @Override
                            public void onNext(KiiModel kiiModel) {

                                deleteUserFiles(kiiModel);
                            }

                            // Deletes <username>_profile.jpg from internal storage and the account
                            // and its temperature readings from Realm, keyed by the username the
                            // backend returned; a missing file makes delete return false, which is
                            // ignored.
                            private void deleteUserFiles(KiiModel kiiModel) {

                                String filename = kiiModel.getUser().getUsername() + "_profile.jpg";
                                File file = new File(getFilesDir().getAbsolutePath(), filename);
                                file.delete();
                                RealmDataStore.INSTANCE.deleteUser(kiiModel.getUser().getUsername());
                                RealmDataStore.INSTANCE.deleteTemperatureData(kiiModel.getUser().getUsername());
                            }
                        });
            }

            // Adapter callback that replaces the saved custom order with the current row order, so
            // sortUsers restores it later.
            @Override
            public void saveOrder() {

                snapshotUserOrder();
            }

            // Both pairing screens use request code 4433 and receive the login name, so
            // onActivityResult handles their results the same way.
            @Override
            public void quickPair(String userLoginName) {

                Intent intent = new Intent(ReaderAccountDashboardActivity.this, BluetoothQuickPairingActivity.class);
                intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", userLoginName);
                startActivityForResult(intent, 4433);
            }

            @Override
            public void manualPair(String userLoginName) {

                Intent intent = new Intent(ReaderAccountDashboardActivity.this, BluetoothSelectManuallyActivity.class);
                intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", userLoginName);
                startActivityForResult(intent, 4433);
            }
        });

        // Codes 1000 and 1001 both redraw the list; 1001 also carries a BluetoothGattWrapper and
        // resets its account's sync state, then, with the connectivity alert enabled, notifies
        // friends and may show a warning.
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData event) {

                        return event.getTimestamp() == 1000L
                                || event.getTimestamp() == 1001L;
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {

                        adapter.notifyDataSetChanged();

                        if (event.getTimestamp() == 1001L) {
                            BluetoothGattWrapper wrapper = (BluetoothGattWrapper) event.getData();
                            RealmKiiUser user = findUserByLoginName(wrapper.getUserLoginName());
                            // The wrapper may belong to an account not in this list; then only the
                            // redraw happens.
                            if (user == null) {
                                return;
                            }

                            temperatureSyncManager.resetUser(appPreferences.getReaderUserId(), user);

                            if (user.isConnectivityAlertEnable()) {
                                sendConnectivityAlert(user);

                                // no warning if the user disconnected the sensor manually
                                if (wrapper.isUserClickDisconnect() == false) {
                                    temperatureAlertManager.showWarning(ReaderAccountDashboardActivity.this,
                                            user, getString(R.string.CONNECTIVITY_FAILURE));
                                }
                            }
                        }
                    }
                }));

        // Codes 1004 and 1006 reveal the order button and resort; only 1006 carries a wrapper
        // whose battery voltage is checked.
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData event) {

                        return event.getTimestamp() == 1004L
                                || event.getTimestamp() == 1006L;
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {

                        // The order button becomes visible only once one of these events arrives.
                        orderButton.setVisibility(View.VISIBLE);
                        sortUsers();
                        adapter.notifyDataSetChanged();

                        // check the battery voltage
                        if (event.getTimestamp() != 1006L) {
                            return;
                        }

                        BluetoothGattWrapper wrapper = (BluetoothGattWrapper) (event.getData());

                        // Voltage bands in volts: above 3.765 gives no alert; above 3.675 up to
                        // 3.765, e.g. 3.70, shows the low-battery alarm with argument 0; below
                        // 3.675, e.g. 3.60, shows the disconnected dialog with argument 3 and
                        // drops the sensor. A reading of exactly 3.675 matches neither branch.
                        if (3.675 < wrapper.getVoltage()
                                && wrapper.getVoltage() <= 3.765) {

                            temperatureAlertManager.showLowBatteryAlert(
                                    ReaderAccountDashboardActivity.this,
                                    getString(R.string.LOW_BATTER_DIALOG_LOW_BATTERY_ALARM), 0);
                        } else if (wrapper.getVoltage() < 3.675) {

                            temperatureAlertManager.showLowBatteryAlert(
                                    ReaderAccountDashboardActivity.this,
                                    getString(R.string.LOW_BATTER_DIALOG_LOW_BATTERY_DISCONNECTED), 3);
                            bluetoothManager.disconnectWrapper(wrapper.getMacAddress());
                        }
                    }
                }));

        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData event) {

                        return event.getTimestamp() == 1005L;
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {

                        // Code 1005 carries one RealmTemperatureData reading. It is checked
                        // against the listed user it belongs to, and a sync starts only when that
                        // user's alert check returns true.
                        RealmTemperatureData tempData = (RealmTemperatureData) event.getData();
                        for (RealmKiiUser realmKiiUser : users) {
                            if (realmKiiUser.getLoginName().equals(tempData.getUserLoginName())
                                    && temperatureAlertManager.checkTemperatureAlert(ReaderAccountDashboardActivity.this,
                                    realmKiiUser, tempData)) {

                                // The reader id comes from the account row here, not from
                                // appPreferences as in the 2001 and pairing paths.
                                temperatureSyncManager.syncSession(ReaderAccountDashboardActivity.this,
                                        realmKiiUser.getReaderUserId(), realmKiiUser,
                                        bluetoothManager.findAnyWrapper(realmKiiUser.getLoginName()),
                                        true);
                            }
                        }
                    }
                }));

        // Code 2001 carries a TempPalData: a reload request goes back to its source account, and
        // its target account is synced unless a sync is already running.
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData event) {

                        return event.getTimestamp() == 2001L;
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {

                        TempPalData palData = (TempPalData) event.getData();

                        reloadMonitorData(palData);

                        // The reload message has already been scheduled, so it is sent even when
                        // this sync is skipped.
                        if (temperatureSyncManager.isSyncing()) {
                            return;
                        }

                        BluetoothGattWrapper wrapper = bluetoothManager.findConnectedWrapper(palData.getTarget());
                        // findUserByLoginName returns null when the target is not listed, and that
                        // null is passed to syncSession as is.
                        temperatureSyncManager.syncSession(ReaderAccountDashboardActivity.this,
                                appPreferences.getReaderUserId(), findUserByLoginName(palData.getTarget()),
                                wrapper, true);
                    }
                }));

        // Code 2005 starts a sync for every listed account, each with its own reader id and the
        // wrapper findAnyWrapper returns for it.
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData event) {

                        return event.getTimestamp() == 2005L;
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {

                        for (RealmKiiUser user : users) {
                            temperatureSyncManager.syncSession(ReaderAccountDashboardActivity.this,
                                    user.getReaderUserId(), user,
                                    bluetoothManager.findAnyWrapper(user.getLoginName()),
                                    true);
                        }
                    }
                }));

        // Code 3001 only redraws rows from current data.
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData event) {

                        return event.getTimestamp() == 3001L;
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {

                        adapter.notifyDataSetChanged();
                    }
                }));

        // Code 4001 reloads accounts from Realm without resorting, so rows keep the order
        // getAllUsers returns until the next sort.
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1<TimestampedData, Boolean>() {
                    @Override
                    public Boolean call(TimestampedData event) {

                        return event.getTimestamp() == 4001L;
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {

                        users.clear();
                        users.addAll(RealmDataStore.INSTANCE.getAllUsers());
                        adapter.notifyDataSetChanged();
                    }
                }));

        // Code 5002 shows the progress dialog with the offline-reading message and 5003 dismisses
        // it.
        subscriptions.add(RxEventBus.INSTANCE.observeType(TimestampedData.class)
                .filter(new rx.functions.Func1<TimestampedData, Boolean>() {

                    @Override
                    public Boolean call(TimestampedData event) {

                        return event.getTimestamp() == 5002L
                                || event.getTimestamp() == 5003L;
                    }
                })
                .subscribe(new rx.functions.Action1<TimestampedData>() {
                    @Override
                    public void call(TimestampedData event) {

                        if (event.getTimestamp() == 5002L) {
                            progressDialog.setMessage(getString(R.string.BBT_OFFLINE_DATA_READING));
                            progressDialog.show();
                        } else {
                            progressDialog.dismiss();
                        }
                    }
                }));

    }

    /**
     * Notifies the account's friends of a connectivity failure. The chain fetches the account,
     * queries its myFriend bucket, expands the result into single objects, reads each userName,
     * fetches that friend and posts a Connectivity Failure - <login> message with the
     * disconnectAlert TempPalData to the friend's contact_ topic. An error at any step ends the
     * whole chain, so friends not yet messaged are skipped and the error is only printed.
     */
    private Subscription sendConnectivityAlert(final RealmKiiUser user) {

        final TempPalData alertData = new TempPalData(
                "disconnectAlert", "", "");

        return KiiRepository.INSTANCE.fetchUserByName(user.getLoginName())
                .flatMap(new rx.functions.Func1<User, rx.Observable<KiiModel>>() {
                    @Override
                    public rx.Observable<KiiModel> call(User user) {

                        // Only friend entries whose allowRead is yes receive the alert.
                        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2(
                                com.brivelor.cloud.query.Clause.equalTo("allowRead", "yes"));
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query);
                    }
                })
                .flatMap(new rx.functions.Func1<KiiModel, rx.Observable<KiiObject>>() {
                    @Override
                    public rx.Observable<KiiObject> call(KiiModel kiiModel) {

                        return rx.Observable.from(kiiModel.getObjects());
                    }
                })
                .map(new rx.functions.Func1<KiiObject, String>() {
                    @Override
                    public String call(KiiObject kiiObject) {

                        return kiiObject.getString("userName");
                    }
                })
                .flatMap(new rx.functions.Func1<String, rx.Observable<User>>() {
                    @Override
                    public rx.Observable<User> call(String userName) {

                        return KiiRepository.INSTANCE.fetchUserByName(userName);
                    }
                })
                .flatMap(new rx.functions.Func1<User, rx.Observable<User>>() {
                    @Override
                    public rx.Observable<User> call(User friend) {

                        return KiiRepository.INSTANCE.sendTopicMessageWithData(friend,
                                "contact_" + friend.getUsername(),
                                "Connectivity Failure - " + user.getLoginName(),
                                "alertBody",
                                "Connectivity Failure - " + user.getLoginName(),
                                "TempPalData",
                                alertData.toString(),
                                "action",
                                alertData.getAction(),
                                "target",
                                alertData.getTarget(),
                                "source",
                                alertData.getSource());
                    }
                })
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        System.out.println(">>>>Error:" + e.getMessage());
                    }

                    @Override
                    public void onNext(User user) {


                    }
                });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Reloads and resorts on every return to the screen; onActivityResult runs before
        // onResume, so accounts added at login get sorted and drawn here.
        users.clear();
        users.addAll(RealmDataStore.INSTANCE.getAllUsers());
        sortUsers();
        adapter.notifyDataSetChanged();

        // One login-status check per listed user. Each check is kept until the next pause.
        for (RealmKiiUser user : users) {
            // One login-status check per listed account, each kept in resumeSubscriptions until
            // the next pause.
            resumeSubscriptions.add(CacheHelper.INSTANCE.checkLoginStatus(this,
                    user.getLoginName(), appPreferences.getReaderUserId()));
        }

        // A temperature alert passed in the launching intent is shown once; removing the extra
        // keeps later resumes from showing it again.
        String alertMessage = getIntent().getStringExtra("INTENT_TEMP_ALERT");
        if (alertMessage != null) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.ALERT_MANAGER_SHOW_TEMP_ALERT_INFO))
                    .setMessage(alertMessage)
                    .setPositiveButton(getString(R.string.ALERT_MANAGER_SHOW_TEMP_ALERT_OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // do nothing
                                }
                            })
                    .show();
            getIntent().removeExtra("INTENT_TEMP_ALERT");
        }

        // Reverse-geocodes the last known location; adding it to resumeSubscriptions lets a pause
        // cancel the request.
        resumeSubscriptions.add(AddressResolver.INSTANCE.reverseGeocode(LocationTracker.getLastLocation(), true)
                .subscribe(new Subscriber<GoogleMapLocationResult>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        Log.e("Retrofit", "PortraitReaderAccountFragment request error!");
                    }

                    @Override
                    public void onNext(GoogleMapLocationResult googleMapLocationResult) {

                    }
                }));

        if (users.isEmpty()) {
            listView.setVisibility(View.GONE);
            loginTipLayout.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            loginTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search that returns the first listed account with this login name, or null when none
     * matches.
     */
    private RealmKiiUser findUserByLoginName(String loginName) {

        for (RealmKiiUser user : users) {
            if (user.getLoginName().equals(loginName)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Replaces the previous snapshot with the current row order, stored as login names.
     */
    private void snapshotUserOrder() {

        userLoginNames.clear();
        for (RealmKiiUser user : users) {
            userLoginNames.add(user.getLoginName());
        }
    }

    private void sortUsers() {

        // Temperature mode sorts users in place, hottest first, using each account's connected
        // sensor.
        if (sortByTemperature == true) {
            // sort the list by temperature
            Collections.sort(users, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {

                    return compareTemperature((RealmKiiUser) o1, (RealmKiiUser) o2);
                }

                private int compareTemperature(RealmKiiUser user1, RealmKiiUser user2) {

                    BluetoothGattWrapper wrapper1 = bluetoothManager.findConnectedWrapper(user1.getLoginName());
                    BluetoothGattWrapper wrapper2 = bluetoothManager.findConnectedWrapper(user2.getLoginName());

                    double temp1 = 0.0;
                    double temp2 = 0.0;
                    // An account with no connected sensor counts as 0, so it sorts after any
                    // positive reading; e.g. 37.2, none and 36.5 end up as 37.2, 36.5, none.
                    temp1 = (wrapper1 != null ? wrapper1.getLatestTempInCentigrade() : 0);
                    temp2 = (wrapper2 != null ? wrapper2.getLatestTempInCentigrade() : 0);
                    return compareTemperatures(temp1, temp2);
                }
            });
        } else {
            // restore the saved custom order
            for (int i = 0; i < userLoginNames.size(); i++) {
                // For each saved name i, only positions from i onward are searched and the match
                // is swapped into place. E.g. snapshot [b, a, c] over users [a, b, c]: i=0 finds b
                // at 1 and the swap gives [b, a, c]; i=1 and i=2 already match. Accounts not in
                // the snapshot end up after the placed ones, and a saved name no longer listed
                // leaves position i holding whatever account is there.
                for (int j = i; j < users.size(); j++) {
                    if (userLoginNames.get(i).equals(users.get(j).getLoginName())) {
                        Collections.swap(users, i, j);
                        break;
                    }
                }
            }
        }

        // Every call ends with a full redraw, whichever mode ran.
        adapter.notifyDataSetChanged();
    }

    /**
     * Greys out and disables the order button, whose only use is leaving custom order, then
     * resorts by temperature at once.
     */
    private void enableTempSorting() {

        orderButton.setText(getString(R.string.READERACCOUNTDASHBOARDACTIVITY_TEMP_SORTING));
        orderButton.setTextColor(getResources().getColor(R.color.textGray));
        sortByTemperature = true;
        orderButton.setClickable(false);
        sortUsers();
    }

    /**
     * Does not resort: the rows keep their dragged positions, the button becomes highlighted and
     * clickable, and sortUsers restores userLoginNames from now on.
     */
    private void enableCustomOrder() {

        orderButton.setText(R.string.READERACCOUNTDASHBOARDACTIVITY_CUSTOMED);
        orderButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        orderButton.setClickable(true);
        sortByTemperature = false;
    }

    @Override
    protected void onPause() {

        // Cancels this resume's login checks and geocoding so none of them outlives the visible
        // period.
        resumeSubscriptions.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // unsubscribe stops every bus handler so none touches views after destruction, and leaves
        // the composite unusable, which suits the end of the activity; the alert manager is
        // released at the same point.
        subscriptions.unsubscribe();
        temperatureAlertManager.release();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Result of the add button's login screen; users is refilled from Realm, and the onResume
        // that follows sorts and redraws it.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            users.clear();
            users.addAll(RealmDataStore.INSTANCE.getAllUsers());
        } else if (requestCode == 4433
                && resultCode == RESULT_OK) {
            // Both pairing screens return the paired login as CONNECTED_USER_NAME; the account and
            // its connected wrapper are looked up by it and a sync starts with false as the last
            // argument, where the bus paths pass true.
            RealmKiiUser user = findUserByLoginName(data.getStringExtra(
                    "CONNECTED_USER_NAME"));
            BluetoothGattWrapper wrapper = bluetoothManager.findConnectedWrapper(data.getStringExtra(
                    "CONNECTED_USER_NAME"));
            temperatureSyncManager.syncSession(this, appPreferences.getReaderUserId(),
                    user, wrapper, false);
        }
    }

    /**
     * Sends a reloadMonitorData request to the event's source account: it waits 3 seconds on
     * delay's default computation scheduler, fetches that account from the backend and posts the
     * request to its contact_ topic with no alert title. Errors are only printed, and the
     * Subscription is returned to the caller.
     */
    private Subscription reloadMonitorData(TempPalData palData) {

        return rx.Observable
                .just(palData.getSource())
                .delay(3L, TimeUnit.SECONDS)
                .flatMap(new rx.functions.Func1<String, rx.Observable<User>>() {
                    @Override
                    public rx.Observable<User> call(String target) {

                        return KiiRepository.INSTANCE.fetchUserByName(target);
                    }
                })
                .flatMap(new rx.functions.Func1<User, rx.Observable<User>>() {
                    @Override
                    public rx.Observable<User> call(User user) {

                        TempPalData reloadData = new TempPalData("reloadMonitorData", "", "");
                        return KiiRepository.INSTANCE.sendTopicMessageWithData(user,
                                "contact_" + user.getUsername(),
                                null,
                                "TempPalData",
                                reloadData.toString(),
                                "action",
                                reloadData.getAction(),
                                "target",
                                reloadData.getTarget(),
                                "source",
                                reloadData.getSource());
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        System.out.println(">>>Error:" + e.getMessage());
                    }

                    @Override
                    public void onNext(User user) {

                    }
                });
    }

    /**
     * Orders in descending temperature: 37.5 against 36.8 gives a difference of 0.7 and returns
     * -1, so the hotter account comes first; 36.8 against 37.5 returns 1, and equal values return
     * 0.
     */
    private int compareTemperatures(double temp1, double temp2) {

        double different = temp1 - temp2;

        if (different > 0) {
            return -1;
        } else if (temp1 == temp2) {
            return 0;
        } else {
            return 1;
        }
    }
}
