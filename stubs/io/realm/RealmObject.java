// Stand-in for Realm's RealmObject: the abstract base of the app's Realm models. The stand-in
// needs nothing from it; stored models are plain instances kept by Realm.Store.
package io.realm;

/**
 * Empty in this stub; Realm's RealmObject has methods such as isValid and deleteFromRealm.
 */
public abstract class RealmObject {
}
