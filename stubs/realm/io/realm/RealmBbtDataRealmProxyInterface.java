// Stand-in for Realm's generated proxy interface of RealmBbtData: the realmGet$/realmSet$ accessors,
// which the model implements itself here (see Realm.java).
package io.realm;

import java.util.Date;

/**
 * One realmGet$ and realmSet$ pair for each of ten properties.
 */
public interface RealmBbtDataRealmProxyInterface {
    String realmGet$id();
    void realmSet$id(String id);
    String realmGet$dateId();
    void realmSet$dateId(String dateId);
    String realmGet$userLoginName();
    void realmSet$userLoginName(String userLoginName);
    double realmGet$tempInCentigrade();
    void realmSet$tempInCentigrade(double tempInCentigrade);
    String realmGet$bbtSettingTime();
    void realmSet$bbtSettingTime(String bbtSettingTime);
    String realmGet$temperatureDataUuid();
    void realmSet$temperatureDataUuid(String temperatureDataUuid);
    boolean realmGet$haveNote();
    void realmSet$haveNote(boolean haveNote);
    boolean realmGet$editable();
    void realmSet$editable(boolean editable);
    Date realmGet$recordTime();
    void realmSet$recordTime(Date recordTime);
    Date realmGet$date();
    void realmSet$date(Date date);
}
