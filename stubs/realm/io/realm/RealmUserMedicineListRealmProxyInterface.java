// Stand-in for Realm's generated proxy interface of RealmUserMedicineList: the realmGet$/realmSet$ accessors,
// which the model implements itself here (see Realm.java).
package io.realm;

import java.util.Date;

public interface RealmUserMedicineListRealmProxyInterface {
    int realmGet$id();
    String realmGet$medicineId();
    Date realmGet$recordTime();
    String realmGet$userName();
    void realmSet$id(int id);
    void realmSet$medicineId(String medicineId);
    void realmSet$recordTime(Date recordTime);
    void realmSet$userName(String userName);
}
