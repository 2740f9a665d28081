/*
 * Upgrades a Realm schema step by step from version 0 through 3, changing the History and
 * DrawerItem tables and deleting App objects.
 */
package app.storage;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class HistoryMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        // Each block advances oldVersion, so a version-0 database also gets every later change in
        // the same call.
        if (oldVersion == 0L) {
            schema.get("History")
                .removePrimaryKey()
                .addPrimaryKey("timeStamp")
                .addField("url", String.class, FieldAttribute.REQUIRED)
                .transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject object) {
                        // Every existing History row gets the same fixed search URL template,
                        // since the new url field is required and cannot stay null.
                        object.setString("url", "https://www.google.co.jp/search?q=%s");
                    }
                });
            schema.get("DrawerItem")
                .addIndex("position");
            // Removes all App objects; the App class stays in the schema.
            realm.delete("App");
            ++oldVersion;
        }
        if (oldVersion == 1L) {
            schema.get("History")
                .addIndex("title");
            ++oldVersion;
        }
        if (oldVersion == 2L) {
            // Added without REQUIRED, so browser is nullable and existing rows hold null.
            schema.get("DrawerItem")
                .addField("browser", String.class);
            ++oldVersion;
        }
        // The last step does not advance oldVersion since no later block reads it.
        if (oldVersion == 3L) {
            schema.get("DrawerItem")
                .removePrimaryKey();
        }
    }

    /**
     * Any two HistoryMigration instances compare equal, as the class holds no state.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof HistoryMigration;
    }
}
