// Stand-in for Realm's RealmChangeListener: called on the listening thread after a commit (or
// when an async query has run) with the re-evaluated results.
package io.realm;

public interface RealmChangeListener<T> {

    void onChange(T t);
}
