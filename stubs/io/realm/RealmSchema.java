// Stand-in for Realm's RealmSchema, as a RealmMigration sees it: the classes stored in the file.
package io.realm;

import java.util.ArrayList;

public class RealmSchema {

    private final Realm.Store store;

    RealmSchema(Realm.Store store) {
        this.store = store;
    }

    /**
     * A class the file has no rows or schema for yet is added empty, as Realm's file holds a table
     * for every model class.
     */
    public RealmObjectSchema get(String className) {
        // Realm returns null for a class that is not in the schema; this stub never does.
        store.schemas.computeIfAbsent(className, name -> Realm.schema(new ArrayList<>(), null, new ArrayList<>()));
        store.rows.computeIfAbsent(className, name -> new ArrayList<>());
        return new RealmObjectSchema(className, store.schemas.get(className), store.rows.get(className));
    }
}
