/*
 * Caches drawer items as detached copies in list order and mirrors each change into Realm. The
 * constructor fills the cache from rows with position above -1, sorted by position. addItem and
 * reorderItems write on the calling thread, while updateItem and removeItem change the cache at
 * once and write from a new thread. moveItem touches only the cache, so reorderItems must follow
 * to persist a drag. Each write ends by refreshing notifications when pref_enable_notification is
 * on.
 */
package app.storage;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.mibeza.search.BootReceiver;
import com.mibeza.search.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.LinkedList;
import java.util.List;

import androidx.collection.ArrayMap;

/**
 * Keeps the drawer items in a list that is still read after each Realm is closed. addItem,
 * reorderItems and removeItem keep list index and stored position in step.
 */
public class DrawerItemRepository {

    private Context context;
    private List<DrawerItem> items;

    public DrawerItemRepository(Context context) {
        this.context = context;
        items = new LinkedList<>();
        Realm realm = AppUtils.getRealm(context);
        // copyFromRealm makes detached objects, which stay readable after realm.close() below.
        RealmResults<DrawerItem> results = realm.where(DrawerItem.class).greaterThan("position", -1).sort("position").findAll();
        for (int i = 0; i < results.size(); i++) {
            items.add(realm.copyFromRealm(results.get(i)));
        }
        realm.close();
    }

    public void addItem(String url, byte[] icon, int type, String title, String subtitle, String browser) {
        DrawerItem item = new DrawerItem();
        // Appending at index items.size() keeps the new item's stored position equal to its list
        // index, e.g. 3 for a list of three.
        item.setPosition(items.size());
        item.setUrl(url);
        item.setIcon(icon);
        item.setType(type);
        item.setTitle(title);
        item.setSubtitle(subtitle);
        item.setBrowser(browser);
        items.add(item);
        Realm realm = AppUtils.getRealm(context);
        realm.beginTransaction();
        realm.copyToRealm(item);
        realm.commitTransaction();
        realm.close();
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_enable_notification", false)) {
            BootReceiver.showNotifications(context);
        }
    }

    /**
     * Non-negative positions index the cache directly; negative ones, which the cache never holds,
     * are queried by exact position and returned as a detached copy, or null if no row matches.
     */
    public DrawerItem getItem(int position) {
        if (position > -1) {
            return items.get(position);
        }
        Realm realm = AppUtils.getRealm(context);
        DrawerItem managedItem = realm.where(DrawerItem.class).equalTo("position", position).findFirst();
        if (managedItem == null) {
            realm.close();
            return null;
        }
        DrawerItem item = realm.copyFromRealm(managedItem);
        realm.close();
        return item;
    }

    /**
     * Changes list order only; e.g. moving 0 to 2 in [A, B, C] gives [B, C, A] while their stored
     * positions stay 0, 1, 2 until reorderItems runs.
     */
    public void moveItem(int from, int to) {
        if (from == to) {
            return;
        }
        DrawerItem item = items.remove(from);
        items.add(to, item);
    }

    public void updateItem(int position, String url, byte[] icon, int type, String title, String subtitle, String browser) {
        DrawerItem item = items.get(position);
        item.setUrl(url);
        item.setIcon(icon);
        item.setType(type);
        item.setTitle(title);
        item.setSubtitle(subtitle);
        item.setBrowser(browser);
        // The worker finds the stored row by position, so it relies on cache index and stored
        // position still matching when it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = AppUtils.getRealm(context);
                DrawerItem managedItem = realm.where(DrawerItem.class).equalTo("position", position).findFirst();
                realm.beginTransaction();
                managedItem.setUrl(url);
                managedItem.setIcon(icon);
                managedItem.setType(type);
                managedItem.setTitle(title);
                managedItem.setSubtitle(subtitle);
                managedItem.setBrowser(browser);
                realm.commitTransaction();
                realm.close();
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_enable_notification", false)) {
                    BootReceiver.showNotifications(context);
                }
            }
        }).start();
    }

    public void reorderItems(ArrayMap<Integer, Integer> order) {
        Realm realm = AppUtils.getRealm(context);
        int count = (int) realm.where(DrawerItem.class).greaterThan("position", -1).count(), newOrder[] = new int[count];
        for (int i = 0; i < count; i++) {
            // newOrder is indexed by order's value for an item's old stored position and holds
            // that item's current list index. With order mapping each position to itself and the
            // list [B, C, A] from positions 1, 2, 0, newOrder becomes {2, 0, 1}, so row A moves
            // from 0 to 2.
            newOrder[order.get(items.get(i).getPosition())] = i;
        }
        realm.beginTransaction();
        // Move every item to a temporary negative position first so the new positions never collide
        for (int i = 0; i < count; i++) {
            DrawerItem item = realm.where(DrawerItem.class).equalTo("position", i).findFirst();
            if (item != null) {
                // With count 3, rows 0, 1 and 2 park at -1003, -1002 and -1001, below -1 so the
                // list queries skip them and apart from every target slot.
                item.setPosition(i - count - 1000);
            }
        }
        for (int i = 0; i < count; i++) {
            DrawerItem item = realm.where(DrawerItem.class).equalTo("position", i - count - 1000).findFirst();
            if (item != null) {
                item.setPosition(newOrder[i]);
            }
        }
        realm.commitTransaction();
        realm.close();
        // Resets the cached items to their list indices so the cache matches the rows just
        // written.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setPosition(i);
        }
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_enable_notification", false)) {
            BootReceiver.showNotifications(context);
        }
    }

    public void removeItem(int position) {
        // The last remaining item cannot be removed; the user gets a toast and nothing changes.
        if (items.size() == 1) {
            Toast.makeText(context, R.string.error_cant_delete_drawer_item, Toast.LENGTH_SHORT).show();
            return;
        }
        items.remove(position);
        // Later items shift down one, e.g. removing index 1 from positions 0 to 3 leaves 0, 1, 2.
        for (int i = position; i < items.size(); i++) {
            items.get(i).setPosition(items.get(i).getPosition() - 1);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm = AppUtils.getRealm(context);
                RealmResults<DrawerItem> results = realm.where(DrawerItem.class).greaterThan("position", -1).sort("position").findAll();
                realm.beginTransaction();
                // Deletes the row at the same index in the sorted results, then sets each row from
                // there on to its index.
                results.deleteFromRealm(position);
                for (int i = position; i < results.size(); i++) {
                    results.get(i).setPosition(i);
                }
                realm.commitTransaction();
                realm.close();
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_enable_notification", false)) {
                    BootReceiver.showNotifications(context);
                }
            }
        }).start();
    }

    public int getItemCount() {
        return items.size();
    }
}
