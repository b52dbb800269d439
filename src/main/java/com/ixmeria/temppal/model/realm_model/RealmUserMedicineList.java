/*
 * Links a user name to a medicine id with a record time, stored as a Realm object keyed by an int
 * id. Public getters and setters pass through realmGet$ and realmSet$ accessors, which alone touch
 * the four fields, so a subclass overriding those accessors, as a Realm proxy does, can serve the
 * values from the database.
 */
package com.ixmeria.temppal.model.realm_model;

import io.realm.RealmObject;
import io.realm.RealmUserMedicineListRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class RealmUserMedicineList extends RealmObject implements RealmUserMedicineListRealmProxyInterface {

    /**
     * An int key defaults to 0, so new objects all share id 0 until setId assigns distinct values;
     * nothing here generates ids.
     */
    @PrimaryKey
    private int id;
    private Date recordTime;
    private String medicineId;
    private String userName;

    /**
     * Unlike the temperature model, this constructor writes no defaults, so recordTime, medicineId
     * and userName start as null.
     */
    public RealmUserMedicineList() {
        // A Realm proxy attaches its object context on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public Date getRecordTime() {
        return realmGet$recordTime();
    }

    public void setRecordTime(Date recordTime) {
        realmSet$recordTime(recordTime);
    }

    public String getMedicineId() {
        return realmGet$medicineId();
    }

    public void setMedicineId(String medicineId) {
        realmSet$medicineId(medicineId);
    }

    public String getUserName() {
        return realmGet$userName();
    }

    public void setUserName(String userName) {
        realmSet$userName(userName);
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$medicineId() {
        return medicineId;
    }

    @Override
    public Date realmGet$recordTime() {
        return recordTime;
    }

    @Override
    public String realmGet$userName() {
        return userName;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$medicineId(String medicineId) {
        this.medicineId = medicineId;
    }

    @Override
    public void realmSet$recordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    @Override
    public void realmSet$userName(String userName) {
        this.userName = userName;
    }
}
