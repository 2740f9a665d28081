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
        RealmSchema schema = realm.I();
        // The first two blocks advance oldVersion, so a version-0 database also gets the version-1
        // and version-2 changes in the same call.
        if (oldVersion == 0L) {
            schema.d("History")
                .l()
                .c("timeStamp")
                .a("url", String.class, FieldAttribute.REQUIRED)
                .m(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject object) {
                        // Existing History rows get this search URL template with a %s
                        // placeholder, because url is REQUIRED and can't stay empty.
                        object.E("url", "https://www.google.co.jp/search?q=%s");
                    }
                });
            schema.d("DrawerItem")
                .b("position");
            realm.P("App");
            ++oldVersion;
        }
        if (oldVersion == 1L) {
            schema.d("History")
                .b("title");
            ++oldVersion;
        }
        if (oldVersion == 2L) {
            schema.d("DrawerItem")
                .a("browser", String.class);
        }
        if (oldVersion == 3L) {
            schema.d("DrawerItem")
                .l();
        }
    }

    /**
     * The class holds no state, so all instances compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof HistoryMigration;
    }
}
