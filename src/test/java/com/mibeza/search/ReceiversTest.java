/*
 * Checks what the app's broadcast receivers do: posting drawer items as notification rows after
 * boot, reposting them when the drawer changes or the app itself is updated, and keeping the
 * installed-app index in step with package installs and removals. Broadcasts are routed by hand to
 * each receiver the manifest declares, and the looper is idled afterwards. Drawer items get 8×8
 * icons of distinct colours, so the order of icons in a posted row is read back from their pixel
 * colour. The index is checked three ways: directly through Favicon rows, through the overlay's
 * suggestions and through the app picker dialog.
 */
package com.mibeza.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import app.storage.*;
import io.realm.Realm;

/** Jobs 2, 3 and SearchBarEx's channel (7): notifications after boot, the app index. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiversTest {

    /**
     * One distinct colour for each drawer item; drawerOf can therefore create at most eight items.
     */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
            Color.CYAN, Color.MAGENTA, Color.GRAY, Color.BLACK};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager posted = shadowOf(notifications);

    /** Installs a package with a labelled activity that has this filter. */
    static void install(String packageName, String label, String activity, IntentFilter filter) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + activity);
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    private DrawerItemRepository drawerOf(int count) {
        DrawerItemRepository drawer = new DrawerItemRepository(app);
        for (int i = 0; i < count; i++) {
            drawer.addItem("Item " + i, WidgetTest.png(COLOURS[i], 8, 8), 0, "https://e" + i + ".example/?q=%s", null, null);
        }
        return drawer;
    }

    /** The icons of the notification row with this id, as the status bar inflates them. */
    private List<View> icons(int id) {
        // Applying the RemoteViews inflates the row as the status bar would; each child is one
        // item's icon.
        ViewGroup row = (ViewGroup) posted.getNotification(id).contentView.apply(app, null);
        List<View> icons = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) icons.add(row.getChildAt(i));
        return icons;
    }

    private static int colour(View icon) {
        // The centre of the 8×8 icon; real pixel values come from the class's native graphics
        // mode.
        return ((BitmapDrawable) ((ImageView) icon).getDrawable()).getBitmap().getPixel(4, 4);
    }

    /**
     * Delivers a broadcast as the system does: to each receiver the manifest declares for it
     * (Robolectric's own matching drops the receivers' data schemes).
     */
    private void systemBroadcast(Intent intent) {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails if the manifest declares no receiver for the intent, instead of passing with
        // nothing delivered.
        assertFalse(receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            app.sendBroadcast(new Intent(intent).setClassName(app, receiver.activityInfo.name));
        }
        ShadowLooper.idleMainLooper();
    }

    private static Intent packageIntent(String action, String packageName) {
        // Package broadcasts carry the package in a "package:" URI and a uid extra, as receivers
        // read them.
        return new Intent(action, Uri.parse("package:" + packageName)).putExtra(Intent.EXTRA_UID, 10123);
    }

    @Test
    public void bootPostsDrawerItemsAsRowsOfIconsThatOpenTheOverlayOnThatItem() {
        drawerOf(7);
        prefs.edit().putBoolean("pref_enable_notification", true).putInt("pref_notification_max", 5)
                .putInt("pref_notification_rows", 3).putBoolean("pref_notification_pin", true).commit();
        systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // 7 items in rows of 5: the first row (id 2) is full, the last (id 1) holds 2 icons.
        assertEquals(2, posted.size());
        List<View> all = icons(2);
        assertEquals(5, all.size());
        all.addAll(icons(1));
        assertEquals(7, all.size());
        for (int id = 1; id <= 2; id++) {
            // On the channel the app creates at start: silent, named after the setting.
            NotificationChannel channel = notifications.getNotificationChannel(posted.getNotification(id).getChannelId());
            assertEquals(app.getString(R.string.pref_notification), channel.getName().toString());
            assertNull(channel.getSound());
            // Pinned notifications are posted at PRIORITY_MAX.
            assertEquals(Notification.PRIORITY_MAX, posted.getNotification(id).priority);
        }
        for (int i = 0; i < all.size(); i++) {
            assertEquals(COLOURS[i], colour(all.get(i)));
            all.get(i).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            // Every icon opens MainActivity in mode 5 at that item's drawer position, 0 to 6.
            assertEquals(5, started.getIntExtra("mode", -1));
            assertEquals(i, started.getIntExtra("position", -1));
        }
    }

    @Test
    public void rowsFollowTheLimitsAndNothingIsPostedWhenOffOrEmpty() {
        prefs.edit().putBoolean("pref_enable_notification", true).commit();
        // Enabled, but with an empty drawer nothing is posted.
        BootReceiver.showNotifications(app);
        assertEquals(0, posted.size());
        prefs.edit().putBoolean("pref_enable_notification", false).commit();
        drawerOf(8);
        // With items but the setting off, boot posts nothing.
        systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, posted.size());

        // 8 items, 3 a row, at most 2 rows: two full rows, unpinned at the lowest priority.
        prefs.edit().putInt("pref_notification_max", 3).putInt("pref_notification_rows", 2).commit();
        // Called directly, this posts even with the setting off. Eight items at 3 a row, at most 2
        // rows: items 0–2 and 3–5 are posted, items 6 and 7 are left out, and id 1 starts with
        // COLOURS[3].
        BootReceiver.showNotifications(app);
        assertEquals(2, posted.size());
        assertEquals(COLOURS[3], colour(icons(1).get(0)));
        assertEquals(3, icons(1).size());
        assertEquals(Notification.PRIORITY_MIN, posted.getNotification(1).priority);
        // Exactly one full row: no empty row is posted.
        prefs.edit().putInt("pref_notification_max", 8).commit();
        BootReceiver.showNotifications(app);
        // Eight items at 8 a row fill exactly one row, posted as id 1.
        assertEquals(1, posted.size());
        assertEquals(8, icons(1).size());
    }

    @Test
    public void addingEditingReorderingAndDeletingDrawerItemsRepostsThem() throws Exception {
        DrawerItemRepository drawer = drawerOf(3);
        prefs.edit().putBoolean("pref_enable_notification", true).commit();
        drawer.addItem("Item 3", WidgetTest.png(COLOURS[3], 8, 8), 0, "https://e3.example/?q=%s", null, null);
        // Adding an item reposts at once: the single row now has 4 icons.
        assertEquals(4, icons(1).size());

        drawer.updateItem(0, "Item 0", WidgetTest.png(Color.WHITE, 8, 8), 0, "https://e0.example/?q=%s", null, null);
        // The edit reposts asynchronously, so the new white icon is awaited.
        await(() -> colour(icons(1).get(0)) == Color.WHITE);

        DrawerAdapter adapter = new DrawerAdapter(drawer, app);
        adapter.setDragEnabled(true);
        // Moving item 0 to 3 turns W 1 2 3 into 1 2 3 W, and the repost is seen without waiting.
        adapter.onMoveItem(0, 3);
        adapter.setDragEnabled(false);
        assertEquals(COLOURS[1], colour(icons(1).get(0)));
        assertEquals(Color.WHITE, colour(icons(1).get(3)));

        drawer.removeItem(0);
        // Removal also reposts asynchronously; the row drops to 3 icons and starts with the former
        // item 2.
        await(() -> icons(1).size() == 3);
        assertEquals(COLOURS[2], colour(icons(1).get(0)));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 tries at 20 ms, about five seconds, idling the looper each time; the final
        // check fails if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void installApp(String packageName, String label) {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install(packageName, label, ".Main", launcher);
    }

    private boolean indexed(String packageName) {
        Realm realm = AppUtils.getRealm(app);
        // Each indexed app is a Favicon row whose title is its package name.
        boolean found = realm.where(Favicon.class).equalTo("title", packageName).findFirst() != null;
        realm.close();
        return found;
    }

    /** Whether the overlay suggests the app for its first letters, and its app picker lists it. */
    private void assertShown(String label, boolean shown) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.search)).setText(label.substring(0, 2));
        ShadowLooper.idleMainLooper();
        Adapter results = ((ListView) activity.findViewById(R.id.results)).getAdapter();
        boolean found = false;
        for (int i = 0; i < results.getCount(); i++) found |= ((SearchItem) results.getItem(i)).title.equals(label);
        assertEquals(shown, found);

        AppPickerDialog picker = new AppPickerDialog(activity, null);
        picker.show();
        // The picker's list sits inside the dialog's custom panel, and each entry's getUrl holds
        // the app's label.
        Adapter apps = ((ListView) ((ViewGroup) picker.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getAdapter();
        found = false;
        for (int i = 0; i < apps.getCount(); i++) found |= ((Favicon) apps.getItem(i)).getUrl().equals(label);
        assertEquals(shown, found);
        picker.dismiss();
    }

    @Test
    public void installedAndRemovedPackagesReachTheIndexTheSuggestionsAndThePicker() {
        // Stops the keyword fetch, which would reach the network.
        prefs.edit().putInt("pref_max_keywords_suggestions", 0).commit();
        installApp("com.example.notes", "Notes");
        systemBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.notes"));
        // The index was empty: every launcher app is indexed, this one included.
        assertTrue(indexed("com.example.notes"));
        assertTrue(indexed(app.getPackageName()));

        installApp("com.example.maps", "Maps");
        systemBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.maps"));
        assertShown("Maps", true);

        shadowOf(app.getPackageManager()).removePackage("com.example.maps");
        systemBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps"));
        // Removal deletes only that package's index row; the overlay and the picker then stop
        // offering it.
        assertFalse(indexed("com.example.maps"));
        assertTrue(indexed("com.example.notes"));
        assertShown("Maps", false);
    }

    @Test
    public void removalForAnUpdateKeepsTheAppAndThisAppsOwnUpdateRepostsNotifications() {
        installApp("com.example.notes", "Notes");
        systemBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.notes"));
        // A removal flagged EXTRA_REPLACING is part of an update, so the app stays indexed.
        systemBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes").putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(indexed("com.example.notes"));

        drawerOf(2);
        // With the setting off, this app's own update posts nothing.
        systemBroadcast(packageIntent(Intent.ACTION_PACKAGE_REPLACED, app.getPackageName()));
        assertEquals(0, posted.size());
        prefs.edit().putBoolean("pref_enable_notification", true).commit();
        systemBroadcast(packageIntent(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes"));
        // Another package's update posts nothing, even with notifications on.
        assertEquals(0, posted.size());
        systemBroadcast(packageIntent(Intent.ACTION_PACKAGE_REPLACED, app.getPackageName()));
        // This app's update reposts the drawer, here one row of 2 icons.
        assertEquals(2, icons(1).size());
    }
}
