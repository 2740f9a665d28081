/*
 * Writes Realm files the way older app versions did and checks that opening them through
 * AppUtils.getRealm upgrades them. storeAtVersion writes two History rows and one DrawerItem
 * without a migration. The tests then either open the overlay and count the drawer and the history
 * suggestions, or open the file directly and inspect its rows and its version.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import androidx.recyclerview.widget.RecyclerView;

import com.mibeza.search.MainActivity;
import com.mibeza.search.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 6: data stored at an older schema version is upgraded by HistoryMigration when opened. */
@RunWith(RobolectricTestRunner.class)
public class HistoryMigrationTest {

    /**
     * Stored in every History row. The upgrade keeps it for versions 1 to 3 and replaces it only
     * for version 0.
     */
    private static final String OLD_URL = "https://old.example/?q=%s";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Writes rows as the app did at an older version: that schema version, no migration. */
    private static void storeAtVersion(long version, String engineUrl) {
        // The default configuration with no migration leaves the file at exactly the given schema
        // version.
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(version).build());
        realm.beginTransaction();
        for (int i = 0; i < 2; i++) {
            // The primary keys are 1000 and 1001. Both titles, cats and cars, start with ca, the
            // text typed in the overlay.
            History history = realm.createObject(History.class, 1000L + i);
            history.setTitle(i == 0 ? "cats" : "cars");
            history.setUrl(OLD_URL);
        }
        DrawerItem engine = new DrawerItem();
        engine.setPosition(0);
        // The engine's name goes in url and its search URL goes in title, which is the field the
        // later queries match.
        engine.setUrl("Old engine");
        engine.setTitle(engineUrl);
        engine.setIcon(new byte[0]);
        realm.copyToRealm(engine);
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void overlayShowsDrawerAndHistoryStoredAtSchemaVersionZero() {
        storeAtVersion(0, "https://www.google.co.jp/search?q=%s");
        assertOverlayShowsDrawerItemAndHistory();
    }

    /** Version 2 declared DrawerItem's primary key as title; version 3 removed it. */
    @Test
    @SuppressWarnings("unchecked")
    public void overlayShowsDrawerAndHistoryStoredAtSchemaVersionTwo() throws Exception {
        storeAtVersion(2, OLD_URL);
        File file = new File(app.getFilesDir(), "default.realm");
        Map<String, Object> root;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Here the Realm file is a Java-serialized map, so the DrawerItem schema entry can be
            // edited to add the title primary key before the upgrade runs.
            root = (Map<String, Object>) in.readObject();
        }
        ((Map<String, Map<String, Object>>) root.get("schemas")).get("DrawerItem").put("primaryKey", "title");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(root);
        }
        assertOverlayShowsDrawerItemAndHistory();
    }

    private void assertOverlayShowsDrawerItemAndHistory() {
        // Setting zero keyword suggestions leaves only history rows in the result list, so exactly
        // two are expected.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_max_keywords_suggestions", 0).commit();

        MainActivity overlay = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) overlay.findViewById(R.id.search)).setText("ca");
        // Runs the posted text-change work so the result list is filled before it is read.
        ShadowLooper.idleMainLooper();

        RecyclerView drawer = overlay.findViewById(R.id.recycler_view);
        // Only the one stored engine appears; no other engine is added next to it.
        assertEquals(1, drawer.getAdapter().getItemCount());
        // Version 0 history gets the google.co.jp URL, so it belongs to that engine now; later
        // versions keep the URL stored with the engine.
        ListView results = overlay.findViewById(R.id.results);
        assertEquals(2, results.getAdapter().getCount());
        // cars, stored second with key 1001, comes before cats in the adapter.
        assertEquals("cars", ((SearchItem) results.getAdapter().getItem(0)).title);
        assertEquals("cats", ((SearchItem) results.getAdapter().getItem(1)).title);
    }

    @Test
    public void historyUrlsChangeOnlyFromVersionZeroAndTheFileEndsAtTheCurrentVersion() {
        // Covers every schema version below the current 4, starting each round from a deleted
        // file.
        for (long version = 0; version <= 3; version++) {
            new File(app.getFilesDir(), "default.realm").delete();
            storeAtVersion(version, "https://new.example/?q=%s");
            Realm realm = AppUtils.getRealm(app);
            String expected = version == 0 ? "https://www.google.co.jp/search?q=%s" : OLD_URL;
            assertEquals("from version " + version, 2, realm.where(History.class).equalTo("url", expected).count());
            // The engine's URL, kept in title, survives the upgrade from every version.
            assertEquals(1, realm.where(DrawerItem.class).equalTo("title", "https://new.example/?q=%s").count());
            realm.close();
            try {
                // A file already at version 4 must refuse a configuration at version 3. The test
                // expects an IllegalArgumentException whose message mentions 4.
                Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(3).build());
                // Reached only if version 3 opened, which would mean that the upgrade to 4 was
                // never written.
                throw new AssertionError("the file stayed below version 4");
            } catch (IllegalArgumentException expectedError) {
                assertTrue(expectedError.getMessage().contains("4"));
            }
        }
    }
}
