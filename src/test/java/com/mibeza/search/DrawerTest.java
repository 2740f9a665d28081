/*
 * Exercises the search drawer end to end by building MainActivity with Robolectric against items
 * that an earlier session stored through DrawerItemRepository. The helpers lay out the
 * RecyclerView and the latest dialog's ListView before clicking, so the taps, long presses and
 * menu picks reach real rows. After each step they idle the main looper, and assertStored polls
 * the Realm store until writes from other threads have landed. Rows are told apart by the width of
 * their square PNG icons, which the menu button also shows for the selected item. start() may be
 * called repeatedly to simulate a fresh launch over the same storage and preferences.
 */
package com.mibeza.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.storage.*;
import io.realm.Realm;

/** The drawer's jobs, driven through MainActivity and its NavigationDrawerFragment. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Storage and preferences live in this application, so they survive start() and carry over
     * between launches within one test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // No keyword fetch: it would reach the network.
        prefs.edit().putInt("pref_max_keywords_suggestions", 0).commit();
    }

    @After
    public void tearDown() {
        // Clears the owned purchases so that premium from one test does not lift the item limit in
        // the next.
        BillingClient.setOwnedPurchasesForTest(null);
    }

    private void start() {
        // Tears down the previous activity before building a new one, so a second start() behaves
        // like a relaunch over the same stored data.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work the activity posted while starting, such as loading drawer items, before the
        // test reads the views.
        ShadowLooper.idleMainLooper();
        main = controller.get();
    }

    /**
     * A blank ARGB square compressed to PNG; when decoded its width is the size, which is how
     * tests identify an item, for example 7 for Wiki below.
     */
    static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Stores an item as an earlier session would have; the icon's size tells the items apart. */
    private void store(String name, int type, String target, String browser, String command, int iconSize) {
        new DrawerItemRepository(app).addItem(name, png(iconSize), type, target, browser, command);
    }

    private void launcherApp() {
        // Type 1 items stored with target "org.app" resolve to this launcher activity, which tests
        // assert by its class name org.app.Main.
        ComponentName launcher = new ComponentName("org.app", "org.app.Main");
        pm.addActivityIfNotPresent(launcher).nonLocalizedLabel = "App";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    private View row(int row) {
        RecyclerView rv = main.findViewById(R.id.recycler_view);
        // Without a measure and layout the RecyclerView binds no holders, so
        // findViewHolderForAdapterPosition would return null and itemView would throw.
        rv.measure(0, 0);
        rv.layout(0, 0, 600, 1600);
        return rv.findViewHolderForAdapterPosition(row).itemView;
    }

    private String rowText(int row) {
        return ((TextView) row(row).findViewById(R.id.row_text)).getText().toString();
    }

    private void tap(int row) {
        row(row).performClick();
        // The click handler may post its work, so the looper is idled before the caller checks
        // started activities or the drawer.
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and picks edit (0), delete (1) or rearrange (2). */
    private void longPress(int row, int option) {
        row(row).performLongClick();
        // The long press opens an options dialog whose row is picked like any other dialog row.
        pick(option);
    }

    /** Presses the add button and picks the given rows of the dialogs that follow. */
    private void add(int... rows) {
        main.findViewById(R.id.addButton).performClick();
        // Each pick idles first and then reads the newest dialog, so a chain such as add(4, 5)
        // answers the first menu and then the dialog it opens.
        for (int row : rows) pick(row);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Static and shared with EditActivityTest. Laying the list out to a 3000-pixel height gives
     * getChildAt(row) a child view for the row, and performItemClick passes both the position and
     * the adapter's item id.
     */
    static void pick(int row) {
        ShadowLooper.idleMainLooper();
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.measure(0, 0);
        list.layout(0, 0, 600, 3000);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        ShadowLooper.idleMainLooper();
    }

    private static ListView findList(View view) {
        // Depth-first search through the decor view; the loop stops descending once a ListView is
        // reached, and null comes back when the tree holds none.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof ListView) && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof ListView ? (ListView) view : null;
    }

    /** Compares the stored items, "position:name type title|", once the app's writer threads are done. */
    private void assertStored(String expected) throws InterruptedException {
        String stored = null;
        // Polls up to 250 times at 20 ms, about five seconds, leaving the loop as soon as the
        // rendered store matches. A mismatch after that still fails with the last snapshot.
        for (int i = 0; i < 250 && !expected.equals(stored); i++) {
            if (i > 0) Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            Realm realm = AppUtils.getRealm(app);
            StringBuilder b = new StringBuilder();
            // Only rows with position 0 or above are read, in position order; title and url appear
            // swapped in the output because getUrl holds the name and getTitle the target.
            for (DrawerItem item : realm.where(DrawerItem.class).greaterThan("position", -1).sort("position").findAll()) {
                b.append(item.getPosition() + ":" + item.getUrl() + " " + item.getType() + " " + item.getTitle() + "|");
            }
            // Each attempt opens and closes its own Realm so that the next one sees commits from
            // other threads.
            realm.close();
            stored = b.toString();
        }
        assertEquals(expected, stored);
    }

    private String search(String text) {
        EditText box = main.findViewById(R.id.search);
        box.setText(text);
        // Submitting with the search action starts a browser intent whose data string is the query
        // URL of the selected item.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    private int menuIconSize() {
        // The menu button shows the selected item's icon, so its bitmap width names the selection
        // (5, 6 or 7 in these tests).
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.menu_button)).getDrawable()).getBitmap().getWidth();
    }

    private static void settle(DrawerLayout drawer) {
        // Sixty steps of 16 ms, close to one second, with computeScroll each time to advance the
        // drawer's open or close animation.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /** Delivers the result of a started activity and returns the next one started for a result. */
    private IntentForResult answer(IntentForResult asked, Intent data) {
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Runs EditActivity as started by the drawer, enters a name and URL and goes back. */
    private void edit(IntentForResult started, String name, String url) {
        // EditActivity is built from the exact intent the drawer started, so its extras decide
        // which item it edits.
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, started.intent).setup().get();
        ((EditText) editor.findViewById(R.id.name_edit)).setText(name);
        ((EditText) editor.findViewById(R.id.url_edit)).setText(url);
        // Pressing back saves and finishes with a result intent, which is handed back to
        // MainActivity as the answer to its request.
        editor.onBackPressed();
        answer(started, shadowOf(editor).getResultIntent());
    }

    @Test
    public void firstStartAddsGoogleAndTappedEngineIsUsedAndRemembered() throws Exception {
        start();
        // With nothing stored, the first start seeds a single Google engine at position 0.
        assertStored("0:Google 0 https://www.google.com/search?q=%s|");
        store("Wiki", 0, "https://wiki.example/?s=%s", "org.browser%%%org.browser.Main", "", 7);
        // Instant search makes a tap on an engine run the typed text at once, and remembering the
        // selection carries the choice over to the next start.
        prefs.edit().putBoolean("pref_instant_search", true).putBoolean("pref_startup_remember_last_selected_item", true).commit();
        start();
        ((EditText) main.findViewById(R.id.search)).setText("cats");
        main.findViewById(R.id.menu_button).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Row 1 is Wiki, because the seeded Google item holds row 0.
        tap(1);
        settle(drawer);

        assertFalse(drawer.isDrawerVisible(Gravity.START));
        assertEquals(7, menuIconSize());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("https://wiki.example/?s=cats", opened.getDataString());
        // The stored browser string joins the package and activity with "%%%", and the search
        // opens in that activity.
        assertEquals("org.browser.Main", opened.getComponent().getClassName());
        start();
        // After a relaunch Wiki is still the engine used, which shows the selection was
        // remembered.
        assertEquals("https://wiki.example/?s=dogs", search("dogs"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void firstStartInJapanAddsGoogleCoJp() throws Exception {
        start();
        assertStored("0:Google 0 https://www.google.co.jp/search?q=%s|");
    }

    @Test
    public void tappingAppShortcutBookmarkAndActionRunsEach() {
        launcherApp();
        store("App", 1, "org.app", null, "", 5);
        // A type 2 item stores a shortcut intent as an intent URI, and tapping it starts that
        // intent again.
        store("Map", 2, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:1,2")).toUri(Intent.URI_INTENT_SCHEME), null, "", 5);
        store("Site", 3, "https://site.example/", "org.browser%%%org.browser.Main", "", 5);
        store("Send", 4, "org.share/org.share.Send", null, "", 5);
        // Auto close is off so that all four rows can be tapped one after another in one session.
        prefs.edit().putBoolean("pref_auto_close", false).commit();
        start();
        ((EditText) main.findViewById(R.id.search)).setText("hello");

        tap(0);
        assertEquals("org.app.Main", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(1);
        assertEquals("geo:1,2", shadowOf(main).getNextStartedActivity().getDataString());
        tap(2);
        Intent site = shadowOf(main).getNextStartedActivity();
        // The bookmark opens its own URL, without the box text, in the stored browser's package.
        assertEquals("https://site.example/ org.browser", site.getDataString() + " " + site.getComponent().getPackageName());
        tap(3);
        Intent send = shadowOf(main).getNextStartedActivity();
        // A type 4 item names a package/class target; tapping it sends the box text with
        // ACTION_SEARCH's sibling ACTION_SEND.
        assertEquals(Intent.ACTION_SEND + " org.share.Send hello", send.getAction() + " "
                + send.getComponent().getClassName() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void addMenuStoresEnginesAppShortcutBookmarkAndActions() throws Exception {
        // An installed YouTube package makes YouTube an offered engine, stored with its package
        // name as target.
        pm.addActivityIfNotPresent(new ComponentName("com.google.android.youtube", "Main"));
        ResolveInfo finder = new ResolveInfo();
        finder.activityInfo = pm.addActivityIfNotPresent(new ComponentName("org.find", "org.find.Search"));
        finder.nonLocalizedLabel = "Find";
        // An activity answering ACTION_SEARCH is offered as an engine and stored as
        // "%%%org.find%%%org.find.Search".
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SEARCH), finder);
        launcherApp();
        pm.addActivityIfNotPresent(new ComponentName("org.share", "org.share.Send")).nonLocalizedLabel = "Sender";
        // Premium lifts the five-item limit.
        BillingClient.setOwnedPurchasesForTest(Collections.singletonList(new Purchase("premium", true)));
        start();

        add(0, 1);
        add(0, 2);
        Realm realm = AppUtils.getRealm(app);
        // Waits up to about five seconds for the app index to fill, since the app picker lists
        // Favicon rows.
        for (int i = 0; i < 250 && realm.where(Favicon.class).count() == 0; i++) Thread.sleep(20);
        realm.close();
        add(1, 0);
        add(2);
        // The first answer chooses the shortcut-making activity; the drawer then starts it for a
        // result and the second answer returns the shortcut's name and intent.
        IntentForResult create = answer(shadowOf(main).getNextStartedActivityForResult(), new Intent().setClassName("org.app", "org.app.Shortcut"));
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:1,2"));
        answer(create, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Map").putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut));
        add(3);
        edit(shadowOf(main).getNextStartedActivityForResult(), "Site", "https://site.example/");
        add(4, 1);
        add(4, 5);
        answer(shadowOf(main).getNextStartedActivityForResult(), new Intent().setClassName("org.share", "org.share.Send"));

        assertStored("0:Google 0 https://www.google.com/search?q=%s|1:YouTube 0 com.google.android.youtube|"
                + "2:Find 0 %%%org.find%%%org.find.Search|3:App 1 org.app|4:Map 2 " + shortcut.toUri(Intent.URI_INTENT_SCHEME)
                + "|5:Site 3 https://site.example/|6:Paste 4 paste|7:Sender 4 org.share/org.share.Send|");
        // Row 7 shows the chosen activity's label, not the package/class target.
        assertEquals("Sender", rowText(7));
    }

    @Test
    public void addButtonAtFiveItemsShowsUpgradeDialogWhileUnpaid() {
        // Five stored items and no premium purchase, which is the limit the add button checks.
        for (int i = 1; i <= 5; i++) store("E" + i, 0, "e" + i, null, "", 5);
        start();
        for (int i = 0; i < 2; i++) {
            add();
            AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
            // The upgrade dialog has a message but no list, which tells it apart from the add
            // menu.
            assertNull(upgrade.getListView());
            assertEquals(app.getString(R.string.premium_features), ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
            // Done twice, to show the add button keeps offering the upgrade after it has been
            // dismissed once.
            upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void longPressEditOpensEditorAndItsResultUpdatesListStorageAndSelection() throws Exception {
        store("Wiki", 0, "https://wiki.example/?s=%s", null, "", 7);
        store("Docs", 0, "https://docs.example/?s=%s", null, "", 7);
        start();
        longPress(0, 0);
        edit(shadowOf(main).getNextStartedActivityForResult(), "Wiki 2", "https://wiki2.example/?s=%s");

        // The list row, the stored item at the same position and the search URL all take the
        // edited values.
        assertEquals("Wiki 2", rowText(0));
        assertStored("0:Wiki 2 0 https://wiki2.example/?s=%s|1:Docs 0 https://docs.example/?s=%s|");
        assertEquals("https://wiki2.example/?s=x", search("x"));
    }

    @Test
    public void longPressDeleteRemovesItemsSelectionFollowsAndLastOneStays() throws Exception {
        store("A", 0, "https://a/?q=%s", null, "", 5);
        store("B", 0, "https://b/?q=%s", null, "", 6);
        store("C", 0, "https://c/?q=%s", null, "", 7);
        start();
        // Selects C, whose icon is 7 pixels wide.
        tap(2);

        // A row above the selection: the selection moves up with its item.
        longPress(0, 1);
        assertStored("0:B 0 https://b/?q=%s|1:C 0 https://c/?q=%s|");
        // Removing A shifts C from position 2 to 1, and the selection still names C, the 7-pixel
        // icon.
        assertEquals(7, menuIconSize());
        // The selected last row: the selection steps back to the new last row.
        longPress(1, 1);
        assertStored("0:B 0 https://b/?q=%s|");
        assertEquals(6, menuIconSize());
        assertEquals("https://b/?q=x", search("x"));

        // With one item left, deletion is refused with a toast and the row stays.
        longPress(0, 1);
        assertEquals(app.getString(R.string.error_cant_delete_drawer_item), ShadowToast.getTextOfLatestToast());
        assertEquals("B", rowText(0));
    }

    @Test
    public void rearrangeStoresNewOrderForNextStartAndRefreshesWidgets() throws Exception {
        for (String name : new String[] {"A", "B", "C"}) store(name, 0, name, null, "", 5);
        start();
        longPress(0, 2);
        RecyclerView rv = main.findViewById(R.id.recycler_view);
        DrawerAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(rv.getAdapter(), DrawerAdapter.class);
        assertTrue(adapter.isDragEnabled());
        // As the drag manager calls it while a row is dragged.
        adapter.onMoveItem(0, 2);
        adapter.onMoveItem(0, 1);
        // Earlier broadcasts are cleared so that the first one read afterwards comes from leaving
        // rearrange mode.
        shadowOf(main.getApplication()).clearBroadcastIntents();
        main.onBackPressed();

        assertFalse(adapter.isDragEnabled());
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(main.getApplication()).getBroadcastIntents().get(0).getAction());
        // Leaving rearrange mode writes the new order, with positions renumbered from 0.
        assertStored("0:C 0 C|1:B 0 B|2:A 0 A|");
        start();
        assertEquals("C B A", rowText(0) + " " + rowText(1) + " " + rowText(2));
    }

    @Test
    public void rearrangeAfterDeleteKeepsTheOrderOnScreenForNextStart() throws Exception {
        for (String name : new String[] {"A", "B", "C"}) store(name, 0, name, null, "", 5);
        start();
        rearrange(1, 2);
        longPress(1, 1);
        // The delete also compacts positions, so B is stored at 1 and not 2.
        assertStored("0:A 0 A|1:B 0 B|");
        rearrange(0, 1);
        assertEquals("B A", rowText(0) + " " + rowText(1));
        start();
        assertEquals("B A", rowText(0) + " " + rowText(1));
    }

    /** Long-presses the first row, picks rearrange, drags a row to another and goes back. */
    private void rearrange(int from, int to) {
        // Rearrange mode is always entered from row 0, whatever rows are then moved.
        longPress(0, 2);
        RecyclerView rv = main.findViewById(R.id.recycler_view);
        DrawerAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(rv.getAdapter(), DrawerAdapter.class);
        // As the drag manager calls it while a row is dragged and dropped.
        adapter.onItemDragStarted(from);
        adapter.onMoveItem(from, to);
        adapter.onItemDragFinished(from, to, true);
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typingCommandWordSelectsItsItemAndClearsBox() throws Exception {
        store("Wiki", 0, "https://wiki.example/?s=%s", null, "wk", 7);
        start();
        EditText box = main.findViewById(R.id.search);
        box.setText("WK");
        // Polls up to about five seconds, because the box is emptied some time after setText
        // returns.
        for (int i = 0; i < 250 && box.length() > 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("", box.getText().toString());
        assertEquals(7, menuIconSize());
        assertEquals("https://wiki.example/?s=x", search("x"));
    }
}
