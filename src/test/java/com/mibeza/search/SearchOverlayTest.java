/*
 * Drives MainActivity under Robolectric the way a user or the system would, and checks what the
 * activity starts, shows in its search box and suggestion list, and stores in Realm. A local
 * HttpServer answers keyword-suggestion requests: a process-wide URL handler rewrites the app's
 * https requests to it, and the static BODIES map supplies the reply for each host. Each test
 * first seeds preferences, history rows, drawer rows, quick-action slots, fake installed packages
 * or a content provider. It then starts the activity and acts through typing, clicks, touches,
 * dialog choices or activity results. Because suggestions, history writes and the drawer finish
 * off the main thread, the helpers poll with waitFor and step the main looper instead of asserting
 * at once.
 */
package com.mibeza.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.*;

import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The search overlay's jobs (issue #3), driven through MainActivity as a user or the system would. */
@RunWith(RobolectricTestRunner.class)
public class SearchOverlayTest {

    /**
     * Search template of the default engine, with the query in place of %s; tests store it as a
     * history row's engine and expect started URLs built from it.
     */
    static final String GOOGLE = "https://www.google.com/search?q=%s";
    /** Keyword answers by endpoint host. */
    static final Map<String, String> BODIES = new ConcurrentHashMap<>();
    /**
     * Started once for the whole class and stopped in stopServer.
     */
    static HttpServer server;

    /**
     * The app's https URLs go to a server on 127.0.0.1, the host becoming the first path part. The
     * factory can be set once per JVM, so it is guarded and reads the current server's port.
     */
    @BeforeClass
    public static void routeKeywordHosts() throws IOException {
        // Port 0 lets the system pick a free port; it is read back below and published through a
        // system property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The rewritten path starts with the original host, so split("/") yields an empty
            // string and then the host: "/api.example/x" gives "api.example".
            String body = BODIES.get(ex.getRequestURI().getPath().split("/")[1]);
            // With no body for the host, String.valueOf gives the text "null", sent with a 404
            // status.
            byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        });
        server.start();
        // The port is republished on every class run, while the factory below is installed only
        // once and reads the property afresh on each connection.
        System.setProperty("overlay.keyword.port", String.valueOf(server.getAddress().getPort()));
        if (System.getProperty("overlay.keyword.routed") != null) return;
        System.setProperty("overlay.keyword.routed", "1");
        // Returning null for any protocol other than https keeps the JVM's default handlers for
        // http, file and the rest.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http://127.0.0.1:" + System.getProperty("overlay.keyword.port") + "/" + u.getHost() + u.getFile()).openConnection();
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Robolectric's application for the running test; every helper reads its preferences, package
     * manager and Realm through it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noKeywords() {
        // Sets the keyword limit to zero so that no test hits the endpoint server unless it raises
        // the limit itself.
        prefs().putInt("pref_max_keywords_suggestions", 0).commit();
    }

    /**
     * Polls the condition, running queued main-looper work and sleeping 20 ms between checks; it
     * fails the test if the condition still does not hold after ten seconds.
     */
    static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(20);
        }
        // One last idle after the condition holds runs whatever the finished background work
        // posted, such as the adapter refresh after new suggestions.
        ShadowLooper.idleMainLooper();
    }

    SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * Registers both the package and a MAIN/LAUNCHER activity named pkg + ".Main", so queries for
     * launchable apps find it under the given label; versionCode lets a test install an older copy
     * of the same package.
     */
    void installApp(String pkg, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** History rows title + i (i = 1..n, also the time stamp), or title itself when n is 0. */
    void history(String title, String engine, long timeStamp, int n) {
        // Opens its own Realm instance and closes it after commit, so each call's rows are written
        // before the test starts the activity.
        Realm realm = AppUtils.getRealm(app);
        realm.beginTransaction();
        // With n == 0 the loop runs once with i = 0, giving one row keyed timeStamp and titled
        // title; history("h", GOOGLE, 0, 1000) gives h1..h1000 keyed 1..1000.
        for (int i = n == 0 ? 0 : 1; i <= n; i++) {
            History row = realm.createObject(History.class, timeStamp + i);
            row.setTitle(n == 0 ? title : title + i);
            row.setUrl(engine);
        }
        realm.commitTransaction();
        realm.close();
    }

    /** A drawer row: shown name, type, target (URL template, package or command), browser choice. */
    void drawer(String name, int type, String target, String browser) {
        // Rows get an empty icon and an empty last argument; their order of addition is the order
        // the drawer list shows them in, which pick's positions rely on.
        new DrawerItemRepository(app).addItem(name, new byte[0], type, target, browser, "");
    }

    /** A quick-action slot (-1 tap, -2 long press, -3 swipe down, -4 swipe left), as settings store it. */
    void slot(int position, int type, String target, byte[] icon) {
        Realm realm = AppUtils.getRealm(app);
        realm.beginTransaction();
        // Removing any row already at the position leaves exactly one slot per position, so a test
        // can replace a slot while the activity runs.
        realm.where(DrawerItem.class).equalTo("position", position).findAll().deleteAllFromRealm();
        DrawerItem item = new DrawerItem();
        item.setPosition(position);
        item.setType(type);
        item.setTitle(target);
        item.setIcon(icon);
        realm.copyToRealm(item);
        realm.commitTransaction();
        realm.close();
    }

    static long count(Class<? extends RealmObject> type, String title) {
        Realm realm = AppUtils.getRealm(RuntimeEnvironment.getApplication());
        // A null title counts every row of the type; otherwise it counts only rows with that exact
        // title.
        long n = title == null ? realm.where(type).count() : realm.where(type).equalTo("title", title).count();
        realm.close();
        return n;
    }

    static Intent launch() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** A launch with pref_auto_close off, so the overlay stays for several steps. */
    Intent stay() {
        prefs().putBoolean("pref_auto_close", false).commit();
        return launch();
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Returns only after a Favicon row exists in the store, failing through waitFor's
        // ten-second limit if none appears.
        waitFor(() -> count(Favicon.class, null) > 0);
        return activity;
    }

    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    static String shown(MainActivity activity) {
        StringBuilder sb = new StringBuilder();
        // Renders each suggestion as type:title joined by single spaces, for example "0:abc
        // 2:Abacus", so a whole list is compared with one string.
        for (SearchItem item : activity.suggestions) sb.append(' ').append(item.type).append(':').append(item.title);
        return sb.toString().trim();
    }

    static String box(MainActivity activity) {
        return activity.searchBox.getText().toString();
    }

    static void type(MainActivity activity, String text) {
        // Setting the text fires the box's watchers; idling then runs work they posted, but
        // suggestions finished off the main thread may still be pending.
        activity.searchBox.setText(text);
        ShadowLooper.idleMainLooper();
    }

    static void suggest(MainActivity activity, String text, String expected) {
        type(activity, text);
        // Waits for the exact rendered list, so it fails on a timeout if extra, missing or
        // reordered suggestions appear.
        waitFor(() -> shown(activity).equals(expected));
    }

    /** Picks drawer engine pos (unless -1), searches text with the keyboard's search key. */
    Intent searchWith(MainActivity activity, int pos, String text) {
        // A pos of -1 keeps whichever engine is selected; with no earlier pick that is the first
        // drawer row, as the Shift_JIS case below relies on.
        if (pos >= 0) pick(activity, pos);
        type(activity, text);
        activity.searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        // Takes and removes the next started intent, or null if nothing was started, so a
        // following call sees only later launches.
        return started();
    }

    static void pick(MainActivity activity, int pos) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The list is measured and laid out by hand because a RecyclerView without a layout pass
        // has no view holders, and findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 600, 2000);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    static View row(MainActivity activity, int i) {
        ListView list = activity.findViewById(R.id.results);
        // Builds a fresh row from the adapter rather than the one on screen; clicks on it go
        // through the listeners the adapter attaches.
        return list.getAdapter().getView(i, null, list);
    }

    static void choose(int i) {
        // Uses the first ListView found in the latest dialog's views and clicks position i through
        // it, as a tap on that row would.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself is tested first, then each child subtree in order, and the
        // first match wins.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static int iconOf(ImageView view) {
        // The Robolectric shadow reports the resource id the drawable was loaded from, so icons
        // are compared by resource rather than by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** A touch at the view's centre moved by dx, dy, sent through the window as the screen does. */
    static void touch(View view, int action, long down, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are taken in window space and the event goes to the root view, so parents
        // hit-test and route it as they would a real touch; down must be the same for every event
        // of one gesture.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    static void press(View view, boolean hold) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 0, 0);
        // Holding advances the looper by two seconds between down and up so the long-press timeout
        // passes; without it the pair is a plain tap.
        if (hold) ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        touch(view, MotionEvent.ACTION_UP, down, 0, 0);
    }

    /** handleIntent opens the drawer from its own thread: give it up to a second to slide in. */
    static boolean drawerOpen(MainActivity activity) {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // Up to 50 rounds of a 20 ms sleep, a 16 ms looper step and computeScroll drive the
        // drawer's slide animation; the drawer only reports open once the slide has settled.
        for (int i = 0; i < 50 && !layout.isDrawerOpen(GravityCompat.START); i++) {
            SystemClock.sleep(20);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            layout.computeScroll();
        }
        return layout.isDrawerOpen(GravityCompat.START);
    }

    static ClipboardManager clipboard(MainActivity activity) {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    static void hear(MainActivity activity, Intent asked, String words) {
        // Answers the recorded request as a successful recognizer result holding a single phrase.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(words))));
    }

    /** Contacts provider with one contact, Abby (id 7), and a text file behind any URI. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The query ignores URI, selection and order and always returns this one row; the row
            // has nine values, so the projection it is given must have nine columns or
            // MatrixCursor rejects the row.
            cursor.addRow(new Object[] {"Abby", null, null, 7L, null, null, null, null, "lk0"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Every open writes a new temporary file holding "from uri", so any URI under the
                // provider's authority reads back that same text.
                File file = File.createTempFile("note", ".txt");
                file.deleteOnExit();
                Files.write(file.toPath(), "from uri".getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
    }

    // ---- 1. suggestions while typing ---------------------------------------------------------

    @Test
    public void typingMergesSuggestionsInChosenOrder() {
        // Only "abc" is stored under the default engine; "abd" uses another engine and, with
        // history linked to the engine, is left out of the list.
        history("abc", GOOGLE, 1, 0);
        history("abd", "https://other/?q=%s", 2, 0);
        installApp("com.example.abacus", "Abacus", 1);
        // The package name and version 5 are what the activity checks before it offers contacts at
        // all; permission is then granted so no request interrupts the typing.
        installApp("com.mibeza.search.contacts", "Contacts hook", 5);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // The endpoint offers two keywords, but the limit of 1 set below lets only the first one
        // through.
        BODIES.put("api.bing.com", "[\"ab\",[\"ab one\",\"ab two\"]]");
        // Order slot i holds the suggestion type shown in place i, so slots 0..3 holding 3, 2, 1,
        // 0 put contacts first and history last, as the expected string shows.
        prefs().putInt("pref_suggestion_order0", 3).putInt("pref_suggestion_order1", 2)
                .putInt("pref_suggestion_order2", 1).putInt("pref_suggestion_order3", 0)
                .putInt("pref_max_keywords_suggestions", 1).commit();
        MainActivity activity = start(launch());
        suggest(activity, "ab", "3:Abby 2:Abacus 1:ab one 0:abc");
        row(activity, 0).performClick();
        // The contact row opens a lookup URI built from the cursor's lookup key "lk0" and contact
        // id 7.
        assertEquals("content://com.android.contacts/contacts/lookup/lk0/7", started().getDataString());
    }

    @Test
    public void historySuggestionsFollowEngineLinkKatakanaAndLimit() {
        history("tokyo", GOOGLE, 1, 0);
        history("tomato", "https://other/?q=%s", 2, 0);
        history("\u30a2\u30a4\u30b9", GOOGLE, 3, 0);
        history("zebra", GOOGLE, 4, 0);
        // With at most two history rows, the empty query below shows the two newest by time stamp,
        // 4 then 3, and nothing older.
        prefs().putInt("pref_max_search_history", 2).commit();
        MainActivity linked = start(launch());
        // tomato shares the prefix but was searched with another engine, so only tokyo is linked
        // to the default engine.
        suggest(linked, "to", "0:tokyo");
        // A query in one kana script finds a title stored in the other script, which is what the
        // test's name refers to.
        suggest(linked, "\u3042\u3044", "0:\u30a2\u30a4\u30b9");
        suggest(linked, "", "0:zebra 0:\u30a2\u30a4\u30b9");
        prefs().putBoolean("pref_link_history_to_engine", false).commit();
        // A fresh activity reads the unlinked preference, and both prefix matches appear, newest
        // first.
        suggest(start(launch()), "to", "0:tomato 0:tokyo");
    }

    @Test
    public void appSuggestionsMatchPrefixOrPartialAndKatakana() {
        installApp("com.example.abacus", "Abacus", 1);
        installApp("com.example.big", "Big Abacus", 1);
        installApp("com.example.icon", "\u30a2\u30a4\u30b3\u30f3", 1);
        MainActivity prefix = start(launch());
        // By default only labels that start with the query match, so Big Abacus is skipped until
        // partial matching is turned on.
        suggest(prefix, "aba", "2:Abacus");
        suggest(prefix, "\u3042\u3044", "2:\u30a2\u30a4\u30b3\u30f3");
        prefs().putBoolean("pref_partial_match", true).commit();
        suggest(start(launch()), "aba", "2:Abacus 2:Big Abacus");
    }

    @Test
    public void keywordSuggestionsComeFromTheEnginesEndpoint() {
        String[] engines = {"https://ja.wikipedia.org/wiki/%s", "https://www.amazon.com/s?k=%s",
                "https://search.rakuten.co.jp/search/mall/%s", "com.google.android.apps.maps"};
        // Each engine is a type 0 drawer row whose target is also its name; the last one is a
        // package, not a URL template.
        for (String engine : engines) drawer(engine, 0, engine, null);
        // Bodies are keyed by the host each engine's suggestion endpoint uses, which need not be
        // the host of the engine's own template.
        BODIES.put("ja.wikipedia.org", "[\"q\",[\"wiki hit\"]]");
        BODIES.put("completion.amazon.com", "[\"q\",[\"amazon hit\"]]");
        BODIES.put("completion.amazon.co.jp", "[\"q\",[\"jp hit\"]]");
        BODIES.put("maps.googleapis.com", "{\"predictions\":[{\"terms\":[{\"offset\":0,\"value\":\"Tokyo\"}]}]}");
        prefs().putInt("pref_max_keywords_suggestions", 3).commit();
        MainActivity activity = start(launch());
        String[] hits = {"wiki hit", "amazon hit", "jp hit", "Tokyo"};
        for (int i = 0; i < 4; i++) {
            // Clearing the box first and typing a different query for each engine makes every pick
            // start a new lookup, and the wait sees that engine's own answer.
            type(activity, "");
            pick(activity, i);
            suggest(activity, "q" + i, "1:" + hits[i]);
        }
    }

    @Test
    public void contactsNeedCompanionAboveFourAndPermission() {
        installApp("com.mibeza.search.contacts", "Contacts hook", 5);
        MainActivity activity = start(launch());
        type(activity, "a");
        // With the companion installed at version 5 and no grant yet, the first keystroke asks for
        // the contacts permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String[] perms = {Manifest.permission.READ_CONTACTS};
        assertArrayEquals(perms, asked.requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        // A denial while the rationale is still to be shown produces a toast and leaves the next
        // keystroke free to ask again.
        activity.onRequestPermissionsResult(0, perms, denied);
        assertEquals(app.getString(R.string.contacts_permission_denied), ShadowToast.getTextOfLatestToast());
        type(activity, "ab");
        // Java evaluates the first argument before the assignment, so this compares the old
        // request with the new one and then keeps the new one.
        assertNotSame(asked, asked = shadowOf(activity).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], false);
        // Denied with no rationale to show, the permission is treated as refused for good, and
        // later typing must not ask again.
        activity.onRequestPermissionsResult(0, perms, denied);
        type(activity, "abc");
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Reinstalling the companion at version 4 keeps contacts off, so a new activity never asks
        // for the permission.
        installApp("com.mibeza.search.contacts", "Contacts hook", 4);
        MainActivity oldHook = start(launch());
        type(oldHook, "a");
        assertNull(shadowOf(oldHook).getLastRequestedPermission());
    }

    // ---- 2. searching -----------------------------------------------------------------------------

    @Test
    public void searchStoresHistoryAndOpensEncodedUrl() {
        MainActivity activity = start(launch());
        Intent intent = searchWith(activity, -1, "a b&c");
        // The space becomes + and the ampersand becomes %26, so the query cannot split the URL's
        // parameters.
        assertEquals(Intent.ACTION_VIEW + " https://www.google.com/search?q=a+b%26c", intent.getAction() + " " + intent.getDataString());
        // launch() leaves auto-close at its default, and the overlay finishes as soon as the page
        // opens.
        assertTrue(activity.isFinishing());
        // The history row is written after the page opens, so the test polls rather than asserting
        // at once.
        waitFor(() -> count(History.class, "a b&c") == 1);
    }

    @Test
    public void historyKeepsOneRowPerTitleAndEngineAndAtMostAThousand() {
        // A full history of a thousand rows, h1..h1000, all on the default engine.
        history("h", GOOGLE, 0, 1000);
        drawer("Google", 0, GOOGLE, null);
        drawer("Other", 0, "https://other.example/?q=%s", null);
        MainActivity activity = start(stay());
        searchWith(activity, -1, "h500");
        // Searching h500 again keeps a single h500 row, and the oldest row, h1, disappears, so the
        // total stays within a thousand.
        waitFor(() -> count(History.class, "h1") == 0);
        assertEquals(1, count(History.class, "h500"));
        assertTrue(count(History.class, null) <= 1000);
        // The same title searched through the second drawer engine is a separate pair of title and
        // engine and gets its own row.
        searchWith(activity, 1, "h500");
        waitFor(() -> count(History.class, "h500") == 2);
    }

    @Test
    public void searchEncodingParameterSetsCharsetOrStopsTheSearch() {
        drawer("SJIS", 0, "https://jp.example/s?q=%s&search_encoding=Shift_JIS", null);
        drawer("Empty", 0, "https://x.example/?q=%s&search_encoding=", null);
        drawer("Bogus", 0, "https://y.example/?q=%s&search_encoding=bogus", null);
        MainActivity activity = start(stay());
        // The search_encoding parameter makes the query percent-encoded in that charset instead of
        // the default.
        assertEquals("https://jp.example/s?q=%82%A0", searchWith(activity, -1, "\u3042").getDataString());
        // An empty parameter value falls back to the default encoding instead of stopping the
        // search.
        assertEquals("https://x.example/?q=%E3%81%84", searchWith(activity, 1, "\u3044").getDataString());
        // An unknown charset name starts nothing and shows the encoding error toast instead.
        assertNull(searchWith(activity, 2, "\u3046"));
        assertEquals(app.getString(R.string.error_encoding), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browserChoiceDecidesWhereThePageOpens() {
        installApp("com.b", "B browser", 1);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("com.b", "com.b.Main");
        // Gives the installed package an https VIEW filter so that it is offered as a browser.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        drawer("Ask", 0, GOOGLE, "ask");
        drawer("Tab", 0, GOOGLE, "cct");
        // The browser setting holds a package and an activity class separated by "%%%", and the
        // page opens in exactly that component.
        drawer("Named", 0, GOOGLE, "com.b%%%com.b.Main");
        MainActivity activity = start(stay());
        searchWith(activity, -1, "x");
        // "ask" shows a chooser dialog; its first and only entry is the browser installed above.
        choose(0);
        assertEquals(browser, started().getComponent());
        assertEquals(CustomTabActivity.class.getName(), searchWith(activity, 1, "y").getComponent().getClassName());
        Intent named = searchWith(activity, 2, "z");
        assertEquals(browser + " https://www.google.com/search?q=z", named.getComponent() + " " + named.getDataString());
    }

    @Test
    public void packageEnginesGetTheirIntents() {
        String[] engines = {"com.google.android.apps.maps", "com.android.vending", "com.evernote",
                "com.google.android.youtube", "%%%com.x%%%com.x.Search"};
        for (String engine : engines) drawer(engine, 0, engine, null);
        MainActivity activity = start(stay());
        // Each package engine gets its own intent form: a geo URI, a market search URI, an action
        // with the query extra, a package-bound query, or an explicit component.
        assertEquals("geo:0,0?q=cafe", searchWith(activity, -1, "cafe").getDataString());
        assertEquals("market://search?q=game", searchWith(activity, 1, "game").getDataString());
        Intent notes = searchWith(activity, 2, "memo");
        assertEquals("com.evernote.action.SEARCH_NOTES memo", notes.getAction() + " " + notes.getStringExtra(SearchManager.QUERY));
        Intent video = searchWith(activity, 3, "song");
        assertEquals("com.google.android.youtube song", video.getPackage() + " " + video.getStringExtra(SearchManager.QUERY));
        Intent custom = searchWith(activity, 4, "term");
        // A target written as "%%%package%%%class" is started as that component with the query in
        // SearchManager.QUERY.
        assertEquals("com.x/com.x.Search term", custom.getComponent().flattenToString() + " " + custom.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void addressesOpenDirectlyAndEmptyBoxSearchesNothing() {
        MainActivity activity = start(stay());
        // Enter on an empty box must start nothing.
        activity.searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(started());
        // A full address is opened as typed instead of being searched.
        assertEquals("https://example.org/x", searchWith(activity, -1, "https://example.org/x").getDataString());
        prefs().putBoolean("pref_address_bar", false).commit();
        // With the address-bar preference off, the address is itself searched and percent-encoded
        // like any other text.
        assertEquals("https://www.google.com/search?q=http%3A%2F%2Fexample.org%2Fy", searchWith(activity, -1, "http://example.org/y").getDataString());
    }

    @Test
    public void enterKeyPressSearchesOnce() {
        MainActivity activity = start(stay());
        type(activity, "plum jam");
        // Both halves of the key press are consumed; the single started intent that follows shows
        // only one of them searched.
        assertTrue(activity.searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertTrue(activity.searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.google.com/search?q=plum+jam", started().getDataString());
        assertNull(started());
    }

    // ---- 3. suggestion rows -------------------------------------------------------------------

    @Test
    public void suggestionRowsLaunchFillSearchAndOfferAnotherEngine() {
        history("alpha", GOOGLE, 1, 0);
        installApp("com.example.alpaca", "Alpaca", 1);
        drawer("Google", 0, GOOGLE, null);
        drawer("Other", 0, "https://other.example/?q=%s", null);
        MainActivity activity = start(stay());
        suggest(activity, "al", "0:alpha 2:Alpaca");
        row(activity, 1).performClick();
        assertEquals("com.example.alpaca", started().getComponent().getPackageName());
        // Launching an app from its row leaves the overlay open because auto-close was turned off
        // by stay().
        assertFalse(activity.isFinishing());
        row(activity, 0).findViewById(R.id.up).performClick();
        // The row's up arrow copies the title into the box followed by a space, ready for more
        // words.
        assertEquals("alpha ", box(activity));
        row(activity, 0).performClick();
        assertEquals("https://www.google.com/search?q=alpha", started().getDataString());
        // The long-press menu's first entry opens a second dialog listing the engines; its second
        // entry is the drawer row "Other".
        row(activity, 0).performLongClick();
        choose(0);
        choose(1);
        assertEquals("https://other.example/?q=alpha", started().getDataString());
    }

    @Test
    public void longPressMenusDeleteHistoryAndServeApps() {
        history("beta", GOOGLE, 1, 0);
        history("beta", "https://other/?q=%s", 2, 0);
        installApp("com.example.bear", "Bear", 1);
        drawer("Bear", 1, "com.example.bear", null);
        // With history not linked to engines, the two beta rows under different engines appear as
        // one suggestion.
        prefs().putBoolean("pref_link_history_to_engine", false).commit();
        MainActivity activity = start(stay());
        suggest(activity, "be", "0:beta 2:Bear");
        row(activity, 1).performLongClick();
        // The app row's third menu entry broadcasts a launcher shortcut whose target intent opens
        // the app.
        choose(2);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("com.example.bear", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getPackageName());

        row(activity, 0).performLongClick();
        choose(0);
        assertEquals("https://www.google.com/search?q=beta", started().getDataString());
        row(activity, 0).performLongClick();
        // Deleting from the single merged suggestion removes the rows under both engines, as the
        // zero count shows.
        choose(1);
        assertEquals(app.getString(R.string.toast_history_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(History.class, "beta"));
        suggest(activity, "be", "2:Bear");
    }

    // ---- 4. the quick-action button -------------------------------------------------------------

    @Test
    public void quickActionButtonRunsSlotsByGesture() {
        // Slot -2 (long press) adds quotes and slot -4 (swipe left) pastes; the tap slot is left
        // unset.
        slot(-2, 4, "quotes", new byte[0]);
        slot(-4, 4, "paste", new byte[0]);
        MainActivity activity = start(stay());
        ImageView button = activity.findViewById(R.id.mic);
        press(button, false);
        // With the box empty and no tap slot stored, a tap starts speech recognition.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started().getAction());
        type(activity, "x y");
        // Once the box holds text, the button shows the clear icon, and a tap then empties the
        // box.
        assertEquals(R.drawable.ic_action_clear, iconOf(button));
        press(button, true);
        assertEquals("\"x\" \"y\"", box(activity));
        press(button, false);
        assertEquals("", box(activity));
        assertEquals(R.drawable.ic_action_mic, iconOf(button));
        clipboard(activity).setPrimaryClip(ClipData.newPlainText("t", "pasted"));
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, down, 0, 0);
        // A 200-pixel move to the left counts as a swipe left, and the paste slot runs when the
        // finger lifts.
        touch(button, MotionEvent.ACTION_MOVE, down, -200, 0);
        touch(button, MotionEvent.ACTION_UP, down, -200, 0);
        assertEquals("pasted", box(activity));
        // A swipe that the window cancels leaves the next long press working.
        down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, down, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, down, -200, 0);
        // A cancelled swipe must not leave the gesture half-tracked; the long press that follows
        // still quotes the pasted text.
        touch(button, MotionEvent.ACTION_CANCEL, down, -200, 0);
        press(button, true);
        assertEquals("\"pasted\"", box(activity));
        // Under a theme without the search-box colours, the button takes the light one.
        QuickActionButton plain = new QuickActionButton(app.createConfigurationContext(app.getResources().getConfiguration()), null);
        assertEquals(app.getColor(R.color.search_box_background_light), ((ColorDrawable) plain.getBackground()).getColor());
    }

    @Test
    public void quickActionIconFollowsSlotAndSwipeDownRunsItsSlot() {
        slot(-3, 4, "paste", new byte[0]);
        MainActivity activity = start(stay());
        ImageView button = activity.findViewById(R.id.mic);
        clipboard(activity).setPrimaryClip(ClipData.newPlainText("t", "down"));
        long down = SystemClock.uptimeMillis();
        touch(button, MotionEvent.ACTION_DOWN, down, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, down, 0, 200);
        // While the finger is still down, the icon already previews the swipe-down slot's action.
        assertEquals(R.drawable.ic_action_paste, iconOf(button));
        touch(button, MotionEvent.ACTION_UP, down, 0, 200);
        assertEquals("down", box(activity));

        slot(-1, 4, "none", new byte[0]);
        // Re-setting the empty text after the tap slot changed makes the button pick its icon
        // again; a "none" slot shows a transparent icon.
        type(activity, "");
        assertEquals(android.R.color.transparent, iconOf(button));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // An engine slot with a stored 7x7 PNG shows that bitmap as the icon, so its width
        // identifies it.
        slot(-1, 0, GOOGLE, png.toByteArray());
        // The box passes through a non-empty text and back so that the icon is worked out again
        // after the new slot is stored.
        type(activity, "a");
        type(activity, "");
        assertEquals(7, ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
    }

    // ---- 5. built-in actions ---------------------------------------------------------------------

    @Test
    public void builtInActionsRunFromTheDrawer() {
        String[] commands = {"quotes", "copy", "cut", "paste", "share", "com.x/com.x.Send", "voice_input"};
        // Type 4 rows whose targets are command names or a package/class pair; their drawer
        // positions follow this array's order.
        for (String command : commands) drawer(command, 4, command, null);
        // The same provider is registered under a second authority so that the clip's content URI
        // below resolves to its text file.
        Robolectric.buildContentProvider(Contacts.class).create("com.example.notes");
        MainActivity activity = start(stay());
        type(activity, "a b");
        pick(activity, 0);
        String quoted = "\"a\" \"b\"";
        assertEquals(quoted, box(activity));
        pick(activity, 1);
        assertEquals(quoted, clipboard(activity).getPrimaryClip().getItemAt(0).getText().toString());
        pick(activity, 2);
        // Cut leaves the box empty and puts the quoted text on the clipboard.
        assertEquals("", box(activity));
        assertEquals(quoted, clipboard(activity).getPrimaryClip().getItemAt(0).getText().toString());
        clipboard(activity).setPrimaryClip(new ClipData("note", new String[] {"text/plain"},
                new ClipData.Item(Uri.parse("content://com.example.notes/1"))));
        pick(activity, 3);
        // A clip holding only a URI is pasted as the text read from that URI.
        assertEquals("from uri", box(activity));
        pick(activity, 4);
        // Share starts a chooser; the share intent itself sits in its EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("from uri", share.getStringExtra(Intent.EXTRA_TEXT));
        pick(activity, 5);
        Intent to = started();
        assertEquals("com.x/com.x.Send from uri", to.getComponent().flattenToString() + " " + to.getStringExtra(Intent.EXTRA_TEXT));
        pick(activity, 6);
        hear(activity, started(), "spoken");
        assertEquals("spoken", box(activity));
        // The voice input command only fills the box and starts no search afterwards.
        assertNull(started());
    }

    @Test
    public void voiceSearchSearchesTheResultOrFallsBack() {
        MainActivity activity = start(stay());
        ImageView button = activity.findViewById(R.id.mic);
        press(button, false);
        hear(activity, started(), "heard");
        // A result from the button's own recognition is searched at once with the default engine.
        assertEquals("https://www.google.com/search?q=heard", started().getDataString());
        type(activity, "");
        // From here on, starting an activity that nothing resolves fails, so the recognizer
        // request errors and a toast is shown.
        shadowOf(app).checkActivities(true);
        press(button, false);
        assertEquals(app.getString(R.string.error_voice_search), ShadowToast.getTextOfLatestToast());
        // Once the fallback package with a launcher activity is installed, a tap opens it instead.
        installApp("com.hound.android.app", "Hound", 1);
        press(button, false);
        assertEquals("com.hound.android.app", started().getComponent().getPackageName());
    }

    // ---- 6. incoming intents ----------------------------------------------------------------------

    @Test
    public void searchIntentFillsTheBoxAndOpensTheDrawer() {
        // Preference value 1 opens the drawer when a search intent arrives; value 2, set at the
        // end of the next test, opens it on a plain launch too.
        prefs().putInt("pref_open_drawer", 1).commit();
        MainActivity activity = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "from intent"));
        waitFor(() -> box(activity).equals("from intent"));
        assertTrue(drawerOpen(activity));
    }

    @Test
    public void intentModesAndOpenDrawerPreference() {
        slot(-1, 1, "com.example.tool", new byte[0]);
        installApp("com.example.tool", "Tool", 1);
        drawer("Google", 0, GOOGLE, null);
        drawer("Other", 0, "https://other.example/?q=%s", null);
        // Mode 1 opens the drawer, mode 2 runs the tap slot and finishes, and mode 5 selects the
        // engine at the given position.
        assertTrue(drawerOpen(start(launch().putExtra("mode", 1))));
        MainActivity slotRun = start(launch().putExtra("mode", 2));
        waitFor(slotRun::isFinishing);
        assertEquals("com.example.tool", started().getComponent().getPackageName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                stay().putExtra("mode", 5).putExtra("position", 1)).setup();
        MainActivity selected = controller.get();
        // This activity is built by hand to keep its controller for newIntent, so it repeats the
        // wait that start() performs.
        waitFor(() -> count(Favicon.class, null) > 0);
        assertEquals("https://other.example/?q=q", searchWith(selected, -1, "q").getDataString());
        // A shared text arriving at the running activity fills the box; with the drawer preference
        // unset, it stays closed.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared"));
        waitFor(() -> box(selected).equals("shared"));
        assertFalse(drawerOpen(selected));
        prefs().putInt("pref_open_drawer", 2).commit();
        assertTrue(drawerOpen(start(launch())));
    }

    // ---- 7. closing ------------------------------------------------------------------------------

    @Test
    public void tapBesideTheBarClosesTheOverlay() {
        MainActivity activity = start(launch());
        View space = activity.findViewById(R.id.space);
        // This touch lands 10 pixels from the space's left edge and leaves the overlay open; only
        // the touch at the centre closes it.
        touch(space, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 10 - space.getWidth() / 2f, 0);
        assertFalse(activity.isFinishing());
        touch(space, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 0, 0);
        assertTrue(activity.isFinishing());
    }
}
