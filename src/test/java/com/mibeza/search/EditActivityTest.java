/*
 * Runs EditActivity with the same extras the drawer sends, position and type, and checks how it
 * fills, validates and returns an item. Tests change its fields, pick icon sources through the
 * shared DrawerTest.pick dialog helper, and then read the result intent or the icon's width.
 * Picker activities are answered by replaying their results, and IconPickerActivity is built from
 * the intent EditActivity started. The site-icon test drives the WebView's chrome client and
 * advances the looper's clock to reach the timeout.
 */
package com.mibeza.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.storage.*;
import io.realm.Realm;

/** EditActivity as the drawer starts it, for a new item (-10) and for a stored one. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    private EditActivity edit;

    private void open(int position, int type) {
        // Position -10 stands for a new item; any other value loads the stored item at that
        // position.
        Intent intent = new Intent(app, EditActivity.class).putExtra("position", position).putExtra("type", type);
        edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    private void enter(int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    private int iconSize() {
        // Icons are blank squares, so the displayed bitmap's width shows which source was used
        // last.
        return ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.icon_edit)).getDrawable()).getBitmap().getWidth();
    }

    /** Taps the icon and picks a source: image file, app icon, icon pack or site icon. */
    private void iconFrom(int source) {
        edit.findViewById(R.id.icon_edit).performClick();
        // The icon menu's rows are image file (0), app icon (1), icon pack (2) and site icon (3).
        DrawerTest.pick(source);
    }

    private ResolveInfo activity(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        // Registers an activity named pkg + ".Main"; the caller decides which intent it answers.
        info.activityInfo = pm.addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
        info.nonLocalizedLabel = label;
        return info;
    }

    private static Object field(Object item, String name) throws Exception {
        // Reads private fields of picker items by reflection, since the adapter exposes only the
        // objects.
        Field f = item.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(item);
    }

    @Test
    public void newSearchItemReturnsFieldsWithHttpsChosenBrowserAndIcon() {
        // An activity that answers https VIEW intents appears in the browser spinner under its
        // label.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://google.com")), activity("org.browser", "Browser X"));
        open(-10, 0);
        edit.findViewById(R.id.listButton_edit).performClick();
        // Row 2 of the preset list fills in the Wikipedia name and search URL.
        DrawerTest.pick(2);
        assertEquals("Wikipedia https://en.wikipedia.org/wiki/Special:Search?search=%s", text(R.id.name_edit) + " " + text(R.id.url_edit));

        Spinner browsers = edit.findViewById(R.id.browser_edit);
        // The spinner holds four entries, and the registered browser is entry 3.
        assertEquals(4, browsers.getCount());
        browsers.setSelection(3);
        enter(R.id.url_edit, "ex.example/?q=%s");
        enter(R.id.command_edit, "ex");
        MySeekBar size = edit.findViewById(R.id.icon_size_edit);
        // A touch at the bar's right end gives the largest size, 150%.
        size.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, size.getWidth(), 0, 0));
        assertEquals(edit.getString(R.string.edit_icon_size) + " : 150%", text(R.id.icon_size_text_edit));
        edit.onBackPressed();

        assertTrue(edit.isFinishing());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals("-10 Wikipedia https://ex.example/?q=%s/ org.browser%%%org.browser.Main ex",
                result.getIntExtra("position", 0) + " " + result.getStringExtra("name") + " " + result.getStringExtra("url")
                        + " " + result.getStringExtra("browser") + " " + result.getStringExtra("command"));
        byte[] icon = result.getByteArrayExtra("icon");
        // The returned icon is scaled to 48 dp whatever the source bitmap's size.
        assertEquals(AppUtils.dpToPx(app, 48), BitmapFactory.decodeByteArray(icon, 0, icon.length).getWidth());
    }

    @Test
    public void storedItemIsLoadedEmptyUrlStaysAndCancelLeavesWithoutResult() {
        new DrawerItemRepository(app).addItem("Wiki", DrawerTest.png(8), 3, "https://wiki.example/", "cct", "wk");
        open(0, 3);
        assertEquals("Wiki https://wiki.example/ wk", text(R.id.name_edit) + " " + text(R.id.url_edit) + " " + text(R.id.command_edit));
        // A stored "cct" browser shows as spinner entry 2.
        assertEquals(2, ((Spinner) edit.findViewById(R.id.browser_edit)).getSelectedItemPosition());

        // A URL of only a space counts as empty: back is refused with a toast and the activity
        // stays open.
        enter(R.id.url_edit, " ");
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.toast_url_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        shadowOf(edit).clickMenuItem(R.id.action_cancel);
        assertTrue(edit.isFinishing());
        // Cancel finishes with RESULT_CANCELED and no result intent, so the drawer receives
        // nothing to store.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertNull(shadowOf(edit).getResultIntent());
    }

    @Test
    public void iconComesFromPickedImageAppIconAndIconPack() throws Exception {
        open(-10, 3);
        iconFrom(0);
        Uri image = Uri.parse("content://org.files/icon.png");
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(DrawerTest.png(9)));
        // The picked image is read from the content stream registered under the returned URI,
        // giving the 9-pixel icon.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(9, iconSize());

        Realm realm = AppUtils.getRealm(app);
        realm.beginTransaction();
        // The app icon source lists indexed apps from Favicon rows, so an 11-pixel image stored
        // under "org.app" is what pick(0) chooses.
        realm.createObject(Favicon.class, "org.app").setImage(DrawerTest.png(11));
        realm.commitTransaction();
        realm.close();
        iconFrom(1);
        DrawerTest.pick(0);
        assertEquals(11, iconSize());

        // The app itself serves as the installed icon pack; its ic_quotes is picked from the grid.
        pm.addResolveInfoForIntent(new Intent("org.adw.launcher.THEMES"), activity(app.getPackageName(), "Pack"));
        iconFrom(2);
        DrawerTest.pick(0);
        IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
        IconPickerActivity icons = Robolectric.buildActivity(IconPickerActivity.class, picker.intent).setup().get();
        // The picker's grid is the first child of the content view.
        GridView grid = (GridView) ((ViewGroup) icons.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        while (!"ic_quotes".equals(field(grid.getAdapter().getItem(position), "resourceName"))) position++;
        // Asking for the view starts loading the drawable; the loop waits up to about five seconds
        // for drawableRef to be set before the click.
        grid.getAdapter().getView(position, null, grid);
        for (int i = 0; i < 250 && field(grid.getAdapter().getItem(position), "drawableRef") == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        grid.performItemClick(null, position, 0);
        // The picker returns the pack's package and resource name joined by "|".
        assertEquals(app.getPackageName() + "|ic_quotes", shadowOf(icons).getResultIntent().getStringExtra("selected_resource"));
        shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(icons).getResultIntent());
        assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_quotes).getWidth(), iconSize());
    }

    @Test
    public void siteIconLoadsFaviconOrTimesOutAfterTenSeconds() {
        // Site icon with an empty URL is refused with the empty-URL toast and nothing is loaded.
        open(-10, 0);
        iconFrom(3);
        assertEquals(edit.getString(R.string.toast_url_empty), ShadowToast.getTextOfLatestToast());

        enter(R.id.url_edit, "wiki.example/?s=%s");
        iconFrom(3);
        WebView web = edit.findViewById(R.id.webView);
        assertEquals("http://wiki.example/?s=a/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.progressBar).getVisibility());
        // Advancing the clock ten seconds with no icon ends the load with an error toast and hides
        // the progress bar.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(edit.getString(R.string.error_failed_to_load_image), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, edit.findViewById(R.id.progressBar).getVisibility());

        iconFrom(3);
        shadowOf(web).getWebChromeClient().onReceivedIcon(web, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        // A 16 % margin on each side.
        assertEquals(42, iconSize());
        assertEquals(View.GONE, edit.findViewById(R.id.progressBar).getVisibility());
    }
}
