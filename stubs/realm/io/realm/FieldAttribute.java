// Stand-in for Realm's FieldAttribute: the attributes RealmObjectSchema.addField records.
package io.realm;

public enum FieldAttribute {
    REQUIRED,
    PRIMARY_KEY
}
