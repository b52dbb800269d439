// Stand-in for Realm's RealmModel: the type every stored model has (see Realm.java).
package io.realm;

public interface RealmModel {
}
