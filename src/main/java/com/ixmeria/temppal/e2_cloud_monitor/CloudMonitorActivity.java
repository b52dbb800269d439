/*
 * Shows the signed-in user's accepted monitored users, refreshes their latest temperature readings
 * from the cloud every ten seconds, and lets the user sort, reorder and remove them. onCreate
 * reads the login name from the intent, builds the views and adapter, and starts the polling
 * stream. onResume refreshes the badge and reloads the roster, merging any new monitored users
 * into monitorUsers. The polling stream copies monitorUsers on the main thread, queries each
 * user's group on the io scheduler, then returns to the main thread to raise alerts and re-sort.
 * monitorUsers, monitorLoginNames and sortByTemperature are shared: roster loads fill the list,
 * drags and removals rewrite the saved order, and sortMonitors applies either a descending
 * temperature sort or that saved order.
 */
package com.ixmeria.temppal.e2_cloud_monitor;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardItemTouchCallback;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.b4_location.LocationActivity;
import com.ixmeria.temppal.binding.CloudBinding;
import com.ixmeria.temppal.e4_monitor_account.MonitorAccountActivity;
import com.ixmeria.temppal.e4_monitor_account.TemperatureUnitStore;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.MonitorKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.service.TemperatureAlertManager;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.query.Clause;
import com.brivelor.cloud.query.Query2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.functions.Func1;
import rx.functions.Func3;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Also receives row callbacks from CloudMonitorAdapter (open, location, remove, order changed)
 * through the Listener interface.
 */
public class CloudMonitorActivity extends BaseActivity implements CloudMonitorAdapter.Listener {

    private CloudBinding binding;
    private CloudMonitorAdapter adapter;
    private android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
    /**
     * Collects the polling, badge and roster subscriptions so that all of them are cancelled
     * together in onDestroy.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    /**
     * Loaded from the local Realm store in onCreate; its login name is the key for every cloud
     * query and every intent this screen starts.
     */
    private RealmKiiUser currentUser;

    /**
     * The rows shown by the adapter. This activity edits the list in place (merge, sort, swap,
     * remove) and then notifies the adapter.
     */
    private List<MonitorKiiUser> monitorUsers = new ArrayList<>();
    /**
     * Login names in the user's custom order. sortMonitors reads it when sortByTemperature is
     * false. It is rewritten after a drag (onOrderChanged), after a removal, and on the first
     * roster load.
     */
    private List<String> monitorLoginNames = new ArrayList<>();
    /**
     * The day used to build the yyyyMMdd date clause of the temperature queries. Each poll renews
     * it on the main thread.
     */
    private Date today = new Date();
    /**
     * True sorts by descending temperature after every poll. False keeps the order saved in
     * monitorLoginNames. A drag sets it to false, and the order button sets it back to true.
     */
    private boolean sortByTemperature = true;

    @Inject TemperatureAlertManager alertManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding has to exist before setupViews, because setupViews writes the user's name
        // and click listeners into it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_cloud_monitor);
        MyApp.getAppComponent().inject(this);

        TemperatureUnitStore.INSTANCE.clear();

        String loginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        // The rest of onCreate and every later query dereference currentUser, so the intent must
        // carry a login name that exists in the local store.
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(loginName);

        setupViews();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        binding.recyclerView.setLayoutManager(layoutManager);
        // itemTouchHelper is still null here, but it is only read inside onStartDrag, which runs
        // after the assignment below.
        adapter = new CloudMonitorAdapter(this, monitorUsers, new CloudMonitorAdapter.DragStartListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
                // Starting a drag switches the screen to custom order, so the next poll does not
                // re-sort the rows by temperature.
                enableCustomSort();
            }
        });
        adapter.setListener(this);
        binding.recyclerView.setAdapter(adapter);

        // Set up the drag & drop sorting
        DashboardItemTouchCallback callback = new DashboardItemTouchCallback(adapter);
        itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(binding.recyclerView);

        // Started once per activity instance. When it fails, onError shows a toast and polling
        // stops for the rest of this instance.
        subscriptions.add(loadMonitorUsers());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // count.first drives the badge. A failed lookup sets the badge to 0 instead of leaving an
        // old count showing.
        subscriptions.add(CacheHelper.INSTANCE.getMonitorStateCounts(currentUser.getLoginName())
                .subscribe(new Subscriber< Pair<Integer, Integer> >() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        binding.badge.setBadgeCount(0);
                    }

                    @Override
                    public void onNext(Pair<Integer, Integer> count) {
                        binding.badge.setBadgeCount(count.first);
                    }
                }));

        // Runs on every resume, so users accepted on other screens appear when the user returns.
        // mergeMonitorUsers only adds users, so rows are never duplicated.
        loadMonitorList();
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Polls every monitored user's group for today's data. After each poll it runs alerts and
     * sorting on the main thread. repeatWhen resubscribes from the delayed "DUMMY" emission after
     * each round completes, so rounds are about ten seconds apart plus the query time.
     */
    private Subscription loadMonitorUsers() {
        return rx.Observable.just("DUMMY")
                .delay(10L, TimeUnit.SECONDS)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(new Func1<Object, rx.Observable<MonitorKiiUser>>() {
                    @Override
                    public rx.Observable<MonitorKiiUser> call(Object tick) {
                        // Runs on the main thread, so today and the snapshot are taken on the same
                        // thread that edits monitorUsers. The copy holds the same MonitorKiiUser
                        // references, so the io-thread code below updates the objects the adapter
                        // displays.
                        today = new Date();
                        return rx.Observable.from(new ArrayList<>(monitorUsers));
                    } })
                .observeOn(Schedulers.io())
                .flatMap(new Func1<MonitorKiiUser, rx.Observable<MonitorKiiUser>>() {
                    @Override
                    public rx.Observable<MonitorKiiUser> call(final MonitorKiiUser monitorUser) {
                        // The group id was set during loadMonitorList. Users merged in after this
                        // round's snapshot are queried from the next round on.
                        KiiGroup group = KiiGroup.withId(monitorUser.getGroupId());

                        // Latest connected record of the day, for temperature and settings
                        Query2 onlineQuery = new Query2(
                                Clause.and(
                                        Clause.equalTo("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd", today)),
                                        Clause.equalTo("isConnect", "true")
                        ));
                        onlineQuery.orderByDescending("time");
                        onlineQuery.setLimit(1);
                        // Needs the most recent record of today that has isConnect "true". The
                        // readings and alarm settings come from it.
                        final rx.Observable<KiiModel> onlineObservable = KiiRepository.INSTANCE.queryGroupObjects(group, "myTemperature", false, onlineQuery);

                        // Latest record of the day, for the connection status
                        Query2 query = new Query2(
                                Clause.equalTo("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd", today))
                        );
                        query.orderByDescending("time");
                        query.setLimit(1);
                        // Needs the most recent record of today whatever its flag. Only this
                        // record decides whether the user is shown as connected.
                        final rx.Observable<KiiModel> tempObservable = KiiRepository.INSTANCE.queryGroupObjects(group, "myTemperature", false, query);

                        final rx.Observable<MonitorKiiUser> userObservable = rx.Observable.just(monitorUser);

                        return rx.Observable
                                .zip(onlineObservable, tempObservable, userObservable, new Func3<KiiModel, KiiModel, MonitorKiiUser, MonitorKiiUser>() {
                                    @Override
                                    public MonitorKiiUser call(KiiModel objects, KiiModel temp, MonitorKiiUser user) {
                                        // With no connected record today, the user keeps the
                                        // readings from earlier rounds, and only the connection
                                        // flag below changes.
                                        if (objects.getObjects().size() == 1) {
                                            KiiObject task = objects.getObjects().get(0);

                                            // None of the parses from here down to the location is
                                            // guarded. A missing field or a non-numeric string
                                            // throws out of zip, and onErrorReturn below handles
                                            // it.
                                            user.setTemperature(Double.parseDouble(task.getString("temperature")));
                                            user.setHighAlertEnable(task.getString("highAlert").equals("yes"));
                                            user.setHighTemp(Double.parseDouble(task.getString("highTemp")));
                                            user.setLowAlertEnable(task.getString("lowAlert").equals("yes"));
                                            user.setLowTemp(Double.parseDouble(task.getString("lowTemp")));

                                            user.setInterval(task.getString("interval"));
                                            user.setVoltage(Double.parseDouble(task.getString("voltage")));
                                            // The stored date and time strings are joined and
                                            // parsed as yyyyMMddHHmmss, so time must be six
                                            // digits. A time of "083015" gives 08:30:15 on the
                                            // record's day.
                                            user.setLatestTempDataRecordTime(
                                                    DateFormatCache.INSTANCE.getFormatter("yyyyMMddHHmmss")
                                                    .parseDateTime(task.getString("date") + task.getString("time")).toDate());

                                            user.setLocationLatitude(task.getGeoPoint("location").getLatitude());
                                            user.setLocationLongitude(task.getGeoPoint("location").getLongitude());

                                            // Address and scenario are optional. Any exception
                                            // while reading them becomes an empty string instead
                                            // of failing the whole user.
                                            try {
                                                user.setAddress(task.getString("address"));
                                            } catch (Exception e) {
                                                user.setAddress("");
                                            }
                                            try {
                                                user.setScenario(task.getString("scenario"));
                                            } catch (Exception e) {
                                                user.setScenario("");
                                            }
                                        }

                                        if (temp.getObjects().size() == 1) {
                                            KiiObject task = temp.getObjects().get(0);
                                            // A user counts as connected only if the latest record
                                            // says isConnect "true" and is recent. The gap between
                                            // task.getCreatedTime() and now, truncated to whole seconds, must
                                            // be below the reporting interval plus 10 seconds of
                                            // slack. If intervalInSeconds gives 60, a gap of 69.9
                                            // s (69) passes and 70 s does not.
                                            boolean isConnect = task.getString("isConnect").equals("true")
                                                    && Math.abs(task.getCreatedTime() - System.currentTimeMillis()) / 1000
                                                    < TemperatureConverter.getUploadIntervalSeconds(task.getString("interval")) + 10;
                                            user.setConnect(isConnect);
                                        } else {
                                            user.setConnect(false);
                                        }

                                        return user;
                                    }
                                })
                                .onErrorReturn(new Func1<Throwable, MonitorKiiUser>() {
                                    @Override
                                    public MonitorKiiUser call(Throwable e) {
                                        // Returns the same object the zip function was editing.
                                        // Fields set before the failure stay set, and the rest of
                                        // the round goes on.
                                        return monitorUser;
                                    }
                                });
                    }
                })
                .toList()
                .repeatWhen(new Func1<rx.Observable<? extends Void>, rx.Observable<?>>() {
                    @Override
                    public rx.Observable<?> call(rx.Observable<? extends Void> observable) {
                        return observable.asObservable();
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<MonitorKiiUser>>() {

                    public void onCompleted() {
                        System.out.println(">>>\u4e0d\u61c9\u8a72\u51fa\u73fe\u6b64 onCompleted:");
                    }

                    public void onError(Throwable e) {
                        Toast.makeText(CloudMonitorActivity.this, "Error\uff1a" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        System.out.println(">>>Error:" + e.toString());
                    }

                    public void onNext(List<MonitorKiiUser> list) {
                        // Don't update the list while in reorder mode.
                        if(adapter.isReorderMode()) return;

                        // Called with the polled list and the displayed list, in that order.
                        MonitorKiiUser.mappingProperty(list, CloudMonitorActivity.this.monitorUsers);
                        for (MonitorKiiUser user : CloudMonitorActivity.this.monitorUsers) {
                            // Alerts are checked only for users judged connected this round, so
                            // stale readings do not trigger them.
                            if (user.isConnect()) {
                                alertManager.checkMonitorAlert(CloudMonitorActivity.this, currentUser, user);
                            }
                        }
                        // Runs after the alerts on every round that is not skipped, so temperature
                        // order tracks the newest readings.
                        sortMonitors();
                    }

                });
    }

    /**
     * Builds the monitored-user roster. It fetches the current cloud user, finds notifications of
     * type "monitor" in state "accept", and loads the user named in each one. A user is kept only
     * if their friend bucket has an entry for the current login with allowRead "yes". Each kept
     * user gets the id of their "<username>_TempPalGroup" group, which the polling stream then
     * queries.
     */
    private void loadMonitorList() {
        subscriptions.add(
                // Query for monitored users
                KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                        .flatMap(new Func1<User, rx.Observable<KiiModel>>() {
                            @Override
                            public rx.Observable<KiiModel> call(User user) {
                                Query2 query = new Query2(Clause.and(
                                        Clause.equalTo("notificationType", "monitor"),
                                        Clause.equalTo("state", "accept")));
                                return KiiRepository.INSTANCE.queryUserObjects(user, "myNotification", query);
                            }
                        })
                        // Collect into a List
                        .flatMap(new Func1<KiiModel, rx.Observable<List<MonitorKiiUser>>>() {
                            @Override
                            public rx.Observable<List<MonitorKiiUser>> call(KiiModel model) {
                                return rx.Observable.from(model.getObjects())
                                        // Fetch the user named in the notification
                                        .flatMap(new Func1<KiiObject, rx.Observable<User>>() {
                                            @Override
                                            public rx.Observable<User> call(KiiObject task) {
                                                String userName = task.getString("userName");
                                                return KiiRepository.INSTANCE.fetchUserByName(userName);
                                            }
                                        })
                                        .flatMap(new Func1<User, rx.Observable<KiiModel>>() {
                                            @Override
                                            public rx.Observable<KiiModel> call(User user) {
                                                Query2 query2 = new Query2(
                                                        Clause.and(
                                                                Clause.equalTo("userName", currentUser.getLoginName()),
                                                                Clause.equalTo("allowRead", "yes")
                                                ));
                                                return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query2);
                                            }
                                        })
                                        .filter(new Func1<KiiModel, Boolean>() {
                                            @Override
                                            public Boolean call(KiiModel model) {
                                                // Drops users who have not granted read access,
                                                // including users whose access was withdrawn by
                                                // disallowFriendRead.
                                                return model.getObjects().size() > 0;
                                            }
                                        })
                                        .flatMap(new Func1<KiiModel, rx.Observable<MonitorKiiUser>>() {
                                            @Override
                                            public rx.Observable<MonitorKiiUser> call(KiiModel model) {
                                                Gson gson = new Gson();
                                                // The MonitorKiiUser is built by parsing the string
                                                // form of the cloud user as JSON. Only the fields
                                                // that string supplies are filled in; readings
                                                // arrive later from polling.
                                                MonitorKiiUser monitorUser = gson.fromJson(model.getUser().toString(),
                                                        MonitorKiiUser.class);

                                                String groupName = model.getUser().getUsername() + "_TempPalGroup";
                                                // The group is fetched or created under the
                                                // monitored user, and its id is stored on the
                                                // MonitorKiiUser before the user is emitted.
                                                return rx.Observable.zip(
                                                        KiiRepository.INSTANCE.getOrCreateGroup(model.getUser(), groupName),
                                                        rx.Observable.just(monitorUser),
                                                        new rx.functions.Func2<KiiGroup, MonitorKiiUser, MonitorKiiUser>() {
                                                            @Override
                                                            public MonitorKiiUser call(KiiGroup group, MonitorKiiUser monitorUser) {
                                                                monitorUser.setGroupId(group.getID());
                                                                return monitorUser;
                                                            }
                                                        });
                                            }
                                        })
                                        .toList();
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<MonitorKiiUser>>() {
                            @Override
                            public void onCompleted() {
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(Throwable e) {
                                System.out.println(">>>>.error" + e.getMessage());
                                Toast.makeText(CloudMonitorActivity.this, "Error\uff1a" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onNext(List<MonitorKiiUser> allMonitorUsers) {
                                // Merging only appends users whose login name is new. Existing
                                // rows keep their polled readings and position, and users no
                                // longer in the roster are not removed here.
                                mergeMonitorUsers(allMonitorUsers, monitorUsers);

                                // Update the current list of monitor user logins to compare order changes
                                if(monitorLoginNames.size() == 0) updateLoginNames();
                            }
                        }));
    }

    /**
     * Appends each source user whose login name is not already in destination. With destination
     * [A, B] and source [B, C], destination becomes [A, B, C]. The check is quadratic, and no
     * entry is ever replaced.
     */
    private void mergeMonitorUsers(List<MonitorKiiUser> source, List<MonitorKiiUser> destination) {

        for(MonitorKiiUser sourceUser : source) {
            boolean exists = false;
            for(MonitorKiiUser checkUser : destination) {
                if(checkUser.getLoginName().equals(sourceUser.getLoginName())) exists = true;
            }
            if(!exists) destination.add(sourceUser);
        }
    }

    private void setupViews() {
        binding.userDisplayName.setText(currentUser.getDisplayName());

        // Opens MonitorCheckActivity for the current login. Anything accepted there shows up
        // through loadMonitorList when this screen resumes.
        binding.invitationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(CloudMonitorActivity.this, MonitorCheckActivity.class);
                addIntent.putExtra("INTENT_USER_LOGIN_NAME_KEY", currentUser.getLoginName());
                startActivity(addIntent);
            }
        });

        binding.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reorder mode lets rows be dragged, and it makes polling rounds skip their update
                // until Done is pressed.
                adapter.setReorderMode(true);
                binding.editButton.setVisibility(View.INVISIBLE);
                binding.doneButton.setVisibility(View.VISIBLE);
            }
        });

        binding.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setReorderMode(false);
                binding.editButton.setVisibility(View.VISIBLE);
                binding.doneButton.setVisibility(View.INVISIBLE);
            }
        });

        binding.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is clickable only in custom mode. A click switches back to
                // temperature order, which sorts at once.
                if(!sortByTemperature) enableTempSorting();
                adapter.notifyDataSetChanged();
            }
        });

        // Load profile image
        CacheHelper.INSTANCE.loadResourceImage(this, R.drawable.user_default_image, binding.profileMask.getProfileImageView());

        CacheHelper.INSTANCE.loadCachedFile(this, currentUser.getLoginName(), currentUser.getLoginName() + "_profile.jpg")
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // NoSuchElementException is treated as "no cached profile image" and shows
                        // the default image again. Any other error is only printed.
                        if(e instanceof NoSuchElementException) CacheHelper.INSTANCE.loadResourceImage(CloudMonitorActivity.this, R.drawable.user_default_image, binding.profileMask.getProfileImageView());
                        else e.printStackTrace();
                    }

                    @Override
                    public void onNext(File file) {
                        binding.profileMask.setProfileImageView(file);
                    }
                });
    }

    @Override public void onUserClick(MonitorKiiUser user) {
        Intent intent = new Intent(CloudMonitorActivity.this, MonitorAccountActivity.class);
        // The user is passed as a JSON string, so MonitorAccountActivity must parse it back with
        // Gson.
        intent.putExtra("INTENT_MONITOR_KIIUSER", new Gson().toJson(user));
        intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", currentUser.getLoginName());
        startActivity(intent);
    }

    @Override public void onLocationClick(MonitorKiiUser user) {
        Intent intent = new Intent(CloudMonitorActivity.this, LocationActivity.class);
        // This overload passes the object itself, so MonitorKiiUser must be Serializable or
        // Parcelable for this call to compile.
        intent.putExtra("INTENT_MONITOR_KII_USER", user);
        intent.putExtra("INTENT_MAP_FLAG", "INTENT_CLOUD");
        startActivity(intent);
    }

    /**
     * Removal makes two changes on the server in parallel. It withdraws read access in the
     * monitored user's friend bucket and marks the current user's notification as deleted. The row
     * is removed locally only after both succeed, and on failure the list is left unchanged.
     */
    @Override public void onRemoveClick(final MonitorKiiUser monitor, final int position) {
        progressDialog.show();

        // zip waits for one result from each update. The combined value is unused; only completion
        // or error matters.
        rx.Observable.zip(disallowFriendRead(monitor), deleteNotification(monitor), new rx.functions.Func2<KiiObject, KiiObject, Object>() {
            @Override
            public Object call(KiiObject task, KiiObject task2) {
                return null;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        adapter.notifyItemRemoved(position);
                        monitorUsers.remove(monitor);
                        // Rebinds every row from the removed position onward, so those rows report
                        // the right position in later remove callbacks.
                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                        // Keeps the saved custom order in step with the list, so the removed login
                        // no longer takes a slot in sortMonitors.
                        updateLoginNames();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        Toast.makeText(CloudMonitorActivity.this, "Error\uff1a" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(Object o) {
                        System.out.println(">>>remove onNext");
                    }
                });

    }

    @Override public void onOrderChanged() {
        // The adapter has already moved the row, so the current list order becomes the saved
        // custom order.
        updateLoginNames();
    }

    private void updateLoginNames() {
        monitorLoginNames.clear();
        for (MonitorKiiUser user : monitorUsers) monitorLoginNames.add(user.getLoginName());
    }

    private void enableCustomSort() {
        binding.orderButton.setText(R.string.CLOUD_MONITOR_CUSTOMED);
        binding.orderButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        // The button becomes clickable only in custom mode, because its only action is switching
        // back to temperature order.
        binding.orderButton.setClickable(true);
        sortByTemperature = false;
    }

    private void enableTempSorting() {
        binding.orderButton.setText(R.string.CLOUD_MONITOR_TEMP_SORTING);
        binding.orderButton.setTextColor(getResources().getColor(R.color.textGray));
        sortByTemperature = true;
        binding.orderButton.setClickable(false);
        sortMonitors();
    }

    /**
     * Temperature order is descending. Custom order works like a selection pass: for each saved
     * name at index i, it searches the rows from i onward and swaps the match into slot i. With
     * names [B, A, C] and rows [A, C, B], the steps give [B, C, A] and then [B, A, C]. A name with
     * no match at or after i leaves slot i as it is.
     */
    private void sortMonitors() {
        if (sortByTemperature) {
            Collections.sort(monitorUsers, new Comparator<MonitorKiiUser>() {
                @Override
                public int compare(MonitorKiiUser obj1, MonitorKiiUser obj2) {
                    double temp1 = obj1.getTemperature();
                    double temp2 = obj2.getTemperature();
                    return compareTemperature(temp1, temp2);
                }
            });
        } else {
            // Restore the custom order kept in monitorLoginNames.
            for(int i = 0; i < monitorLoginNames.size(); i++) {
                for(int j = i; j < monitorUsers.size(); j++) {
                    if(monitorLoginNames.get(i).equals(monitorUsers.get(j).getLoginName())) {
                        Collections.swap(monitorUsers, i, j);
                        break;
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the entry for the current login in the monitored user's friend bucket and sets
     * allowRead to "no", which makes loadMonitorList drop that user. Only the first match is
     * updated; with no match, get(0) throws and the removal reports an error.
     */
    private rx.Observable<KiiObject> disallowFriendRead(final MonitorKiiUser monitor) {
        // Query for friends list
        return KiiRepository.INSTANCE.fetchUserByName(monitor.getLoginName())
                .flatMap(new Func1<User, rx.Observable<KiiModel>>() {
                    @Override
                    public rx.Observable<KiiModel> call(User user) {
                        Query2 query2 = new Query2(Clause.equalTo("userName", currentUser.getLoginName()));
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query2);
                    }
                })
                .flatMap(new Func1<KiiModel, rx.Observable<KiiObject>>() {
                    @Override
                    public rx.Observable<KiiObject> call(KiiModel model) {
                        KiiObject task = model.getObjects().get(0);
                        return KiiRepository.INSTANCE.updateObjectFromUri(task.toUri(), false, "allowRead", "no");
                    }
                });
    }

    /**
     * Marks the first matching accepted monitor notification as "deleted" so that roster queries,
     * which require "accept", no longer return it. With no match, get(0) throws and the removal
     * fails.
     */
    private rx.Observable<KiiObject> deleteNotification(final MonitorKiiUser monitor) {
        return KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                .flatMap(new Func1<User, rx.Observable<KiiModel>>() {
                    @Override
                    public rx.Observable<KiiModel> call(User user) {
                        Query2 query = new Query2(Clause.and(
                                Clause.equalTo("userName", monitor.getLoginName()),
                                Clause.equalTo("notificationType", "monitor"),
                                Clause.equalTo("state", "accept")));
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myNotification", query);
                    }
                })
                .flatMap(new Func1<KiiModel, rx.Observable<KiiObject>>() {
                    @Override
                    public rx.Observable<KiiObject> call(KiiModel model) {
                        KiiObject task = model.getObjects().get(0);
                        return KiiRepository.INSTANCE.updateObjectFromUri(task.toUri(), false, "state", "deleted");
                    }
                });
    }

    /**
     * Orders higher temperatures first. For 37.5 and 36.0 the difference is 1.5 > 0, so the result
     * is -1 and 37.5 is placed first. If either value is NaN, both tests fail and the result is 1.
     */
    private int compareTemperature(double firstTemp, double secondTemp) {
        if (firstTemp - secondTemp > 0) return -1;
        else if (firstTemp == secondTemp) return 0;
        else return 1;
    }

}
