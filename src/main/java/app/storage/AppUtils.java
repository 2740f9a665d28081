/*
 * Opens the app's Realm and converts dp to pixels. Every caller of getRealm gets an instance at
 * schema version 4, so a file stored at a lower version goes through HistoryMigration the first
 * time it is opened.
 */
package app.storage;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Shared helpers: the app's Realm, at the current schema version with HistoryMigration, and dp to
 * pixel conversion.
 */
public class AppUtils {

    public static Realm getRealm(Context context) {
        // Each call builds a new configuration and returns a new instance, which the caller must
        // close, as the tests do after each query.
        return Realm.getInstance(new RealmConfiguration.Builder()
                .schemaVersion(4)
                .migration(new HistoryMigration())
                .build());
    }

    /**
     * Rounds to the nearest pixel; 48 dp at density 2.0 gives 96 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
