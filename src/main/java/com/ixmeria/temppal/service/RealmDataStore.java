package com.ixmeria.temppal.service;

import com.ixmeria.temppal.model.realm_model.RealmBbtData;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmMedicineList;
import com.ixmeria.temppal.model.realm_model.RealmNoteData;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.model.realm_model.RealmUserMedicineList;

import io.realm.ao;
import io.realm.av;
import io.realm.v;

import java.util.Date;
import java.util.List;

/**
 * Single store instance. The handle is created once, when the enum is first used, and every method
 * goes through it.
 */
public enum RealmDataStore {

    INSTANCE;

    private v realm;

    RealmDataStore() {
        realm = v.Rw();
    }

    public void saveUser(final RealmKiiUser user) {
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                realm.a(user);
            }
        });
    }

    public List<RealmKiiUser> getAllUsers() {
        ao<RealmKiiUser> realmUsers = realm.B(RealmKiiUser.class).Sd();
        return realm.d(realmUsers);
    }

    public RealmKiiUser getUserByLoginName(String loginName) {
        RealmKiiUser realmUser =  (RealmKiiUser) realm.B(RealmKiiUser.class).aE("loginName", loginName).Sf();
        // Null when no user has this login name.
        return realmUser == null ? null : realm.b(realmUser);
    }

    public void deleteUser(String loginName) {
        // Matching rows are found before the write block and removed inside it.
        final ao<RealmKiiUser> matches = realm.B(RealmKiiUser.class).aE("loginName", loginName).Sd();
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                matches.Rn();
            }
        });
    }

    public void saveTemperatureData(final RealmTemperatureData data) {
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
               realm.a(data);
            }
        });
    }

    public void saveTemperatureDataList(final List<RealmTemperatureData> data) {
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                realm.c(data);
            }
        });
    }

    public List<RealmTemperatureData> getTemperatureDataOnDay(String userLoginName, org.a.a.b_2 day) {
        return queryTemperatureData(userLoginName, day.t(0,0,0,0).XY(), day.t(0,0,0,0).hH(1).XY(), av.ASCENDING);
    }

    public List<RealmTemperatureData> getTemperatureDataOnDaySorted(String userLoginName, org.a.a.b_2 day, av sort) {
        return queryTemperatureData(userLoginName, day.t(0,0,0,0).XY(), day.t(0,0,0,0).hH(1).XY(), sort);
    }

    public List<RealmTemperatureData> queryTemperatureData(String userLoginName, Date from, Date to, av sort) {
        ao<RealmTemperatureData> result = realm.B(RealmTemperatureData.class).aE("userLoginName", userLoginName).a("recordTime", from, to).a("recordTime", sort).Sd();
        return realm.d(result);
    }

    public RealmTemperatureData getTemperatureDataById(String id) {
        RealmTemperatureData realmData =  (RealmTemperatureData) realm.B(RealmTemperatureData.class).aE("id", id).Sf();
        return realmData == null ? null : realm.b(realmData);
    }

    public RealmTemperatureData getLatestTemperatureData(String userLoginName, Date dayStart) {
        RealmTemperatureData realmData =  (RealmTemperatureData) realm.B(RealmTemperatureData.class).aE("userLoginName", userLoginName).e("recordTime", dayStart).Sf();
        return realmData == null ? null : realm.b(realmData);
    }

    public List<RealmTemperatureData> getUnuploadedTemperatureData(String userLoginName, Date sessionStartTime) {
        // Results come back newest first by recordTime.
        ao<RealmTemperatureData> result = realm.B(RealmTemperatureData.class).aE("userLoginName", userLoginName).g("sessionStartTime", sessionStartTime).d("isAlreadyOnCloud", false).a("recordTime", av.DESCENDING).Sd();
        return realm.d(result);
    }

    public List<RealmTemperatureData> getUnuploadedTemperatureBatch(String userLoginName, Date sessionStartTime, int batchSize) {
        ao<RealmTemperatureData> result = realm.B(RealmTemperatureData.class).aE("userLoginName", userLoginName).e("sessionStartTime", sessionStartTime).d("isAlreadyOnCloud", false).a("recordTime", av.DESCENDING).Sd();
        // Returns the whole result when it fits. Otherwise it returns the first batchSize rows,
        // which are the newest ones given the descending sort. A batchSize of 0 gives an empty
        // list, and a negative one makes subList throw.
        if(result.size() <= batchSize) return realm.d(result);
        return realm.d(result.subList(0, batchSize));
    }

    /**
     * Removes every temperature row for the user, whether or not it has been uploaded.
     */
    public void deleteTemperatureData(final String userLoginName) {
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                realm.B(RealmTemperatureData.class)
                        .aE("userLoginName", userLoginName)
                        .Sd()
                        .Rn();
            }
        });
    }

    /**服藥部分**/
    public List<RealmNoteData> getNotesOnDate(Date date) {
        ao<RealmNoteData> result = realm.B(RealmNoteData.class).e("recordTime", date).Sd();
        return realm.d(result);
    }

    public List<RealmUserMedicineList> getUserMedicineList(Date date, String user) {
        ao<RealmUserMedicineList> result = realm.B(RealmUserMedicineList.class).e("recordTime", date).aE("userName", user).Sd();
        return realm.d(result);
    }

    public boolean hasMedicineTaken(Date date, String user, String medicineId) {
        RealmUserMedicineList userMedicine = (RealmUserMedicineList) realm.B(RealmUserMedicineList.class)
                .e("recordTime", date).aE("userName", user)
                .aE("medicineId", medicineId).Sf();
        return userMedicine != null;
    }

    public void saveNote(final RealmNoteData note) {
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                realm.a(note);
            }
        });
    }

    public void saveUserMedicine(final RealmUserMedicineList userMedicine) {
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                realm.a(userMedicine);
            }
        });
    }

    public void deleteNote(int id) {
        final ao<RealmNoteData> matches = realm.B(RealmNoteData.class).a("id", id).Sd();
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                matches.Rn();
            }
        });
    }

    public void deleteUserMedicine(int id, String userName) {
        final ao<RealmUserMedicineList> matches = realm.B(RealmUserMedicineList.class).a("id", id).aE("userName", userName).Sd();
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                matches.Rn();
            }
        });
    }

    /**
     * The next id is the current maximum plus one, or 0 when the table is empty: with ids 0 to 4
     * stored it returns 5. If the highest id is deleted, that id is handed out again.
     */
    public int nextNoteId() {
        Number maxId =  realm.B(RealmNoteData.class).hc("id");
        return maxId != null ? maxId.intValue() + 1 : 0;
    }

    public int nextUserMedicineId() {
        Number maxId =  realm.B(RealmUserMedicineList.class).hc("id");
        return maxId != null ? maxId.intValue() + 1 : 0;
    }

    /**
     * Returns the query result directly, unlike the other list getters, which pass it through
     * realm.d.
     */
    public List<RealmMedicineList> getMedicineList() {
        ao<RealmMedicineList> result = realm.B(RealmMedicineList.class).Sd();
        return result;
    }

    public void saveMedicine(final RealmMedicineList medicine) {
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                realm.a(medicine);
            }
        });
    }

    /**基礎體溫部分**/
    public void saveBbtData(final RealmBbtData bbtData) {
        realm.a(new v.a_2() {
            @Override
            public void a(v realm) {
                realm.a(bbtData);
            }
        });
    }

    public List<RealmBbtData> getBbtData(String userName, String bbtSettingTime) {
        // bbtSettingTime must match exactly as a string. Rows come back with the latest date
        // first.
        ao<RealmBbtData> result = realm.B(RealmBbtData.class)
                .aE("userLoginName", userName)
                .aE("bbtSettingTime", bbtSettingTime)
                .a("date", av.DESCENDING)
                .Sd();
        return realm.d(result);
    }

    public RealmBbtData getBbtDataById(String year, String month, String day) {
        // The key is the three parts joined with hyphens exactly as passed, so "3" and "03" give
        // different ids. Null when no row matches.
        RealmBbtData realmBbtData = (RealmBbtData) realm.B(RealmBbtData.class).aE("id", year + "-" + month + "-" + day).Sf();
        return realmBbtData == null ? null : realm.b(realmBbtData);
    }

}
