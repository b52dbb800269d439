package com.ixmeria.temppal.model.realm_model;

import io.realm.ag;
import io.realm.am;
import io.realm.ap;
import io.realm.g;
import io.realm.h;
import io.realm.i;

import java.util.Date;

/**
 * Upgrades the stored schema step by step. newVersion is never read; each step is chosen by
 * oldVersion alone.
 */
public class Migration implements ag {
    @Override
    public void migrate(g realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        ap schema = realm.QW();

        if (oldVersion == 0) {

            // Migrate RealmKiiUser
            schema.gQ("RealmKiiUser")
                    .a("groupId", String.class)

                    .a("isVibrateEnable", boolean.class, i.REQUIRED)
                    .a("isSoundEnable", boolean.class, i.REQUIRED)

                    .a("isCloudComputingFunctionEnable", boolean.class)
                    .a("isConnectivityAlertEnable", boolean.class)
                    .a("isMedicationReminderEnable", boolean.class)

                    .a("repeatDays", int.class)
                    .a("medicineName", String.class)
                    .a("dailyDosage", int.class)
                    .a("dosageTimesListSerialized", String.class)
                    .a("ringTonePath", String.class)
                    .a("ringStartDate", Date.class)
                    .a("bbtTime", String.class)
                    .a(new am.c_2() {
                        // Starting values for the added fields. Vibrate and sound are on, and
                        // every other alert is off.
                        @Override
                        public void apply(h object) {
                            //groupId
                            object.j("groupId","");
                            //alert settings
                            object.j("isVibrateEnable", true);
                            object.j("isSoundEnable", true);
                            object.j("isCloudComputingFunctionEnable", false);
                            object.j("isConnectivityAlertEnable", false);
                            //medication settings
                            object.j("isMedicationReminderEnable", false);
                            object.j("repeatDays", 1);
                            object.j("medicineName", "");
                            object.j("dailyDosage", 1);
                            // One serialized time, which matches the dailyDosage of 1 set above.
                            object.j("dosageTimesListSerialized", "[\"00:00\"]");
                            // Left null, while the other strings here start empty.
                            object.j("ringTonePath", null);
                            // Stamped with the time the migration runs.
                            object.j("ringStartDate", new Date());
                            //default is 5 am
                            object.j("bbtTime", "05:00:00");
                        }
                    });

            // Migrate RealmTemperatureData
            schema.gQ("RealmTemperatureData")
                    .a("sessionStartTime", Date.class)
                    .a("isAlreadyOnCloud", boolean.class)

                    .a("voltage", double.class)
                    .a("interval", String.class)
                    .a("highTempInCentigrade", double.class)
                    .a("lowTempInCentigrade", double.class)
                    .a("isHighTempAlertEnable", boolean.class)
                    .a("isLowTempAlertEnable", boolean.class)
                    .a("address", String.class)

                    .a(new am.c_2() {
                        @Override
                        public void apply(h object) {
                            // Epoch zero, not the migration time as used for ringStartDate.
                            object.j("sessionStartTime", new Date(0L));
                            object.j("isAlreadyOnCloud", false);

                            object.j("voltage", 0d);
                            object.j("interval", "30sec");
                            // Thresholds in degrees Celsius are 39.5 high and 34.5 low, with both
                            // of their alerts off.
                            object.j("highTempInCentigrade", 39.5);
                            object.j("lowTempInCentigrade", 34.5);
                            object.j("isHighTempAlertEnable", false);
                            object.j("isLowTempAlertEnable", false);
                            object.j("address", "");

                        }
                    });

            // Migrate RealmBbtData
            schema.gQ("RealmBbtData")
                    .a("date", Date.class)
                    .a(new am.c_2() {
                        @Override
                        public void apply(h object) {
                            object.j("date", new Date(0L));
                        }
                    });

            // Raising oldVersion lets the version-1 step below run in the same call, so a
            // version-0 database gets both steps in order. Without it, the second step would be
            // skipped.
            oldVersion++;
        }

        // Runs for databases already at version 1, and also after the step above. This step leaves
        // oldVersion unchanged.
        if (oldVersion == 1) {

            // Migrate RealmTemperatureData
            schema.gQ("RealmTemperatureData")
                    .a("hasNote", boolean.class)
                    .a(new am.c_2() {
                        @Override
                        public void apply(h object) {
                            object.j("hasNote", false);
                        }
                    });

            // Create RealmUserMedicineList
            schema.gR("RealmUserMedicineList")
                    .a("id", int.class, i.PRIMARY_KEY)
                    .a("recordTime", Date.class)
                    .a("medicineId", String.class)
                    .a("userName", String.class);
        }
    }
}
