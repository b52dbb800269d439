/*
 * Holds one temperature reading as a Realm database object: the reading and voltage, the user and
 * session it belongs to, the alert thresholds and switches in force at that moment, the location
 * with a resolved address, and flags for an attached note and for upload state. Every public
 * getter and setter routes through a matching realmGet$ or realmSet$ accessor instead of touching
 * a field, and those accessors are the only code here that reads or writes the fields. A subclass
 * that overrides the accessors, as a Realm proxy does, therefore changes where every property
 * lives without changing any caller.
 */
package com.ixmeria.temppal.model.realm_model;

import io.realm.RealmObject;
import io.realm.RealmTemperatureDataRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.util.Date;

public class RealmTemperatureData extends RealmObject implements RealmTemperatureDataRealmProxyInterface, Serializable {

    /**
     * Primary key with no default: it is null until setId is called, and each stored reading needs
     * its own value.
     */
    @PrimaryKey
    private String id;
    private String userLoginName;
    /**
     * Both Date fields stay null until their setters run; nothing here checks recordTime against
     * sessionStartTime.
     */
    private Date recordTime;
    private Date sessionStartTime;
    /**
     * Stored as free text; no format or unit is checked here.
     */
    private String interval;
    /**
     * Thresholds are stored alongside each reading, but this class never compares tempInCentigrade
     * with them or requires low to be below high; every double field reads 0.0 until set.
     */
    private double lowTempInCentigrade;
    private double highTempInCentigrade;
    private double locationLatitude;
    private double locationLongitude;
    private double tempInCentigrade;
    private double voltage;
    /**
     * Alert switches start false and are independent of the thresholds above, so a threshold keeps
     * its value while its switch is off.
     */
    private boolean isHighTempAlertEnable;
    private boolean isLowTempAlertEnable;
    /**
     * Upload flag, written through setAlreadyOnCloud and read through realmGet$isAlreadyOnCloud;
     * the constructor starts it at false.
     */
    private boolean isAlreadyOnCloud;
    /**
     * Starts as an empty string rather than null, so display code sees "" until setAddress stores
     * another value, including null.
     */
    private String address;
    private boolean hasNote;

    /**
     * Writes its three defaults through the realmSet$ accessors rather than the fields, so an
     * overriding proxy receives them too; all other fields keep the Java defaults of null, 0.0 or
     * false.
     */
    public RealmTemperatureData() {
        // A Realm proxy attaches its object context before the defaults are written
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isAlreadyOnCloud(false);
        realmSet$address("");
        realmSet$hasNote(false);
    }

    /**
     * Like every getter here, returns whatever the realmGet$ accessor supplies, which on a plain
     * instance is the field itself.
     */
    public String getId() {

        return realmGet$id();
    }

    public String getUserLoginName() {
        return realmGet$userLoginName();
    }

    public Date getRecordTime() {
        return realmGet$recordTime();
    }

    public double getTempInCentigrade() {
        return realmGet$tempInCentigrade();
    }

    public double getVoltage() {

        return realmGet$voltage();
    }

    public double getLocationLatitude() {
        return realmGet$locationLatitude();
    }

    public double getLocationLongitude() {
        return realmGet$locationLongitude();
    }

    public Date getSessionStartTime() {
        return realmGet$sessionStartTime();
    }

    public String getInterval() {
        return realmGet$interval();
    }

    public double getHighTempInCentigrade() {
        return realmGet$highTempInCentigrade();
    }

    public double getLowTempInCentigrade() {
        return realmGet$lowTempInCentigrade();
    }

    public boolean isHighTempAlertEnable() {
        return realmGet$isHighTempAlertEnable();
    }

    public boolean isLowTempAlertEnable() {
        return realmGet$isLowTempAlertEnable();
    }

    public String getAddress() {
        return realmGet$address();
    }

    /**
     * Reads the hasNote property; a freshly constructed object returns false.
     */
    public boolean isHasNote() {
        return realmGet$hasNote();
    }

    public void setAddress(String address) {
        realmSet$address(address);
    }

    public void setLowTempInCentigrade(double lowTempInCentigrade) {
        realmSet$lowTempInCentigrade(lowTempInCentigrade);
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setUserLoginName(String userLoginName) {
        realmSet$userLoginName(userLoginName);
    }

    public void setRecordTime(Date recordTime) {
        realmSet$recordTime(recordTime);
    }

    public void setSessionStartTime(Date sessionStartTime) {
        realmSet$sessionStartTime(sessionStartTime);
    }

    public void setTempInCentigrade(double tempInCentigrade) {
        realmSet$tempInCentigrade(tempInCentigrade);
    }

    public void setVoltage(double voltage) {
        realmSet$voltage(voltage);
    }

    public void setLocationLatitude(double locationLatitude) {
        realmSet$locationLatitude(locationLatitude);
    }

    public void setLocationLongitude(double locationLongitude) {
        realmSet$locationLongitude(locationLongitude);
    }

    public void setInterval(String interval) {
        realmSet$interval(interval);
    }

    /**
     * The parameter drops the "is" prefix, but the value still lands in isAlreadyOnCloud.
     */
    public void setAlreadyOnCloud(boolean alreadyOnCloud) {
        realmSet$isAlreadyOnCloud(alreadyOnCloud);
    }

    public void setHighTempInCentigrade(double highTempInCentigrade) {
        realmSet$highTempInCentigrade(highTempInCentigrade);
    }

    public void setHighTempAlertEnable(boolean highTempAlertEnable) {
        realmSet$isHighTempAlertEnable(highTempAlertEnable);
    }

    public void setLowTempAlertEnable(boolean lowTempAlertEnable) {
        realmSet$isLowTempAlertEnable(lowTempAlertEnable);
    }

    public void setHasNote(boolean hasNote) {
        realmSet$hasNote(hasNote);
    }

    /**
     * Plain field reads: on an unmanaged instance these are the stored values, while a subclass
     * overriding them serves its own values instead.
     */
    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public boolean realmGet$hasNote() {
        return hasNote;
    }

    @Override
    public double realmGet$highTempInCentigrade() {
        return highTempInCentigrade;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$interval() {
        return interval;
    }

    @Override
    public boolean realmGet$isAlreadyOnCloud() {
        return isAlreadyOnCloud;
    }

    @Override
    public boolean realmGet$isHighTempAlertEnable() {
        return isHighTempAlertEnable;
    }

    @Override
    public boolean realmGet$isLowTempAlertEnable() {
        return isLowTempAlertEnable;
    }

    @Override
    public double realmGet$locationLatitude() {
        return locationLatitude;
    }

    @Override
    public double realmGet$locationLongitude() {
        return locationLongitude;
    }

    @Override
    public double realmGet$lowTempInCentigrade() {
        return lowTempInCentigrade;
    }

    @Override
    public Date realmGet$recordTime() {
        return recordTime;
    }

    @Override
    public Date realmGet$sessionStartTime() {
        return sessionStartTime;
    }

    @Override
    public double realmGet$tempInCentigrade() {
        return tempInCentigrade;
    }

    @Override
    public String realmGet$userLoginName() {
        return userLoginName;
    }

    @Override
    public double realmGet$voltage() {
        return voltage;
    }

    /**
     * Plain field writes with no validation, so null Strings and Dates and any double, including
     * NaN or negative values, are accepted as given.
     */
    @Override
    public void realmSet$address(String address) {
        this.address = address;
    }

    @Override
    public void realmSet$hasNote(boolean hasNote) {
        this.hasNote = hasNote;
    }

    @Override
    public void realmSet$highTempInCentigrade(double highTempInCentigrade) {
        this.highTempInCentigrade = highTempInCentigrade;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$interval(String interval) {
        this.interval = interval;
    }

    @Override
    public void realmSet$isAlreadyOnCloud(boolean isAlreadyOnCloud) {
        this.isAlreadyOnCloud = isAlreadyOnCloud;
    }

    @Override
    public void realmSet$isHighTempAlertEnable(boolean isHighTempAlertEnable) {
        this.isHighTempAlertEnable = isHighTempAlertEnable;
    }

    @Override
    public void realmSet$isLowTempAlertEnable(boolean isLowTempAlertEnable) {
        this.isLowTempAlertEnable = isLowTempAlertEnable;
    }

    @Override
    public void realmSet$locationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    @Override
    public void realmSet$locationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    @Override
    public void realmSet$lowTempInCentigrade(double lowTempInCentigrade) {
        this.lowTempInCentigrade = lowTempInCentigrade;
    }

    @Override
    public void realmSet$recordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    @Override
    public void realmSet$sessionStartTime(Date sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    @Override
    public void realmSet$tempInCentigrade(double tempInCentigrade) {
        this.tempInCentigrade = tempInCentigrade;
    }

    @Override
    public void realmSet$userLoginName(String userLoginName) {
        this.userLoginName = userLoginName;
    }

    @Override
    public void realmSet$voltage(double voltage) {
        this.voltage = voltage;
    }
}
