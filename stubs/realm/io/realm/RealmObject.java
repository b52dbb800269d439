// Stand-in for Realm's RealmObject: the base class of the models. The in-memory stand-in
// (see Realm.java) reads and writes the models' own fields, so nothing is needed here.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
