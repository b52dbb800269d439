// Stand-in for Realm's DynamicRealm: the schema-level view a RealmMigration works on. The
// in-memory database (see Realm.java) is always created at the configured schema version, so
// there is never an older one to migrate.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
