// Stand-in for Realm's FieldAttribute: attributes RealmObjectSchema.addField gives a new field.
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY, REQUIRED
}
