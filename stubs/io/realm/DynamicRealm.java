// Stand-in for Realm's DynamicRealm, as a RealmMigration sees it: access to the stored schema and
// rows of a file being opened, before they become model objects.
package io.realm;

import java.util.ArrayList;

public class DynamicRealm {

    private final Realm.Store store;

    DynamicRealm(Realm.Store store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    /** Deletes every row of the class; a class the file lacks is ignored. */
    public void delete(String className) {
        if (store.rows.containsKey(className)) store.rows.put(className, new ArrayList<>());
    }
}
