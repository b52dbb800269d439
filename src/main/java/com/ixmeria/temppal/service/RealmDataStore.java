/*
 * Wraps one Realm instance in an enum singleton and offers typed reads and writes for users,
 * temperature readings, notes, medicine records and basal body temperature entries. Writes run
 * inside executeTransaction with copyToRealmOrUpdate, which inserts or replaces by primary key.
 * Most reads return detached copies through copyFromRealm, so callers get plain objects that do
 * not change with the database. A Realm instance may only be used on the thread that opened it, so
 * calls must come from the thread that first touched INSTANCE; TemperatureSyncManager reaches this
 * store only after switching to the main thread.
 */
package com.ixmeria.temppal.service;

import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmMedicineList;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.model.realm_model.RealmUserMedicineList;

import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;

import java.util.Date;
import java.util.List;

public enum RealmDataStore {

    INSTANCE;

    private Realm realm;

    RealmDataStore() {
        // Opened on first use of INSTANCE and never closed here.
        realm = Realm.getDefaultInstance();
    }

    public void saveUser(final RealmKiiUser user) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(user);
            }
        });
    }

    public List<RealmKiiUser> getAllUsers() {
        RealmResults<RealmKiiUser> realmUsers = realm.where(RealmKiiUser.class).findAll();
        // Detached copies: editing them changes nothing stored until they are passed back to a
        // save method.
        return realm.copyFromRealm(realmUsers);
    }

    public RealmKiiUser getUserByLoginName(String loginName) {
        RealmKiiUser realmUser = realm.where(RealmKiiUser.class).equalTo("loginName", loginName).findFirst();
        // Returns null when no user has that login name.
        return realmUser == null ? null : realm.copyFromRealm(realmUser);
    }

    public void deleteUser(String loginName) {
        // The query runs before the transaction, and the deletion inside it removes every match.
        // Duplicates are all removed, and no match does nothing.
        final RealmResults<RealmKiiUser> matches = realm.where(RealmKiiUser.class).equalTo("loginName", loginName).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                matches.deleteAllFromRealm();
            }
        });
    }

    public void saveTemperatureData(final RealmTemperatureData data) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
               realm.copyToRealmOrUpdate(data);
            }
        });
    }

    public void saveTemperatureDataList(final List<RealmTemperatureData> data) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Upserts the whole list in one transaction, so either every record is written or
                // none is.
                realm.copyToRealmOrUpdate(data);
            }
        });
    }

    public List<RealmTemperatureData> getTemperatureDataOnDay(String userLoginName, org.joda.time.DateTime day) {
        // Ascending order. The range runs from midnight of the given day to midnight of the next,
        // so a DateTime at 14:30 covers that whole calendar day in its own time zone.
        return queryTemperatureData(userLoginName, day.withTime(0,0,0,0).toDate(), day.withTime(0,0,0,0).plusDays(1).toDate(), Sort.ASCENDING);
    }

    public List<RealmTemperatureData> getTemperatureDataOnDaySorted(String userLoginName, org.joda.time.DateTime day, Sort sort) {
        return queryTemperatureData(userLoginName, day.withTime(0,0,0,0).toDate(), day.withTime(0,0,0,0).plusDays(1).toDate(), sort);
    }

    public List<RealmTemperatureData> queryTemperatureData(String userLoginName, Date from, Date to, Sort sort) {
        // Keeps one user's readings whose recordTime lies between from and to, then orders them by
        // recordTime in the requested direction.
        RealmResults<RealmTemperatureData> result = realm.where(RealmTemperatureData.class).equalTo("userLoginName", userLoginName).between("recordTime", from, to).sort("recordTime", sort).findAll();
        return realm.copyFromRealm(result);
    }

    public RealmTemperatureData getTemperatureDataById(String id) {
        RealmTemperatureData realmData = realm.where(RealmTemperatureData.class).equalTo("id", id).findFirst();
        return realmData == null ? null : realm.copyFromRealm(realmData);
    }

    public RealmTemperatureData getLatestTemperatureData(String userLoginName, Date dayStart) {
        // Matches readings whose recordTime equals dayStart exactly and returns the first, or null
        // when there is none.
        RealmTemperatureData realmData = realm.where(RealmTemperatureData.class).equalTo("userLoginName", userLoginName).equalTo("recordTime", dayStart).findFirst();
        return realmData == null ? null : realm.copyFromRealm(realmData);
    }

    public List<RealmTemperatureData> getUnuploadedTemperatureData(String userLoginName, Date sessionStartTime) {
        // sessionStartTime must be strictly after the given time. Passing the epoch (new Date(0L))
        // picks up every session, while passing the current session's start leaves that session
        // out. Only readings not yet on the cloud are returned, newest first.
        RealmResults<RealmTemperatureData> result = realm.where(RealmTemperatureData.class).equalTo("userLoginName", userLoginName).greaterThan("sessionStartTime", sessionStartTime).equalTo("isAlreadyOnCloud", false).sort("recordTime", Sort.DESCENDING).findAll();
        return realm.copyFromRealm(result);
    }

    public List<RealmTemperatureData> getUnuploadedTemperatureBatch(String userLoginName, Date sessionStartTime, int batchSize) {
        // Unlike getUnuploadedTemperatureData, this matches a single session by equality.
        RealmResults<RealmTemperatureData> result = realm.where(RealmTemperatureData.class).equalTo("userLoginName", userLoginName).equalTo("sessionStartTime", sessionStartTime).equalTo("isAlreadyOnCloud", false).sort("recordTime", Sort.DESCENDING).findAll();
        if(result.size() <= batchSize) return realm.copyFromRealm(result);
        // Keeps the newest batchSize readings: with 12 pending and batchSize 5, the five latest
        // are returned. A batchSize of 0 with pending readings yields an empty list.
        return realm.copyFromRealm(result.subList(0, batchSize));
    }

    public void deleteTemperatureData(final String userLoginName) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Removes every reading of this user in one transaction, whether uploaded or not.
                realm.where(RealmTemperatureData.class)
                        .equalTo("userLoginName", userLoginName)
                        .findAll()
                        .deleteAllFromRealm();
            }
        });
    }

    /**服藥部分**/
    public List<RealmNoteData> getNotesOnDate(Date date) {
        // Matches notes whose recordTime equals the date exactly, time of day included.
        RealmResults<RealmNoteData> result = realm.where(RealmNoteData.class).equalTo("recordTime", date).findAll();
        return realm.copyFromRealm(result);
    }

    public List<RealmUserMedicineList> getUserMedicineList(Date date, String user) {
        RealmResults<RealmUserMedicineList> result = realm.where(RealmUserMedicineList.class).equalTo("recordTime", date).equalTo("userName", user).findAll();
        return realm.copyFromRealm(result);
    }

    public boolean hasMedicineTaken(Date date, String user, String medicineId) {
        RealmUserMedicineList userMedicine = realm.where(RealmUserMedicineList.class)
                .equalTo("recordTime", date).equalTo("userName", user)
                .equalTo("medicineId", medicineId).findFirst();
        // True when at least one record matches the date, user and medicine id.
        return userMedicine != null;
    }

    public void saveNote(final RealmNoteData note) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(note);
            }
        });
    }

    public void saveUserMedicine(final RealmUserMedicineList userMedicine) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(userMedicine);
            }
        });
    }

    public void deleteNote(int id) {
        // Deletes every note with this id; no match does nothing.
        final RealmResults<RealmNoteData> matches = realm.where(RealmNoteData.class).equalTo("id", id).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                matches.deleteAllFromRealm();
            }
        });
    }

    public void deleteUserMedicine(int id, String userName) {
        // A record is deleted only when both its id and its userName match.
        final RealmResults<RealmUserMedicineList> matches = realm.where(RealmUserMedicineList.class).equalTo("id", id).equalTo("userName", userName).findAll();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                matches.deleteAllFromRealm();
            }
        });
    }

    public int nextNoteId() {
        Number maxId =  realm.where(RealmNoteData.class).max("id");
        // One more than the current largest id, or 0 when there are no notes; a largest id of 7
        // gives 8.
        return maxId != null ? maxId.intValue() + 1 : 0;
    }

    public int nextUserMedicineId() {
        Number maxId =  realm.where(RealmUserMedicineList.class).max("id");
        // Same rule as nextNoteId, applied to user medicine records.
        return maxId != null ? maxId.intValue() + 1 : 0;
    }

    /**
     * Returns the query result directly, unlike the other list getters, which pass it through
     * realm.copyFromRealm.
     */
    public List<RealmMedicineList> getMedicineList() {
        RealmResults<RealmMedicineList> result = realm.where(RealmMedicineList.class).findAll();
        // These results stay tied to this Realm and the thread that opened it.
        return result;
    }

    public void saveMedicine(final RealmMedicineList medicine) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(medicine);
            }
        });
    }

    /**基礎體溫部分**/
    public void saveBbtData(final RealmBbtData bbtData) {
        // Upserts by primary key, so saving an entry whose id already exists replaces that entry.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(bbtData);
            }
        });
    }

    public List<RealmBbtData> getBbtData(String userName, String bbtSettingTime) {
        // Both the user and the bbtSettingTime string must match; entries come newest date first.
        RealmResults<RealmBbtData> result = realm.where(RealmBbtData.class)
                .equalTo("userLoginName", userName)
                .equalTo("bbtSettingTime", bbtSettingTime)
                .sort("date", Sort.DESCENDING)
                .findAll();
        return realm.copyFromRealm(result);
    }

    public RealmBbtData getBbtDataById(String year, String month, String day) {
        // The id is the three parts joined with hyphens, so they must be formatted exactly as they
        // were when the entry was saved.
        RealmBbtData realmBbtData = realm.where(RealmBbtData.class).equalTo("id", year + "-" + month + "-" + day).findFirst();
        return realmBbtData == null ? null : realm.copyFromRealm(realmBbtData);
    }

}
