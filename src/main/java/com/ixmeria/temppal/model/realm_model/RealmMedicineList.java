/*
 * Stores one medicine name per Realm record; the name is the primary key, so each name appears at
 * most once.
 */
package com.ixmeria.temppal.model.realm_model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmMedicineList extends RealmObject {

    @PrimaryKey
    private String medicineName;

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }
}
