// Stand-in for Realm's RealmMigration: the schema upgrade a RealmConfiguration carries.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
