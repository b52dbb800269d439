// Stand-in for Realm's generated proxy interface of RealmTemperatureData: the realmGet$/realmSet$ accessors,
// which the model implements itself here (see Realm.java).
package io.realm;

import java.util.Date;

public interface RealmTemperatureDataRealmProxyInterface {
    String realmGet$address();
    boolean realmGet$hasNote();
    double realmGet$highTempInCentigrade();
    String realmGet$id();
    String realmGet$interval();
    boolean realmGet$isAlreadyOnCloud();
    boolean realmGet$isHighTempAlertEnable();
    boolean realmGet$isLowTempAlertEnable();
    double realmGet$locationLatitude();
    double realmGet$locationLongitude();
    double realmGet$lowTempInCentigrade();
    Date realmGet$recordTime();
    Date realmGet$sessionStartTime();
    double realmGet$tempInCentigrade();
    String realmGet$userLoginName();
    double realmGet$voltage();
    void realmSet$address(String address);
    void realmSet$hasNote(boolean hasNote);
    void realmSet$highTempInCentigrade(double highTempInCentigrade);
    void realmSet$id(String id);
    void realmSet$interval(String interval);
    void realmSet$isAlreadyOnCloud(boolean isAlreadyOnCloud);
    void realmSet$isHighTempAlertEnable(boolean isHighTempAlertEnable);
    void realmSet$isLowTempAlertEnable(boolean isLowTempAlertEnable);
    void realmSet$locationLatitude(double locationLatitude);
    void realmSet$locationLongitude(double locationLongitude);
    void realmSet$lowTempInCentigrade(double lowTempInCentigrade);
    void realmSet$recordTime(Date recordTime);
    void realmSet$sessionStartTime(Date sessionStartTime);
    void realmSet$tempInCentigrade(double tempInCentigrade);
    void realmSet$userLoginName(String userLoginName);
    void realmSet$voltage(double voltage);
}
