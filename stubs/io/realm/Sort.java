// Stand-in for Realm's Sort: the order RealmQuery.sort applies.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
