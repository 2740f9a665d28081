/*
 * Drives two features end to end. For custom tabs, it fakes a browser package whose service binds
 * to an in-process CustomTabsService that counts warmup and session calls. It then searches from
 * the overlay and follows the started CustomTabActivity to the browser intent. For icon packs, it
 * registers fake packs backed by prebuilt APK resources and checks pack discovery, appfilter
 * parsing from three sources, and picking an icon through the editor and IconPickerActivity.
 */
package com.mibeza.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.*;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.*;

import java.io.File;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import app.storage.DrawerItemRepository;
/** Jobs 4 and 5: pages opened in a custom tab, and icon packs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomTabAndIconPackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The browser's side of the connection: counts the calls the app makes on it. */
    static class BrowserTabsService extends CustomTabsService {
        /**
         * Read by the test after CustomTabActivity has bound to the service and set up its tab.
         */
        int warmups;
        int sessions;

        @Override protected boolean warmup(long flags) { warmups++; return true; }
        @Override protected boolean newSession(CustomTabsSessionToken token) { sessions++; return true; }
        /**
         * The remaining overrides return fixed values; only warmup and newSession are counted.
         */
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken t, Uri u, Bundle b, List<Bundle> l) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken t, Bundle b) { return true; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken t, Uri u) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken t, String m, Bundle b) { return 0; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken t, int r, Uri u, Bundle b) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken t, Uri u, int p, Bundle b) { return false; }
    }

    /** Installs a browser for http and https links; with tabs, it also offers the service. */
    private BrowserTabsService installBrowser(String packageName, boolean tabs) {
        // One filter covers both schemes, and the default category lets implicit view intents
        // match it.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        ReceiversTest.install(packageName, "Browser", ".Browser", web);
        if (!tabs) return null;
        ComponentName service = new ComponentName(packageName, packageName + ".TabsService");
        // Registers the service and makes it answer the connection action, which is the query that
        // CustomTabsHelper resolves.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        BrowserTabsService browser = new BrowserTabsService();
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        // Binding with this intent hands back the fake service's binder, so the app's connection
        // talks to the counted instance directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, browser.onBind(bind));
        return browser;
    }

    /** Types the text in the overlay and presses search on the keyboard; returns what it started. */
    private Intent searchFromOverlay(String text, String browserChoice) {
        prefs.edit().putInt("pref_max_keywords_suggestions", 0).commit();
        // The engine's template takes the query at %s. browserChoice is passed through as given,
        // the value cct or null in these tests.
        new DrawerItemRepository(app).addItem("Example", WidgetTest.png(Color.GREEN, 8, 8), 0,
                "https://search.example/?q=%s", browserChoice, null);
        MainActivity overlay = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText box = overlay.findViewById(R.id.search);
        box.setText(text);
        // Acts like the keyboard's search key, the path that builds the URL and starts an
        // activity.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
        // Returns only the first started activity; any later starts stay queued.
        return shadowOf(overlay).getNextStartedActivity();
    }

    @Test
    public void overlayOpensTheResultInATabOfTheBrowserThatOffersIt() {
        BrowserTabsService browser = installBrowser("com.example.browser", true);
        // This theme setting must show up as the tab's toolbar colour, which is checked against
        // search_box_background_dark below.
        prefs.edit().putInt("pref_search_bar_theme", 1).commit();
        // With cct, the result goes through CustomTabActivity rather than a plain view intent, and
        // cats fills the %s of the template.
        Intent opened = searchFromOverlay("cats", "cct");
        assertEquals(CustomTabActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://search.example/?q=cats", opened.getDataString());

        ActivityController<CustomTabActivity> controller = Robolectric.buildActivity(CustomTabActivity.class, opened).setup();
        // Draining the looper lets the binding and the connection callback run, after which warmup
        // and newSession have each been called once.
        ShadowLooper.idleMainLooper();
        assertEquals(1, browser.warmups);
        assertEquals(1, browser.sessions);
        Intent tab = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://search.example/?q=cats", tab.getDataString());
        // The tab targets the only installed browser that offers the service.
        assertEquals("com.example.browser", tab.getPackage());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(app.getColor(R.color.search_box_background_dark), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Destroying the activity must unbind exactly the one connection it made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void overlayUsesTabsForThePreferenceWhenTheEngineNamesNoBrowser() {
        // With no browser choice and the preference unset, the overlay starts a plain view intent
        // with no component, for any handler of the URL.
        Intent opened = searchFromOverlay("dogs", null);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertNull(opened.getComponent());

        prefs.edit().putBoolean("pref_enable_chrome_custom_tabs", true).commit();
        opened = searchFromOverlay("dogs", null);
        // Each call adds another engine, but the only change that matters is the preference now
        // being on.
        assertEquals(CustomTabActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * Installs a test icon pack (src/test/iconpacks/NAME, built to an APK) found through this
     * filter, with the APK's resources as the package's resources.
     */
    private void installIconPack(String apk, String packageName, IntentFilter filter) throws Exception {
        // The pack is found through whatever filter is given, either a theme action or a category.
        ReceiversTest.install(packageName, "Pack", ".Theme", filter);
        AssetManager assets = new AssetManager();
        // Loads the prebuilt APK from the test resources into a new AssetManager, so its assets,
        // XML and arrays resolve as the pack's own.
        assets.addAssetPath(new File(getClass().getResource("/iconpacks/" + apk + ".apk").toURI()).getPath());
        Resources own = app.getResources();
        // Maps the package name to these resources, reusing the app's display metrics and
        // configuration so that density matches.
        ShadowPackageManager.resources.put(packageName, new Resources(assets, own.getDisplayMetrics(), own.getConfiguration()));
    }

    /**
     * Builds the expected appfilter map from key and drawable pairs. Each key is package/class,
     * split with a limit of -1 so a trailing slash keeps an empty class name; for example,
     * com.example.solo/ gives an empty class.
     */
    private static Map<ComponentName, String> filter(String... keysAndDrawables) {
        Map<ComponentName, String> map = new HashMap<>();
        for (int i = 0; i < keysAndDrawables.length; i += 2) {
            String[] key = keysAndDrawables[i].split("/", -1);
            map.put(new ComponentName(key[0], key[1]), keysAndDrawables[i + 1]);
        }
        return map;
    }

    @Test
    public void iconPackIconIsPickedFromTheEditorAndReturnedAsABitmap() throws Exception {
        installIconPack("assets", "com.example.iconpack", new IntentFilter("org.adw.launcher.THEMES"));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("position", -10).putExtra("type", 0)).setup().get();
        // Tapping the icon opens a dialog of icon sources, and choosing item 2 opens the list of
        // icon packs.
        editor.findViewById(R.id.icon_edit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        ListView packs = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, packs.getAdapter().getCount());
        packs.performItemClick(null, 0, 0);
        // Choosing the pack starts IconPickerActivity for a result. The request is kept so the
        // answer can be fed back to the editor later.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();

        // The grid holds each drawable of the pack's appfilter that the pack has, once.
        IconPickerActivity picker = Robolectric.buildActivity(IconPickerActivity.class, request.intent).setup().get();
        GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The appfilter names notes_icon twice, maps_icon once and missing_icon, which the pack
        // lacks. That leaves two cells, notes_icon and maps_icon.
        assertEquals(2, grid.getAdapter().getCount());
        // An exact 480 by 800 measure and layout creates the grid's child views.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        int blue = -1;
        // Icons load off the main thread. The loop polls up to 250 times, 20 ms apart, and drains
        // the looper each time until some cell shows a bitmap whose pixel at 8,8 is blue.
        for (int i = 0; i < 250 && blue < 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (int j = 0; j < grid.getChildCount(); j++) {
                Drawable icon = ((ImageView) grid.getChildAt(j)).getDrawable();
                if (icon != null && ((BitmapDrawable) icon).getBitmap().getPixel(8, 8) == Color.BLUE) blue = j;
            }
        }
        grid.performItemClick(grid.getChildAt(blue), blue, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        // The result names the chosen resource as package|drawable.
        assertEquals("com.example.iconpack|maps_icon", picked.getStringExtra("selected_resource"));

        // Feeding the result back must make the editor load that drawable and show it as a bitmap.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, picked);
        Drawable shown = ((ImageView) editor.findViewById(R.id.icon_edit)).getDrawable();
        assertEquals(Color.BLUE, ((BitmapDrawable) shown).getBitmap().getPixel(8, 8));

        // A tap before the icon has loaded still returns it, drawn to a bitmap when it is a shape.
        installIconPack("xml", "com.example.iconpack.xml", new IntentFilter("com.gau.go.launcherex.theme"));
        picker = Robolectric.buildActivity(IconPickerActivity.class,
                new Intent(app, IconPickerActivity.class).putExtra("package", "com.example.iconpack.xml")).create().get();
        grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // A tap at position 0 with no view, the case where nothing has been shown in that cell.
        grid.performItemClick(null, 0, 0);
        Bitmap bitmap = shadowOf(picker).getResultIntent().getParcelableExtra("bitmap");
        assertEquals(Color.RED, bitmap.getPixel(4, 4));
    }

    @Test
    public void packsAreFoundByThemeActionOrCategoryAndTheirAppFilterReadFromAssetXmlOrArray() throws Exception {
        installIconPack("assets", "com.example.iconpack", new IntentFilter("org.adw.launcher.THEMES"));
        installIconPack("xml", "com.example.iconpack.xml", new IntentFilter("com.gau.go.launcherex.theme"));
        IntentFilter byCategory = new IntentFilter(Intent.ACTION_MAIN);
        byCategory.addCategory("com.teslacoilsw.launcher.THEME");
        installIconPack("array", "com.example.iconpack.array", byCategory);
        // A browser without tabs is a package that is not an icon pack, so it must not appear
        // among the packs.
        installBrowser("com.example.browser", false);
        // The returned map's keys are the pack packages, and all three discovery routes count.
        assertEquals(new HashSet<>(Arrays.asList("com.example.iconpack", "com.example.iconpack.xml", "com.example.iconpack.array")),
                IconPackLoader.findInstalledIconPacks(app).keySet());

        // Only well-formed ComponentInfo{...} items with a drawable count; keys are lowercased
        // and a later item replaces an earlier one.
        assertEquals(filter("com.example.notes/com.example.notes.main", "notes_icon",
                        "com.example.maps/com.example.maps.main", "maps_icon",
                        "com.example.solo/", "notes_icon",
                        "com.example.gone/com.example.gone.main", "missing_icon"),
                IconPackLoader.loadAppFilter(app, "com.example.iconpack"));
        // Without the asset, the XML resource wins over the string array.
        assertEquals(filter("com.example.notes/com.example.notes.main", "notes_icon"),
                IconPackLoader.loadAppFilter(app, "com.example.iconpack.xml"));
        // Array entries name drawables with _ for dots: a whole-name key, and a package/class key
        // when the name splits at its last dot.
        assertEquals(filter("com.example.notes.main/", "Com_Example_Notes_Main",
                        "com.example.notes/com.example.notes.main", "Com_Example_Notes_Main",
                        "nodots/", "nodots", ".leading/", "_leading", "trailing./", "trailing_"),
                IconPackLoader.loadAppFilter(app, "com.example.iconpack.array"));
        // The name Default gives null, not an empty map, and so does a package that is not
        // installed.
        assertNull(IconPackLoader.loadAppFilter(app, "Default"));
        assertNull(IconPackLoader.loadAppFilter(app, "com.example.notinstalled"));
    }
}
