/*
 * Uploads locally stored temperature readings for a user to a cloud group object, both as one-off
 * catch-up runs and as a repeating interval run per user. Each run first fetches the cloud user.
 * If that user's readerUserId equals this reader's id, or reading the field throws, the run goes
 * ahead; otherwise fetchLoginStatus decides, and a true result aborts the run with
 * TempPalException. syncSession and resetUser start these runs and keep one interval Subscription
 * per login name, while syncingUsers records which interval runs have a batch in flight. Network
 * steps run on the io scheduler, and RealmDataStore is touched only after switching to the Android
 * main thread.
 */
package com.ixmeria.temppal.service;

import android.content.Context;
import android.util.Pair;

import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.exception.TempPalException;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.GeoPoint;
import com.brivelor.cloud.core.KiiGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class TemperatureSyncManager {

    /**
     * These two formatters split recordTime into an eight-digit year-month-day "date" field and a
     * six-digit 24-hour "time" field; 2:05:07 PM becomes "140507".
     */
    private final org.joda.time.format.DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyyMMdd").withLocale(Locale.getDefault());
    private final org.joda.time.format.DateTimeFormatter timeFormat = org.joda.time.format.DateTimeFormat.forPattern("HHmmss").withLocale(Locale.getDefault());

    /**
     * Login names whose interval run has a batch in flight: added only after the login check
     * passes, removed when that run delivers its batch or fails.
     */
    private final Set<String> syncingUsers = new HashSet<>();

    /**
     * Keyed by login name. syncSession replaces entries and nothing removes them, so a user reset
     * through resetUser keeps its unsubscribed entry.
     */
    private Map<String, Subscription> subscriptions = new HashMap<>();

    public void syncSession(Context context, String readerId, RealmKiiUser user, BluetoothGattWrapper wrapper, boolean requestAllData) {
        // When cloud computing is disabled for the user or no wrapper is given, nothing starts,
        // not even the interval run.
        if (!user.isCloudComputingFunctionEnable()) return;
        if(wrapper == null) return;
        Subscription subscription = subscriptions.get(user.getLoginName());
        if(subscription == null) {
            // For a user's first session this catches up on readings of sessions that started
            // later than this one. Because the query compares strictly, the current session's own
            // readings are left to the interval run, which selects by equality.
            uploadRecordsSince(readerId, user, wrapper.getSessionStartTime());
        } else {
            // The previous interval run is stopped before a new one replaces it. With
            // requestAllData, pending readings from every session are uploaded, starting from the
            // epoch.
            subscription.unsubscribe();
            if(requestAllData) {
                uploadRecordsSince(readerId, user, new Date(0L));
            }
        }
        // Once past the early returns, a fresh interval run replaces the map entry whichever
        // branch ran above.
        Subscription newSubscription = startIntervalUpload(context, readerId, user, wrapper.getSessionStartTime());
        subscriptions.put(user.getLoginName(), newSubscription);
    }

    public void resetUser(String readerId, RealmKiiUser user) {
        Subscription subscription = subscriptions.get(user.getLoginName());
        if(subscription != null) {
            // Only the interval run is cancelled. The map entry stays, so a later syncSession
            // takes the branch for an existing subscription.
            subscription.unsubscribe();
        }

        uploadRecordsSince(readerId, user, new Date(0L));
        // Both uploads start as separate subscriptions, and neither waits for the other.
        uploadPlaceholder(readerId, user);
    }

    public boolean isSyncing() {
        // True while any user's interval run has started a batch and has not yet delivered it or
        // failed.
        return !syncingUsers.isEmpty();
    }

    /**
     * A one-shot upload that is not stored in subscriptions, so unsubscribing an interval run does
     * not stop it.
     */
    private void uploadRecordsSince(final String readerId, final RealmKiiUser user, final Date time) {
        if (!user.isCloudComputingFunctionEnable()) return;
        KiiRepository.INSTANCE.fetchUserByName(user.getLoginName())
                .flatMap(new rx.functions.Func1<User, rx.Observable<Boolean>>() {
                    @Override
                    public rx.Observable<Boolean> call(User cloudUser) {
                        try {
                            // A matching readerUserId, or any exception while reading it (a null
                            // value included), counts as not logged in elsewhere and skips
                            // fetchLoginStatus.
                            if(cloudUser.getString("readerUserId").equals(readerId)) {
                                return rx.Observable.just(false);
                            }
                        } catch (Exception e) {
                            return rx.Observable.just(false);
                        }
                        return KiiRepository.INSTANCE.fetchLoginStatus(cloudUser);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(new rx.functions.Func1<Boolean, rx.Observable<RealmTemperatureData>>() {
                    @Override
                    public rx.Observable<RealmTemperatureData> call(Boolean loggedInElsewhere) {
                        // Aborts the whole run through onError, so no reading is uploaded.
                        if(loggedInElsewhere) throw new TempPalException("已在其他裝置登入");
                        // Runs on the main thread because of the observeOn above, as the Realm
                        // access requires.
                        return rx.Observable.from(RealmDataStore.INSTANCE.getUnuploadedTemperatureData(user.getLoginName(), time));
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new rx.functions.Func1<RealmTemperatureData, rx.Observable<Pair<RealmTemperatureData, String>>>() {
                    @Override
                    public rx.Observable<Pair<RealmTemperatureData, String>> call(RealmTemperatureData data) {
                        KiiGroup group = KiiGroup.withId(user.getGroupId());
                        // flatMap lets several uploads be in flight at once, so pairs may arrive
                        // out of recordTime order.
                        return buildUploadPair(data, group, user, "true");
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .map(new rx.functions.Func1<Pair<RealmTemperatureData, String>, RealmTemperatureData>() {
                    @Override
                    public RealmTemperatureData call(Pair<RealmTemperatureData, String> pair) {
                        RealmTemperatureData data = pair.first;
                        // Always "true" in this run, so every uploaded reading is saved back with
                        // the cloud flag set from the upload result.
                        if(pair.second.equals("true")) {
                            RealmDataStore.INSTANCE.saveTemperatureData(data);
                        }
                        return data;
                    }
                })
                .subscribe(new Subscriber<RealmTemperatureData>() {

                    @Override
                    public void onNext(RealmTemperatureData data) {
                        logRecord(data);
                    }

                    @Override
                    public void onCompleted() {
                        System.out.println(">>>>>>更新資料成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error ends this run; readings saved before it keep their updated
                        // flags.
                        System.out.println(">>>>>>更新資料失敗" + e.getMessage());
                    }

                    public void logRecord(RealmTemperatureData record) {
                        System.out.println(">>>>完成上傳一筆之前資料");
                    }
                });
    }

    private void uploadPlaceholder(final String readerId, final RealmKiiUser user) {
        // Skipped when cloud computing is disabled for the user.
        if (!user.isCloudComputingFunctionEnable()) return;
        KiiRepository.INSTANCE.fetchUserByName(user.getLoginName())
                .flatMap(new rx.functions.Func1<User, rx.Observable<Boolean>>() {
                    @Override
                    public rx.Observable<Boolean> call(User cloudUser) {
                        try {
                            if(cloudUser.getString("readerUserId").equals(readerId)) {
                                return rx.Observable.just(false);
                            }
                        } catch (Exception e) {
                            return rx.Observable.just(false);
                        }
                        return KiiRepository.INSTANCE.fetchLoginStatus(cloudUser);
                    }
                })
                .map(new rx.functions.Func1<Boolean, RealmTemperatureData>() {
                    @Override
                    public RealmTemperatureData call(Boolean loggedInElsewhere) {
                        if(loggedInElsewhere) throw new TempPalException("已在其他裝置登入");
                        // A placeholder reading: zero temperature and voltage, the user's current
                        // thresholds and alert switches, and the current time as both record time
                        // and session start.
                        RealmTemperatureData data = new RealmTemperatureData();
                        data.setUserLoginName(user.getLoginName());
                        data.setTempInCentigrade(0.0);
                        data.setHighTempInCentigrade(user.getHighTempInCentigrade());
                        data.setHighTempAlertEnable(user.isHighTempAlertEnable());
                        data.setLowTempInCentigrade(user.getLowTempInCentigrade());
                        data.setLowTempAlertEnable(user.isLowTempAlertEnable());
                        data.setVoltage(0.0);
                        data.setInterval(user.getScenarioMode());
                        data.setRecordTime(new Date());
                        data.setSessionStartTime(new Date());
                        return data;
                    }
                })
                .flatMap(new rx.functions.Func1<RealmTemperatureData, rx.Observable<Pair<RealmTemperatureData, String>>>() {
                    @Override
                    public rx.Observable<Pair<RealmTemperatureData, String>> call(RealmTemperatureData data) {
                        KiiGroup group = KiiGroup.withId(user.getGroupId());
                        // Sent with isConnect "false". This chain has no step that saves to Realm,
                        // so the placeholder exists only in the cloud.
                        return buildUploadPair(data, group, user, "false");
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Pair<RealmTemperatureData, String>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        System.out.println(">>>>>>更新假資料失敗" + e.getMessage());
                    }

                    @Override
                    public void onNext(Pair<RealmTemperatureData, String> realmTemperatureDataBooleanPair) {
                        logPlaceholderUploaded(realmTemperatureDataBooleanPair);
                    }

                    public void logPlaceholderUploaded(Pair<RealmTemperatureData, String> record) {
                        System.out.println(">>>>>>更新假資料成功");
                    }
                });
    }

    /**
     * Each cycle waits the upload interval, reloads the user from Realm, checks login, uploads the
     * newest pending readings of this session and emits them as one list. repeatWhen then
     * resubscribes, which restarts from the delay.
     */
    private Subscription startIntervalUpload(final Context context, final String readerId, final RealmKiiUser user, final Date sessionStartTime) {
        // A one-element holder, so later stages in each cycle use the user reloaded from Realm
        // (group id, scenario mode, login name), while the original user keys syncingUsers.
        final List<RealmKiiUser> users = new ArrayList<>();
        users.add(user);
        // The delay is computed once, from the original user's scenario mode, when this chain is
        // built. Every repeat waits that same number of seconds even if the reloaded user's mode
        // changes.
        return (rx.Observable.just(user).delay(TemperatureConverter.getUploadIntervalSeconds(user.getScenarioMode()), TimeUnit.SECONDS).subscribeOn(Schedulers.io()))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .map(new rx.functions.Func1<RealmKiiUser, RealmKiiUser>() {
                    @Override
                    public RealmKiiUser call(RealmKiiUser realmKiiUser) {
                        // Runs on the main thread because of the observeOn above, as the Realm
                        // access requires.
                        RealmKiiUser loadedUser = RealmDataStore.INSTANCE.getUserByLoginName(realmKiiUser.getLoginName());
                        users.set(0, loadedUser);
                        return loadedUser;
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new rx.functions.Func1<RealmKiiUser, rx.Observable<User>>() {
                    @Override
                    public rx.Observable<User> call(RealmKiiUser realmKiiUser) {
                        return KiiRepository.INSTANCE.fetchUserByName(realmKiiUser.getLoginName());
                    }
                })
                .flatMap(new rx.functions.Func1<User, rx.Observable<Boolean>>() {
                    @Override
                    public rx.Observable<Boolean> call(User cloudUser) {
                        try {
                            if(cloudUser.getString("readerUserId").equals(readerId)) {
                                return rx.Observable.just(false);
                            }
                        } catch (Exception e) {
                            return rx.Observable.just(false);
                        }
                        return KiiRepository.INSTANCE.fetchLoginStatus(cloudUser);
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap(new rx.functions.Func1<Boolean, rx.Observable<RealmTemperatureData>>() {
                    @Override
                    public rx.Observable<RealmTemperatureData> call(Boolean loggedInElsewhere) {
                        if(loggedInElsewhere) throw new TempPalException("已在其他裝置登入");
                        // The user is marked as syncing only after the login check passes; onNext
                        // or onError clears the mark.
                        syncingUsers.add(user.getLoginName());
                        // The batch size is half the reloaded user's upload interval in seconds,
                        // using integer division. An interval of 61 seconds gives at most 30
                        // readings, newest first.
                        return rx.Observable.from(RealmDataStore.INSTANCE.getUnuploadedTemperatureBatch(users.get(0).getLoginName(), sessionStartTime, TemperatureConverter.getUploadIntervalSeconds(users.get(0).getScenarioMode()) / 2));
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new rx.functions.Func1<RealmTemperatureData, rx.Observable<Pair<RealmTemperatureData, String>>>() {
                    @Override
                    public rx.Observable<Pair<RealmTemperatureData, String>> call(RealmTemperatureData latest) {
                        KiiGroup group = KiiGroup.withId(users.get(0).getGroupId());
                        // isConnect is "true", so the map below saves each uploaded reading back
                        // to Realm with its cloud flag.
                        return buildUploadPair(latest, group, users.get(0), "true");
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .map(new rx.functions.Func1<Pair<RealmTemperatureData, String>, RealmTemperatureData>() {
                    @Override
                    public RealmTemperatureData call(Pair<RealmTemperatureData, String> pair) {
                        RealmTemperatureData data = pair.first;
                        if(pair.second.equals("true")) {
                            RealmDataStore.INSTANCE.saveTemperatureData(data);
                            System.out.println(">>>>完成上傳一筆目前資料");
                        }
                        return data;
                    }
                })
                .observeOn(Schedulers.io())
                .toList()
                .repeatWhen(new rx.functions.Func1<rx.Observable<? extends Void>, rx.Observable<?>>() {
                    // Each completed cycle feeds back as the resubscription signal, so the chain
                    // repeats until it is unsubscribed. An error is passed on and never retried.
                    @Override
                    public rx.Observable<?> call(rx.Observable<? extends Void> completed) {
                        return completed.asObservable();
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<RealmTemperatureData>>() {
                    @Override
                    public void onCompleted() {
                        System.out.println(">>>>interval 更新成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clearing the mark here too keeps isSyncing from staying true after a
                        // failed cycle.
                        syncingUsers.remove(user.getLoginName());
                        if(e instanceof TempPalException) {
                            // Only the logged-in-elsewhere abort triggers a login status check,
                            // and it uses the reloaded user's login name.
                            CacheHelper.INSTANCE.checkLoginStatus(context, users.get(0).getLoginName(), readerId);
                        }
                        System.out.println(">>>>interval 更新失敗...原因： " + e.getMessage());
                    }

                    @Override
                    public void onNext(List<RealmTemperatureData> realmTemperatureData) {
                        // Called once per cycle with the whole batch, which is empty when nothing
                        // was pending.
                        logUploadedBatch(realmTemperatureData);
                    }

                    public void logUploadedBatch(List<RealmTemperatureData> batch) {
                        syncingUsers.remove(user.getLoginName());
                        System.out.println(">>>>完成上傳" + batch.size() + "筆目前資料");
                    }
                });
    }

    /**
     * Uploads one reading as a group object and pairs that reading with the isConnect flag the
     * caller passed. Temperature is sent with two decimals and voltage with four, both with a dot
     * separator (36.5 becomes "36.50"). sessionStartTime is sent in whole seconds (1500 ms becomes
     * "1"). The alert switches come from the user, but the thresholds come from the reading.
     */
    private rx.Observable<Pair<RealmTemperatureData, String>> buildUploadPair(final RealmTemperatureData data, KiiGroup group, final RealmKiiUser user, final String isConnect) {
        // just(data) has a single item, so zip emits at most one pair, and an error from the save
        // makes the returned observable fail.
        return rx.Observable.zip(
                KiiRepository.INSTANCE.saveGroupObject(group, "myTemperature",
                        new GeoPoint(data.getLocationLatitude(), data.getLocationLongitude()),
                        "temperature", String.format(Locale.US, "%.2f", data.getTempInCentigrade()),
                        "highAlert", user.isHighTempAlertEnable() ? "yes" : "no",
                        "highTemp", String.valueOf(data.getHighTempInCentigrade()),
                        "lowAlert", user.isLowTempAlertEnable() ? "yes" : "no",
                        "lowTemp", String.valueOf(data.getLowTempInCentigrade()),
                        "voltage", String.format(Locale.US, "%.4f", data.getVoltage()),
                        "interval", data.getInterval(),
                        "date", dateFormat.print(new org.joda.time.DateTime(data.getRecordTime())),
                        "time", timeFormat.print(new org.joda.time.DateTime(data.getRecordTime())),
                        "sessionStartTime", String.valueOf(data.getSessionStartTime().getTime() / 1000),
                        "isConnect", isConnect,
                        "scenario", TemperatureConverter.getScenarioName(data.getInterval()),
                        "address", data.getAddress()
                     ),
                rx.Observable.just(data),
                new rx.functions.Func2<Pair<Boolean,KiiModel>, RealmTemperatureData, Pair<RealmTemperatureData, String>>() {
                    @Override
                    public Pair<RealmTemperatureData, String> call(Pair<Boolean,KiiModel> result, RealmTemperatureData realmTemp) {
                        // The reading's cloud flag takes the first value of the save result, so a
                        // save that reports false leaves the reading pending for a later run.
                        realmTemp.setAlreadyOnCloud(result.first);
                        return new Pair<>(realmTemp, isConnect);
                    }
                }
        );
    }

}
