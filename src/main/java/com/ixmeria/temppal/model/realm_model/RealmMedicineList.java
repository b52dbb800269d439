package com.ixmeria.temppal.model.realm_model;

import io.realm.RealmObject;

/**
 * Realm-persisted record holding a single medicine name.
 */
public class RealmMedicineList extends RealmObject {

    private String medicineName;

    public String getMedicineName() {
        return medicineName;
    }

    public void setMedicineName(String medicineName) {
        this.medicineName = medicineName;
    }
}
