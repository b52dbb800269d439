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
import com.brivelor.cloud.core.ab;
import com.brivelor.cloud.core.p;
import com.brivelor.cloud.core.r;
import com.brivelor.cloud.query.a_2;
import com.brivelor.cloud.query.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.c.e_2;
import rx.c.g;
import rx.j;
import rx.k;
import rx.schedulers.Schedulers;

public class CloudMonitorActivity extends BaseActivity implements CloudMonitorAdapter.Listener {

    private CloudBinding binding;
    private CloudMonitorAdapter adapter;
    private android.support.v7.widget.a.a_2 itemTouchHelper;
    private rx.h.b_2 subscriptions = new rx.h.b_2();
    private RealmKiiUser currentUser;

    /**
     * Shared with the adapter by reference, so every change here must be followed by a notify
     * call.
     */
    private List<MonitorKiiUser> monitorUsers = new ArrayList<>();
    /**
     * The login names in their custom order, used by sortMonitors when sortByTemperature is false.
     */
    private List<String> monitorLoginNames = new ArrayList<>();
    private Date today = new Date();
    /**
     * Starts true; becomes false once the user drags a row.
     */
    private boolean sortByTemperature = true;

    @Inject TemperatureAlertManager alertManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_cloud_monitor);
        MyApp.getAppComponent().inject(this);

        TemperatureUnitStore.INSTANCE.clear();

        String loginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(loginName);

        setupViews();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        binding.recyclerView.setLayoutManager(layoutManager);
        adapter = new CloudMonitorAdapter(this, monitorUsers, new CloudMonitorAdapter.DragStartListener() {
            @Override
            public void onStartDrag(RecyclerView.x viewHolder) {
                itemTouchHelper.ab(viewHolder);
                enableCustomSort();
            }
        });
        adapter.setListener(this);
        binding.recyclerView.setAdapter(adapter);

        // Set up the drag & drop sorting
        DashboardItemTouchCallback callback = new DashboardItemTouchCallback(adapter);
        itemTouchHelper = new android.support.v7.widget.a.a_2(callback);
        itemTouchHelper.a(binding.recyclerView);

        subscriptions.add(loadMonitorUsers());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume adds another subscription to subscriptions; they are released together in
        // onDestroy. Only the first value of the pair is shown, and an error shows 0.
        subscriptions.add(CacheHelper.INSTANCE.getBadgeCounts(currentUser.getLoginName())
                .b(new j< Pair<Integer, Integer> >() {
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

        // Runs on every resume. mergeMonitorUsers only appends unknown login names, so repeated
        // runs do not duplicate rows.
        loadMonitorList();
    }

    @Override
    protected void onDestroy() {
        // Stops the polling chain and pending loads so their callbacks no longer touch the views.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    private k loadMonitorUsers() {
        // The seed value is never read by the function below.
        return rx.d_2.bz("DUMMY")
                .h(10L, TimeUnit.SECONDS)
                .d(new e_2<Object, rx.d_2<MonitorKiiUser>>() {
                    @Override
                    public rx.d_2<MonitorKiiUser> call(Object tick) {
                        // Reads monitorUsers afresh on each call, so users merged in later by
                        // loadMonitorList are queried on the next round. While the list is still
                        // empty, a round queries nothing.
                        return rx.d_2.e(monitorUsers);
                    } })
                .d(new e_2<MonitorKiiUser, rx.d_2<MonitorKiiUser>>() {
                    @Override
                    public rx.d_2<MonitorKiiUser> call(final MonitorKiiUser monitorUser) {
                        // The group ID comes from loadMonitorList, which sets it from the user's
                        // "_TempPalGroup" group.
                        p group = p.eC(monitorUser.getGroupId());

                        // Latest connected record of the day, for temperature and settings
                        b_2 onlineQuery = new b_2(
                                a_2.b(
                                        a_2.aj("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd", today)),
                                        a_2.aj("isConnect", "true")
                        ));
                        onlineQuery.fs("time");
                        onlineQuery.gs(1);
                        final rx.d_2<KiiModel> onlineObservable = KiiRepository.INSTANCE.queryGroupObjects(group, "myTemperature", false, onlineQuery);

                        // Latest record of the day, for the connection status
                        b_2 query = new b_2(
                                a_2.aj("date", DateFormatCache.INSTANCE.formatDate("yyyyMMdd", today))
                        );
                        query.fs("time");
                        query.gs(1);
                        final rx.d_2<KiiModel> tempObservable = KiiRepository.INSTANCE.queryGroupObjects(group, "myTemperature", false, query);

                        final rx.d_2<MonitorKiiUser> userObservable = rx.d_2.bz(monitorUser);

                        return rx.d_2
                                .a(onlineObservable, tempObservable, userObservable, new g<KiiModel, KiiModel, MonitorKiiUser, MonitorKiiUser>() {
                                    @Override
                                    public MonitorKiiUser c(KiiModel objects, KiiModel temp, MonitorKiiUser user) {
                                        // Fields are copied only when exactly one connected record
                                        // came back. Otherwise this user keeps the values set on
                                        // an earlier round, because it is the same object held in
                                        // monitorUsers.
                                        if (objects.getObjects().size() == 1) {
                                            r task = objects.getObjects().get(0);

                                            // These fields must be present and numeric. A missing
                                            // or non-numeric value throws here, unlike address and
                                            // scenario, which fall back to an empty string.
                                            user.setTemperature(Double.parseDouble(task.getString("temperature")));
                                            // Only the exact string "yes" enables an alert; any
                                            // other stored value counts as disabled.
                                            user.setHighAlertEnable(task.getString("highAlert").equals("yes"));
                                            user.setHighTemp(Double.parseDouble(task.getString("highTemp")));
                                            user.setLowAlertEnable(task.getString("lowAlert").equals("yes"));
                                            user.setLowTemp(Double.parseDouble(task.getString("lowTemp")));

                                            user.setInterval(task.getString("interval"));
                                            user.setVoltage(Double.parseDouble(task.getString("voltage")));
                                            // The 8-character yyyyMMdd date and the 6-character
                                            // HHmmss time are joined so together they match the
                                            // 14-character pattern.
                                            user.setLatestTempDataRecordTime(
                                                    DateFormatCache.INSTANCE.getFormatter("yyyyMMddHHmmss")
                                                    .ic(task.getString("date") + task.getString("time")).XY());

                                            user.setLocationLatitude(task.eG("location").getLatitude());
                                            user.setLocationLongitude(task.eG("location").getLongitude());

                                            // Address and scenario are optional on a record; any
                                            // exception while reading them leaves an empty string.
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
                                            r task = temp.getObjects().get(0);
                                            // A user counts as connected only if the latest record
                                            // says isConnect "true" and is recent. The gap between
                                            // task.LO() and now, truncated to whole seconds, must
                                            // be below the reporting interval plus 10 seconds of
                                            // slack. If intervalInSeconds gives 60, a gap of 69.9
                                            // s (69) passes and 70 s does not.
                                            boolean isConnect = task.getString("isConnect").equals("true")
                                                    && Math.abs(task.LO() - System.currentTimeMillis()) / 1000
                                                    < TemperatureConverter.intervalInSeconds(task.getString("interval")) + 10;
                                            user.setConnect(isConnect);
                                        } else {
                                            user.setConnect(false);
                                        }

                                        return user;
                                    }
                                });
                    }
                })
                .abe()
                .g(new e_2<rx.d_2<? extends Void>, rx.d_2<?>>() {
                    @Override
                    public rx.d_2<?> call(rx.d_2<? extends Void> observable) {
                        return observable.abc();
                    }
                })
                .b(rx.a.b.a_2.abk())
                .b(new j<List<MonitorKiiUser>>() {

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

                        MonitorKiiUser.mappingProperty(list, CloudMonitorActivity.this.monitorUsers);
                        // Alerts are checked only for connected users, and again on every round,
                        // so alertManager sees each connected user repeatedly.
                        for (MonitorKiiUser user : CloudMonitorActivity.this.monitorUsers) {
                            if (user.isConnect()) {
                                alertManager.checkMonitorAlert(CloudMonitorActivity.this, currentUser, user);
                            }
                        }
                        // Also notifies the adapter, which shares monitorUsers.
                        sortMonitors();
                    }

                });
    }

    private void loadMonitorList() {
        subscriptions.add(
                // Query for monitored users
                KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                        .d(new e_2<ab, rx.d_2<KiiModel>>() {
                            @Override
                            public rx.d_2<KiiModel> call(ab user) {
                                b_2 query = new b_2(a_2.b(
                                        a_2.aj("notificationType", "monitor"),
                                        a_2.aj("state", "accept")));
                                return KiiRepository.INSTANCE.queryUserObjects(user, "myNotification", query);
                            }
                        })
                        // Collect into a List
                        .d(new e_2<KiiModel, rx.d_2<List<MonitorKiiUser>>>() {
                            @Override
                            public rx.d_2<List<MonitorKiiUser>> call(KiiModel model) {
                                return rx.d_2.e(model.getObjects())
                                        // Fetch the user named in the notification
                                        .d(new e_2<r, rx.d_2<ab>>() {
                                            @Override
                                            public rx.d_2<ab> call(r task) {
                                                String userName = task.getString("userName");
                                                return KiiRepository.INSTANCE.fetchUserByName(userName);
                                            }
                                        })
                                        .d(new e_2<ab, rx.d_2<KiiModel>>() {
                                            @Override
                                            public rx.d_2<KiiModel> call(ab user) {
                                                b_2 query2 = new b_2(
                                                        a_2.b(
                                                                a_2.aj("userName", currentUser.getLoginName()),
                                                                a_2.aj("allowRead", "yes")
                                                ));
                                                return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query2);
                                            }
                                        })
                                        .b(new e_2<KiiModel, Boolean>() {
                                            @Override
                                            public Boolean call(KiiModel model) {
                                                // Keeps only monitored users whose myFriend record
                                                // grants currentUser allowRead "yes"; the others are
                                                // dropped without notice.
                                                return model.getObjects().size() > 0;
                                            }
                                        })
                                        .d(new e_2<KiiModel, rx.d_2<MonitorKiiUser>>() {
                                            @Override
                                            public rx.d_2<MonitorKiiUser> call(KiiModel model) {
                                                Gson gson = new Gson();
                                                // Relies on model.getUser().toString() producing
                                                // JSON whose keys match MonitorKiiUser's fields.
                                                MonitorKiiUser monitorUser = gson.fromJson(model.getUser().toString(),
                                                        MonitorKiiUser.class);

                                                // For a user named "abc" the group is
                                                // "abc_TempPalGroup".
                                                String groupName = model.getUser().getUsername() + "_TempPalGroup";
                                                return rx.d_2.a(
                                                        KiiRepository.INSTANCE.getOrCreateGroup(model.getUser(), groupName),
                                                        rx.d_2.bz(monitorUser),
                                                        new rx.c.f<p, MonitorKiiUser, MonitorKiiUser>() {
                                                            @Override
                                                            public MonitorKiiUser o(p group, MonitorKiiUser monitorUser) {
                                                                monitorUser.setGroupId(group.getID());
                                                                return monitorUser;
                                                            }
                                                        });
                                            }
                                        })
                                        .abe();
                            }
                        })
                        .c(Schedulers.io())
                        .b(rx.a.b.a_2.abk())
                        .b(new j<List<MonitorKiiUser>>() {
                            @Override
                            public void onCompleted() {
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(Throwable e) {
                                System.out.println(">>>>.error" + e.getMessage());
                            }

                            @Override
                            public void onNext(List<MonitorKiiUser> allMonitorUsers) {
                                mergeMonitorUsers(allMonitorUsers, monitorUsers);

                                // Update the current list of monitor user logins to compare order changes
                                if(monitorLoginNames.size() == 0) updateLoginNames();
                            }
                        }));
    }

    /**
     * Appends each source user whose login name is not already in destination, in source order.
     * Existing entries are kept as they are, so their fields filled by loadMonitorUsers survive. A
     * name repeated within source is added once, since destination grows as it is checked. Users
     * missing from source are never removed here.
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
                if(!sortByTemperature) enableTempSorting();
                adapter.notifyDataSetChanged();
            }
        });

        // Load profile image
        CacheHelper.INSTANCE.loadResourceImage(this, R.drawable.user_default_image, binding.profileMask.getProfileImageView());

        CacheHelper.INSTANCE.loadCachedFile(this, currentUser.getLoginName(), currentUser.getLoginName() + "_profile.jpg")
                .b(new j<File>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // NoSuchElementException means no cached profile file, so the default
                        // image is shown.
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
        intent.putExtra("INTENT_MONITOR_KIIUSER", new Gson().toJson(user));
        intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", currentUser.getLoginName());
        startActivity(intent);
    }

    @Override public void onLocationClick(MonitorKiiUser user) {
        Intent intent = new Intent(CloudMonitorActivity.this, LocationActivity.class);
        // Passed as an object extra, unlike the JSON string used for MonitorAccountActivity, so
        // MonitorKiiUser must be Serializable or Parcelable.
        intent.putExtra("INTENT_MONITOR_KII_USER", user);
        intent.putExtra("INTENT_MAP_FLAG", "INTENT_CLOUD");
        startActivity(intent);
    }

    @Override public void onRemoveClick(final MonitorKiiUser monitor, final int position) {
        // Dismissed on both the completion and the error path.
        progressDialog.show();

        // Both server updates must succeed; their results are ignored. The row is removed only in
        // onCompleted.
        rx.d_2.a(disallowFriendRead(monitor), deleteNotification(monitor), new rx.c.f<r, r, Object>() {
            @Override
            public Object o(r task, r task2) {
                return null;
            }
        })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk())
                .b(new j<Object>() {
                    @Override
                    public void onCompleted() {
                        adapter.ci(position);
                        monitorUsers.remove(monitor);
                        adapter.ag(position, adapter.getItemCount());
                        // Keeps the custom order in step with the shortened list.
                        updateLoginNames();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(Object o) {
                        System.out.println(">>>remove onNext");
                    }
                });

    }

    @Override public void onOrderChanged() {
        updateLoginNames();
    }

    private void updateLoginNames() {
        monitorLoginNames.clear();
        for (MonitorKiiUser user : monitorUsers) monitorLoginNames.add(user.getLoginName());
    }

    /**
     * Called when a drag starts. It makes orderButton clickable so the user can return to
     * temperature sorting.
     */
    private void enableCustomSort() {
        binding.orderButton.setText(R.string.CLOUD_MONITOR_CUSTOMED);
        binding.orderButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        binding.orderButton.setClickable(true);
        sortByTemperature = false;
    }

    /**
     * Disables orderButton again, so its click handler only acts while the custom order is on.
     */
    private void enableTempSorting() {
        binding.orderButton.setText(R.string.CLOUD_MONITOR_TEMP_SORTING);
        binding.orderButton.setTextColor(getResources().getColor(R.color.textGray));
        sortByTemperature = true;
        binding.orderButton.setClickable(false);
        sortMonitors();
    }

    /**
     * The custom order is restored by moving, for each saved name in turn, the matching user found
     * at or after position i into position i. Saved [b, a] with list [a, b, c] becomes [b, a, c].
     * A saved name no longer present leaves its position untouched, and users not saved end up
     * after the placed ones.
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

    private rx.d_2<r> disallowFriendRead(final MonitorKiiUser monitor) {
        // Query for friends list
        return KiiRepository.INSTANCE.fetchUserByName(monitor.getLoginName())
                .d(new e_2<ab, rx.d_2<KiiModel>>() {
                    @Override
                    public rx.d_2<KiiModel> call(ab user) {
                        b_2 query2 = new b_2(a_2.aj("userName", currentUser.getLoginName()));
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query2);
                    }
                })
                .d(new e_2<KiiModel, rx.d_2<r>>() {
                    @Override
                    public rx.d_2<r> call(KiiModel model) {
                        // Expects at least one myFriend record naming currentUser; get(0) throws
                        // on an empty result. Only the first record is set to allowRead "no",
                        // which makes loadMonitorList's allowRead filter exclude this monitor.
                        r task = model.getObjects().get(0);
                        return KiiRepository.INSTANCE.updateObjectFromUri(task.toUri(), false, "allowRead", "no");
                    }
                });
    }

    private rx.d_2<r> deleteNotification(final MonitorKiiUser monitor) {
        return KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                .d(new e_2<ab, rx.d_2<KiiModel>>() {
                    @Override
                    public rx.d_2<KiiModel> call(ab user) {
                        b_2 query = new b_2(a_2.b(
                                a_2.aj("userName", monitor.getLoginName()),
                                a_2.aj("notificationType", "monitor"),
                                a_2.aj("state", "accept")));
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myNotification", query);
                    }
                })
                .d(new e_2<KiiModel, rx.d_2<r>>() {
                    @Override
                    public rx.d_2<r> call(KiiModel model) {
                        r task = model.getObjects().get(0);
                        // Setting state to "deleted" takes this notification out of
                        // loadMonitorList's "accept" query. Only the first match is changed.
                        return KiiRepository.INSTANCE.updateObjectFromUri(task.toUri(), false, "state", "deleted");
                    }
                });
    }

    /**
     * Sorts in descending order: 38.5 against 36.0 returns -1, so the higher temperature is listed
     * first.
     */
    private int compareTemperature(double firstTemp, double secondTemp) {
        if (firstTemp - secondTemp > 0) return -1;
        else if (firstTemp == secondTemp) return 0;
        else return 1;
    }

}
