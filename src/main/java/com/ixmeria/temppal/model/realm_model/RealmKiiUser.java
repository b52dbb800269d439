/*
 * Holds one user's profile and app settings as a Realm record keyed by login name, with one field
 * renamed for Gson. The constructor seeds defaults for alerts, sound, scenario mode and the
 * medication reminder. Several getters fill in blanks on read: empty strings for missing text,
 * "cm" and "kg" for units, and "TW" for country. Temperature thresholds are kept in Celsius and
 * converted to the preferred unit only when read, and that unit is stored as an enum ordinal.
 * Birthdays are stored as text and reformatted on demand.
 */
package com.ixmeria.temppal.model.realm_model;

import android.media.RingtoneManager;

import com.google.gson.annotations.SerializedName;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.service.AppPreferences;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import org.joda.time.DateTime;

public class RealmKiiUser extends RealmObject {

    // Core User
    @PrimaryKey
    private String loginName;
    private String emailAddress;
    /**
     * The constructor does not set the verification flags, so they start false and change only
     * through their setters.
     */
    private boolean emailAddressVerified;
    private String phoneNumber;
    private boolean phoneNumberVerified;
    private String country;

    //User Name
    private String displayName;

    public String getLoginName() {return loginName; }

    public void setLoginName(String loginName) { this.loginName = loginName; }

    public boolean isPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public boolean isEmailAddressVerified() {
        return emailAddressVerified;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Returns null when the group id was never set, unlike the null-safe getters further down.
     */
    public String getGroupId() {
        return groupId;
    }

    // Group ID
    private String groupId;


    // RFID Reader user ID
    private String readerUserId;

    // Kii Access Token
    private String accessToken;

    // Detail User Information
    private String gender;
    private String birthday;
    private String weight;
    private String weightUnit;
    // serialized under the key "heigh"
    @SerializedName("heigh")
    private String height;
    private String heightUnit;
    /**
     * Kept as free text; nothing in this class parses or updates it.
     */
    private String lastUpdated;

    // User High temperature alert setting
    private boolean isHighTempAlertEnable;
    /**
     * Thresholds are stored in Celsius whatever unit the user prefers. The constructor defaults
     * are 39.5 high and 34.5 low, and the PreferDegree getters convert them on each read.
     */
    private double highTempInCentigrade;

    // User Low temperature alert setting
    private boolean isLowTempAlertEnable;
    private double lowTempInCentigrade;

    // User Detection Mode setting
    private String scenarioMode;

    // User alert / notification  setting
    private boolean isVibrateEnable;
    /**
     * Both default to true in the constructor, while the connectivity, cloud and medication flags
     * default to false.
     */
    private boolean isSoundEnable;

    private String ringTonePath;

    private Date ringStartDate;

    // User Daily cloud connectivity setting
    private boolean isCloudComputingFunctionEnable;

    // Connectivity Warning setting
    private boolean isConnectivityAlertEnable;

    //User PreferDegree setting
    private int userPreferTempDegree;

    // Medication reminder setting
    private boolean isMedicationReminderEnable;
    private int repeatDays;
    private String medicineName;
    private int dailyDosage;
    /**
     * Holds the dose times as one serialized string rather than a list. The default "[\"00:00\"]"
     * is a one-element array that lines up with the default dailyDosage of 1, and nothing here
     * checks that the entry count matches dailyDosage.
     */
    private String dosageTimesListSerialized;

    //BBT time
    private String bbtTime;

    //users blood
    private String blood;

    public String getBbtTime() {
        return bbtTime;
    }

    public void setBbtTime(String bbtTime) {
        this.bbtTime = bbtTime;
    }


    // constructor

    public RealmKiiUser() {
        // Realm and Gson create instances through this no-argument constructor, so these values
        // stay in place wherever incoming data does not overwrite them. Fields not listed keep
        // Java defaults (null, false, 0).
        isVibrateEnable = true;
        isSoundEnable = true;
        isConnectivityAlertEnable = false;
        // 0 selects the first TemperatureUnit constant, because the unit is stored as an ordinal.
        userPreferTempDegree = 0;
        scenarioMode = "30sec";
        isCloudComputingFunctionEnable = false;
        isMedicationReminderEnable = false;
        repeatDays = 1;
        medicineName = "";
        dailyDosage = 1;
        dosageTimesListSerialized = "[\"00:00\"]";
        highTempInCentigrade = 39.5;
        lowTempInCentigrade = 34.5;
        // The BBT time is text with hours, minutes and seconds, unlike the hour-minute entries in
        // the dose list.
        bbtTime="05:00:00";
    }

    // getter


    public String getBirthday() { return birthday == null ? "" : birthday; }

    /**
     * Parses birthday as yyyy-MM-dd and re-renders it with slashes, so "1990-04-12" becomes
     * "1990/04/12". Any exception, such as a birthday in another pattern, returns the raw field
     * unchanged. That raw value can be null here, even though getBirthday maps null to an empty
     * string.
     */
    public String getBirthdayWithSlashFormat() {
        try {
            final DateTime dateTime = DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd").parseDateTime(birthday);
            String dateString = DateFormatCache.INSTANCE.format("yyyy/MM/dd", dateTime);
            return dateString;
        } catch (Exception e) {
            return birthday;
        }
    }


    /**
     * Unlike most text getters just below, the phone number, reader user id, access token and
     * last-updated getters return null when unset.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public String getGender() { return gender == null ? "" : gender;}
    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public String getReaderUserId() { return readerUserId; }
    /**
     * Only null falls back to "TW"; an empty string is returned as is, whereas the unit getters
     * treat both null and empty as missing.
     */
    public String getCountry() { return country == null ? "TW" : country; }
    public String getAccessToken() { return accessToken; }
    /**
     * Null and empty both map to "cm"; after setHeightUnit(""), getHeightUnit() returns "cm".
     */
    public String getHeightUnit() { return heightUnit == null ? "cm" : heightUnit.equals("") ? "cm" : heightUnit; }
    public String getHeight() { return height != null ? height : ""; }
    public String getWeightUnit() { return weightUnit == null ? "kg" : weightUnit.equals("") ? "kg" : weightUnit; }
    public String getWeight() { return weight != null ? weight : ""; }
    public String getLastUpdated() { return lastUpdated; }
    public String getBlood() { return blood != null ? blood : "";}

    public boolean isHighTempAlertEnable() {
        return isHighTempAlertEnable;
    }

    public boolean isVibrateEnable() { return isVibrateEnable; }

    public boolean isSoundEnable() { return isSoundEnable; }

    public double getHighTempInCentigrade() { return highTempInCentigrade; }

    /**
     * The result changes whenever setUserPreferDegree changes the unit, while the stored Celsius
     * value stays the same. A value written back must be in Celsius and go through
     * setHighTempInCentigrade, not this converted figure.
     */
    public double getHighTempInPreferDegree() {
        return TemperatureConverter
                .convert(highTempInCentigrade, getUserPreferDegree(), true);
    }

    public boolean isLowTempAlertEnable() {
        return isLowTempAlertEnable;
    }

    public double getLowTempInCentigrade() {
        return lowTempInCentigrade;
    }

    /**
     * Applies the same conversion as the high threshold to the low one, again leaving the stored
     * Celsius value untouched.
     */
    public double getLowTempInPreferDegree() {
        return TemperatureConverter
                .convert(lowTempInCentigrade, getUserPreferDegree(), true);
    }

    public String getScenarioMode() { return scenarioMode; }

    public boolean isCloudComputingFunctionEnable() { return isCloudComputingFunctionEnable; }

    public boolean isConnectivityAlertEnable() { return isConnectivityAlertEnable; }

    public boolean isMedicationReminderEnable() { return isMedicationReminderEnable; }

    public int getRepeatDays() { return repeatDays; }

    public String getMedicineName() { return medicineName; }

    public int getDailyDosage() { return dailyDosage; }

    public String getDosageTimesListSerialized() { return dosageTimesListSerialized; }

    /**
     * Falls back to the system default notification ringtone URI when the field is null. This
     * read does not write to the object.
     */
    public String getRingTonePath() {
        if (ringTonePath == null) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        }
        return ringTonePath;
    }

    /**
     * Indexes TemperatureUnit.values() by the stored ordinal, so reordering or removing enum
     * constants changes the meaning of values already saved. A stored number outside the constant
     * count throws ArrayIndexOutOfBoundsException.
     */
    public AppPreferences.TemperatureUnit getUserPreferDegree() {
        return AppPreferences.TemperatureUnit.values()[userPreferTempDegree];
    }

    public Date getRingStartDate() {
        return ringStartDate;
    }

    public void setRingStartDate(Date ringStartDate) {
        this.ringStartDate = ringStartDate;
    }

    // setter


    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;    }
    public void setPhoneNumberVerified(boolean phoneNumberVerified) { this.phoneNumberVerified = phoneNumberVerified; }
    public void setEmailAddressVerified(boolean emailAddressVerified) { this.emailAddressVerified = emailAddressVerified;}
    public void setGender(String gender) { this.gender = gender; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setReaderUserId(String readerUserId) { this.readerUserId = readerUserId; }
    public void setGroupId(String groupId){this.groupId = groupId;}
    public void setCountry(String country) { this.country = country; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public void setLastUpdated(String lastUpdated) { this.lastUpdated = lastUpdated; }
    public void setBlood(String blood) {this.blood=blood;}

    public void setHeightUnit(String heightUnit) { this.heightUnit = heightUnit; }
    public void setHeight(String height) { this.height = height; }

    public void setWeightUnit(String weightUnit) { this.weightUnit = weightUnit; }
    public void setWeight(String weight) {this.weight = weight; }

    public void setHighTempAlertEnable(boolean isHighTempAlertEnable) {
        this.isHighTempAlertEnable = isHighTempAlertEnable;
    }

    public void setHighTempInCentigrade(double highTempInCentigrade) {
        this.highTempInCentigrade = highTempInCentigrade;
    }

    public void setLowTempAlertEnable(boolean isLowTempAlertEnable) {
        this.isLowTempAlertEnable = isLowTempAlertEnable;
    }

    public void setLowTempInCentigrade(double LowTempInCentigrade) { this.lowTempInCentigrade = LowTempInCentigrade; }

    /**
     * Stores only the ordinal; passing null throws NullPointerException from ordinal().
     */
    public void setUserPreferDegree(AppPreferences.TemperatureUnit degree) { this.userPreferTempDegree = degree.ordinal(); }

    public void setScenarioMode(String mode) {
        this.scenarioMode = mode;
    }

    public void setVibrateEnable(boolean isEnable) { this.isVibrateEnable = isEnable; }

    public void setSoundEnable(boolean isEnable) { this.isSoundEnable = isEnable; }

    public void setCloudComputingFunctionEnable(boolean isEnable) {
        this.isCloudComputingFunctionEnable = isEnable;
    }

    public void setConnectivityAlertEnable(boolean isEnable) { this.isConnectivityAlertEnable = isEnable; }

    public void setMedicationReminderEnable(boolean isEnable) { this.isMedicationReminderEnable = isEnable; }

    public void setRepeatDays(int repeatDays) { this.repeatDays = repeatDays; }

    public void setMedicineName(String medicineName) { this.medicineName = medicineName; }

    public void setDailyDosage(int dailyDosage) { this.dailyDosage = dailyDosage; }

    public void setDosageTimesListSerialized(String dosageTimesListSerialized) {
        this.dosageTimesListSerialized = dosageTimesListSerialized;
    }

    /**
     * Storing null makes getRingTonePath fall back to the system notification sound again.
     */
    public void setRingTonePath(String ringTonePath) {
        this.ringTonePath = ringTonePath;
    }
}
