/*
 * Checks that DrawerItemRepository's in-memory order agrees with its stored position column. Adds
 * append at the end and are written at once. moveItem changes only the list, and storage catches
 * up when reorderItems receives the position-to-index map captured before the move, as a drag
 * does. Because the repository writes on other threads, the stored rows are polled until they
 * match.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.collection.ArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

/** The positions DrawerItemRepository keeps in its list and in storage. */
@RunWith(RobolectricTestRunner.class)
public class DrawerItemRepositoryTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final DrawerItemRepository repository = new DrawerItemRepository(app);

    private void add(String... names) {
        // The first argument is what getUrl later returns, so the names A to D are what list and
        // assertStored print.
        for (String name : names) repository.addItem(name, new byte[0], 0, name + ".example", null, "");
    }

    private static String list(DrawerItemRepository repository) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < repository.getItemCount(); i++) b.append(repository.getItem(i).getUrl());
        return b.toString();
    }

    /** Compares the stored rows, "position:name,", once the repository's writer threads are done. */
    private void assertStored(String expected) throws InterruptedException {
        String stored = null;
        // Tries up to 250 times, 20 ms apart, which is about five seconds. The loop stops as soon
        // as the stored rows match, and the first try does not wait.
        for (int i = 0; i < 250 && !expected.equals(stored); i++) {
            if (i > 0) Thread.sleep(20);
            Realm realm = AppUtils.getRealm(app);
            StringBuilder b = new StringBuilder();
            for (DrawerItem item : realm.where(DrawerItem.class).sort("position").findAll()) {
                b.append(item.getPosition() + ":" + item.getUrl() + ",");
            }
            realm.close();
            stored = b.toString();
        }
        assertEquals(expected, stored);
    }

    /** A drag: the map DrawerAdapter builds when drag mode starts, a move, and the end of drag mode. */
    private void drag(int from, int to) {
        ArrayMap<Integer, Integer> order = new ArrayMap<>();
        // Keys are stored positions and values are list indexes at drag start. For A to D in
        // order, the map is 0 to 0, 1 to 1, 2 to 2 and 3 to 3.
        for (int i = 0; i < repository.getItemCount(); i++) order.put(repository.getItem(i).getPosition(), i);
        repository.moveItem(from, to);
        repository.reorderItems(order);
    }

    @Test
    public void addAppendsAndMovesReachStorageOnlyOnReorder() throws Exception {
        add("A", "B", "C", "D");
        assertStored("0:A,1:B,2:C,3:D,");
        repository.moveItem(0, 2);
        assertEquals("BCAD", list(repository));
        assertStored("0:A,1:B,2:C,3:D,");
        repository.moveItem(2, 0);
        assertEquals("ABCD", list(repository));

        drag(0, 3);
        assertEquals("BCDA", list(repository));
        assertStored("0:B,1:C,2:D,3:A,");
        // A second drag in the same run, then a reload and an update, agree with the list.
        drag(3, 1);
        assertStored("0:B,1:A,2:C,3:D,");
        assertEquals("BACD", list(new DrawerItemRepository(app)));
        repository.updateItem(1, "A2", new byte[0], 0, "a2.example", null, "");
        assertStored("0:B,1:A2,2:C,3:D,");
    }

    @Test
    public void removeRenumbersLaterItemsInListAndStorage() throws Exception {
        add("A", "B", "C", "D");
        // Removing B at index 1 shifts C and D down by one. D's position field becomes 2 in memory
        // as well as in storage, which the next two checks confirm.
        repository.removeItem(1);
        assertEquals("ACD", list(repository));
        assertEquals(2, repository.getItem(2).getPosition());
        assertStored("0:A,1:C,2:D,");
        repository.removeItem(2);
        assertStored("0:A,1:C,");
        repository.removeItem(0);
        assertStored("0:C,");
    }
}
