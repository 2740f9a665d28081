// Stand-in for Realm's Case: whether RealmQuery string conditions ignore letter case.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
