/*
 * Upgrades a stored Realm schema one version at a time through a single migrate call. The
 * version-0 step adds fields to RealmKiiUser, RealmTemperatureData and RealmBbtData. For each
 * class it runs a transform over every existing object so old rows get chosen defaults. It then
 * bumps oldVersion, so the version-1 step runs in the same call. That step adds hasNote and
 * creates RealmUserMedicineList. A store at version 1 skips straight to the second step, so the
 * blocks must stay in ascending order.
 */
package com.ixmeria.temppal.model.realm_model;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Realm calls migrate when the schema version on disk is older than the configured one.
 */
public class Migration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // Only stores written before any of these fields existed enter here.
        if (oldVersion == 0) {

            // Migrate RealmKiiUser
            schema.get("RealmKiiUser")
                    .addField("groupId", String.class)

                    .addField("isVibrateEnable", boolean.class, FieldAttribute.REQUIRED)
                    .addField("isSoundEnable", boolean.class, FieldAttribute.REQUIRED)

                    .addField("isCloudComputingFunctionEnable", boolean.class)
                    .addField("isConnectivityAlertEnable", boolean.class)
                    .addField("isMedicationReminderEnable", boolean.class)

                    .addField("repeatDays", int.class)
                    .addField("medicineName", String.class)
                    .addField("dailyDosage", int.class)
                    .addField("dosageTimesListSerialized", String.class)
                    .addField("ringTonePath", String.class)
                    .addField("ringStartDate", Date.class)
                    .addField("bbtTime", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        // Runs once for each stored RealmKiiUser, replacing the values addField
                        // left on old rows with these defaults.
                        @Override
                        public void apply(DynamicRealmObject object) {
                            //groupId
                            object.set("groupId","");
                            //alert settings
                            object.set("isVibrateEnable", true);
                            // Existing users start with vibrate and sound alerts on, but cloud and
                            // connectivity flags off.
                            object.set("isSoundEnable", true);
                            object.set("isCloudComputingFunctionEnable", false);
                            object.set("isConnectivityAlertEnable", false);
                            //medication settings
                            object.set("isMedicationReminderEnable", false);
                            // Medication defaults describe a one-dose schedule repeating every 1
                            // day, with the reminder itself off.
                            object.set("repeatDays", 1);
                            object.set("medicineName", "");
                            object.set("dailyDosage", 1);
                            // The dose times are kept as one serialized array string; its single
                            // entry matches dailyDosage of 1.
                            object.set("dosageTimesListSerialized", "[\"00:00\"]");
                            // ringTonePath was added without REQUIRED, so it may hold null.
                            object.set("ringTonePath", null);
                            // Unlike the epoch values used below, ringStartDate is stamped with
                            // the time the migration runs.
                            object.set("ringStartDate", new Date());
                            //default is 5 am
                            object.set("bbtTime", "05:00:00");
                        }
                    });

            // Migrate RealmTemperatureData
            schema.get("RealmTemperatureData")
                    .addField("sessionStartTime", Date.class)
                    .addField("isAlreadyOnCloud", boolean.class)

                    .addField("voltage", double.class)
                    .addField("interval", String.class)
                    .addField("highTempInCentigrade", double.class)
                    .addField("lowTempInCentigrade", double.class)
                    .addField("isHighTempAlertEnable", boolean.class)
                    .addField("isLowTempAlertEnable", boolean.class)
                    .addField("address", String.class)

                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            // Date(0L) is the epoch, 1970-01-01T00:00Z, so old sessions get a
                            // fixed start rather than the migration time.
                            object.set("sessionStartTime", new Date(0L));
                            // Rows that existed before this field are marked as not yet on the
                            // cloud.
                            object.set("isAlreadyOnCloud", false);

                            // Voltage was never recorded for old rows, so it is zeroed.
                            object.set("voltage", 0d);
                            // interval is stored as text, so the default carries its unit inside
                            // the string.
                            object.set("interval", "30sec");
                            // Default thresholds are 39.5 °C high and 34.5 °C low, with both
                            // alerts left disabled.
                            object.set("highTempInCentigrade", 39.5);
                            object.set("lowTempInCentigrade", 34.5);
                            object.set("isHighTempAlertEnable", false);
                            object.set("isLowTempAlertEnable", false);
                            object.set("address", "");

                        }
                    });

            // Migrate RealmBbtData
            schema.get("RealmBbtData")
                    .addField("date", Date.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            // Old bbt rows also get the epoch as their date.
                            object.set("date", new Date(0L));
                        }
                    });

            // Advancing to 1 lets the next block apply on top; without it a version-0 store would
            // never receive hasNote or RealmUserMedicineList.
            oldVersion++;
        }

        // Reached both by stores opened at version 1 and by version-0 stores after the bump above.
        // The new RealmUserMedicineList needs no transform, since it starts with no rows; its int
        // id is the primary key.
        if (oldVersion == 1) {

            // Migrate RealmTemperatureData
            schema.get("RealmTemperatureData")
                    .addField("hasNote", boolean.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject object) {
                            // Every existing temperature row starts without a note.
                            object.set("hasNote", false);
                        }
                    });

            // Create RealmUserMedicineList
            schema.create("RealmUserMedicineList")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("recordTime", Date.class)
                    .addField("medicineId", String.class)
                    .addField("userName", String.class);
        }
    }
}
