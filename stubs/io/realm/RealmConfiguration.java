// Stand-in for Realm's RealmConfiguration: names the file (default.realm in the files folder of
// the context given to Realm.init), the schema version and the migration for older files.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    RealmConfiguration(File file, long schemaVersion, RealmMigration migration) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    public static class Builder {

        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 or higher: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        /**
         * Unlike Realm, whose no-argument Builder constructor already throws when Realm.init has
         * not run, this stub makes that check only in build.
         */
        public RealmConfiguration build() {
            if (Realm.context == null) throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
            return new RealmConfiguration(new File(Realm.context.getFilesDir(), "default.realm"), schemaVersion, migration);
        }
    }
}
