// Stand-in for Realm's Sort: the order RealmQuery.sort puts the rows in.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
