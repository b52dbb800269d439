/*
 * Realm-persisted record of one bbt reading, keyed by an id that the Builder composes from the
 * user login name, dateId and bbtSettingTime. Code creates instances through Builder. Its private
 * constructor copies each builder value through the realmSet$ accessors. The public no-arg
 * constructor is left for Realm itself. All getters and the one setter go through
 * realmGet$/realmSet$. Realm's generated proxy overrides these, so on a managed object they reach
 * the database. On an unmanaged object they just read or write the plain fields.
 */
package com.ixmeria.temppal.model.realm_model;

import io.realm.RealmBbtDataRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * The proxy interface supplies the realmGet$/realmSet$ contract that Realm's generated subclass
 * overrides.
 */
public class RealmBbtData extends RealmObject implements RealmBbtDataRealmProxyInterface {

    /**
     * Two readings with the same user, dateId and setting time get the same id, so Realm treats
     * them as one record.
     */
    @PrimaryKey
    private String id;
    private String dateId;
    private String userLoginName;
    private double tempInCentigrade;
    private String bbtSettingTime;
    private String temperatureDataUuid;
    private boolean haveNote;
    private boolean editable;
    private Date recordTime;
    /**
     * Added by the schema migration; rows that predate it hold the epoch, Date(0L).
     */
    private Date date;

    /**
     * Realm needs a public no-arg constructor to instantiate objects; every field starts as null,
     * 0.0 or false.
     */
    public RealmBbtData(){
        // Realm proxies need their object context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Writes go through realmSet$ instead of direct field assignment, so a proxy subclass sees
     * each value. The context injection runs only after all of them.
     */
    private RealmBbtData(Builder builder) {
        this.realmSet$id(builder.id);
        this.realmSet$dateId(builder.dateId);
        this.realmSet$userLoginName(builder.userLoginName);
        this.realmSet$tempInCentigrade(builder.tempInCentigrade);
        this.realmSet$bbtSettingTime(builder.bbtSettingTime);
        this.realmSet$temperatureDataUuid(builder.temperatureDataUuid);
        this.realmSet$haveNote(builder.haveNote);
        this.realmSet$editable(builder.editable);
        this.realmSet$recordTime(builder.recordTime);
        this.realmSet$date(builder.date);
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getDateId() {
        return realmGet$dateId();
    }


    public String getUserLoginName() {
        return realmGet$userLoginName();
    }

    public double getTempInCentigrade() {
        return realmGet$tempInCentigrade();
    }

    public String getBbtSettingTime() {
        return realmGet$bbtSettingTime();
    }

    /**
     * Null unless the builder was given a uuid.
     */
    public String getTemperatureDataUuid(){ return realmGet$temperatureDataUuid();}

    public boolean isHaveNote() {
        return realmGet$haveNote();
    }

    public boolean isEditable() {
        return realmGet$editable();
    }

    public Date getRecordTime() {
        return realmGet$recordTime();
    }

    /**
     * The only public setter, so temperature is the one value callers can change after build. On a
     * managed object, Realm requires this call to happen inside a write transaction.
     */
    public void setTempInCentigrade(double tempInCentigrade){
        this.realmSet$tempInCentigrade(tempInCentigrade);
    }

    /**
     * The three key parts are required by the constructor; the rest are optional chained setters.
     * Any optional value not set stays null, 0.0 or false.
     */
    public static class Builder {
        private String id;
        private String dateId;
        private String userLoginName;
        private double tempInCentigrade;
        private String temperatureDataUuid;
        private String bbtSettingTime;
        private boolean haveNote;
        private boolean editable;
        private Date recordTime;
        private Date date;

        public Builder(String dateId, String userLoginName, String bbtSettingTime) {
            // For example, user "u1", dateId "d1" and setting "05:00:00" give the id
            // "u1-d1-05:00:00". A null part appears as the text "null".
            this.id = userLoginName + "-" + dateId + "-" + bbtSettingTime;
            this.dateId = dateId;
            this.userLoginName = userLoginName;
            this.bbtSettingTime = bbtSettingTime;
        }

        /**
         * Each setter returns the same builder, so calls chain before build().
         */
        public Builder tempInCentigrade(double tempInCentigrade){
            this.tempInCentigrade = tempInCentigrade;
            return this;
        }

        public Builder temperatureDataUuid(String temperatureDataUuid){
            this.temperatureDataUuid = temperatureDataUuid;
            return this;
        }

        public Builder haveNote(boolean haveNote){
            this.haveNote = haveNote;
            return this;
        }

        public Builder editable(boolean editable){
            this.editable = editable;
            return this;
        }

        public Builder recordTime(Date recordTime){
            this.recordTime = recordTime;
            return this;
        }

        public Builder date(Date date){
            this.date = date;
            return this;
        }


        /**
         * Each call creates a new unmanaged object from the builder's current values, so one
         * builder can produce several copies.
         */
        public RealmBbtData build(){
            return new RealmBbtData(this);
        }

    }

    /**
     * On an unmanaged object these accessors touch only the Java fields. Realm's proxy overrides
     * them to read and write stored data instead.
     */
    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public String realmGet$dateId() {
        return this.dateId;
    }

    @Override
    public void realmSet$dateId(String dateId) {
        this.dateId = dateId;
    }

    @Override
    public String realmGet$userLoginName() {
        return this.userLoginName;
    }

    @Override
    public void realmSet$userLoginName(String userLoginName) {
        this.userLoginName = userLoginName;
    }

    @Override
    public double realmGet$tempInCentigrade() {
        return this.tempInCentigrade;
    }

    @Override
    public void realmSet$tempInCentigrade(double tempInCentigrade) {
        this.tempInCentigrade = tempInCentigrade;
    }

    @Override
    public String realmGet$bbtSettingTime() {
        return this.bbtSettingTime;
    }

    @Override
    public void realmSet$bbtSettingTime(String bbtSettingTime) {
        this.bbtSettingTime = bbtSettingTime;
    }

    @Override
    public String realmGet$temperatureDataUuid() {
        return this.temperatureDataUuid;
    }

    @Override
    public void realmSet$temperatureDataUuid(String temperatureDataUuid) {
        this.temperatureDataUuid = temperatureDataUuid;
    }

    @Override
    public boolean realmGet$haveNote() {
        return this.haveNote;
    }

    @Override
    public void realmSet$haveNote(boolean haveNote) {
        this.haveNote = haveNote;
    }

    @Override
    public boolean realmGet$editable() {
        return this.editable;
    }

    @Override
    public void realmSet$editable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public Date realmGet$recordTime() {
        return this.recordTime;
    }

    @Override
    public void realmSet$recordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    @Override
    public Date realmGet$date() {
        return this.date;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }
}
