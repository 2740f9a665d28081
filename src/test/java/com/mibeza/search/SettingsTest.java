/*
 * Drives SettingsActivity under Robolectric the way a user would: each test opens one settings
 * page, clicks preference rows in the page's list, answers the dialog that appears, then checks
 * stored preferences, summaries, posted notifications, started intents and Realm rows. The helpers
 * share the controller field, so open (or a direct build) must run before page, click or summary,
 * and the dialog helpers always act on the most recently shown dialog. The main looper is idled
 * after each click so posted work, dialogs and toasts exist before the asserts. Several tests then
 * build MainActivity or EditActivity to confirm that a setting reaches the overlay.
 */
package com.mibeza.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import app.storage.AppUtils;
import app.storage.DrawerItem;
import app.storage.DrawerItemRepository;
import app.storage.Favicon;
import app.storage.History;
import io.realm.Realm;

/** The settings pages of SettingsActivity, opened and clicked as the user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new instance for every test, so these fields read the application and default
     * preferences of the running test, and the values seen are only those written during it.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Assigned by open or directly by a test; page and every lookup through the activity read it,
     * so it must be set before them.
     */
    private ActivityController<SettingsActivity> controller;

    /**
     * EXTRA_SHOW_FRAGMENT names the page class so the activity shows that page instead of the
     * headers list; setup runs create through resume, and idling lets fragment transactions commit
     * before page searches the fragment manager.
     */
    private PreferenceFragment open(Class<?> page) {
        controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName())).setup();
        ShadowLooper.idleMainLooper();
        return page(page);
    }

    /**
     * Matches by class rather than by tag, so it also finds a page opened by clicking a header;
     * throwing AssertionError makes a missing page fail with the class in the message.
     */
    private PreferenceFragment page(Class<?> page) {
        for (Fragment f : controller.get().getFragmentManager().getFragments())
            if (page.isInstance(f)) return (PreferenceFragment) f;
        throw new AssertionError("no page " + page);
    }

    /** Clicks the preference's row in the page's list. */
    private static Preference click(PreferenceFragment page, String key) {
        // android.R.id.list is the ListView that PreferenceFragment shows; rows are found through
        // its adapter because a preference's position depends on the categories and rows around
        // it.
        ListView list = page.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Adapter items need not be Preferences and a preference may have no key, so the type
            // check comes first and key.equals is called on the non-null argument to avoid a
            // NullPointerException on a null key.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Going through performItemClick uses the list's item click route, as a tap on the
                // row would, rather than calling the preference directly.
                list.performItemClick(null, i, i);
                // Idling lets the dialog, toast or reposted notifications caused by the click
                // appear before the caller asserts.
                ShadowLooper.idleMainLooper();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static String summary(PreferenceFragment page, String key) {
        // A missing key or a null summary throws a NullPointerException, which fails the test.
        return page.findPreference(key).getSummary().toString();
    }

    private static AlertDialog dialog() {
        // ShadowDialog keeps the last shown dialog; the cast fails if that dialog is not an
        // androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int dialogItems() {
        // Number of choices in the latest dialog's list, for example 8 for the tap slot's action
        // menu.
        return dialog().getListView().getAdapter().getCount();
    }

    private static void pickItem(int position) {
        // Same click route as click, on the dialog's list; idling lets the dialog close and any
        // follow-up dialog or started activity appear.
        dialog().getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Sets the latest dialog's number picker and presses OK; returns the picker's maximum. */
    private static int pickNumber(int value) {
        // The picker is found by type in the dialog's decor view; if none exists find returns null
        // and setValue throws.
        NumberPicker picker = find(dialog().getWindow().getDecorView(), NumberPicker.class);
        picker.setValue(value);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Read after OK so tests can check the upper bound the page allowed, such as 50 for the
        // notification maximum.
        return picker.getMaxValue();
    }

    /**
     * Depth-first search that returns the first view of the type or null; tests use the null case
     * to treat an absent view, such as an ad banner, as hidden.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * A 4 by 4 ARGB bitmap encoded as PNG, so stored icons and picked images are real decodable
     * image data.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Minimal launcher entry: the package is set on both activityInfo and applicationInfo, and
     * nonLocalizedLabel gives the label without needing resources from that package.
     */
    private static ResolveInfo activityInfo(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.nonLocalizedLabel = label;
        return info;
    }

    /**
     * Only notifications still posted are returned, so the count drops when the app cancels them.
     */
    private java.util.List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The one drawer item stored for a quick-action slot. */
    private static DrawerItem slot(int position) {
        // Asserting a count of exactly one means replacing a slot's action must update or remove
        // the old DrawerItem rather than add a second row at that position.
        Realm realm = AppUtils.getRealm(RuntimeEnvironment.getApplication());
        assertEquals(1, realm.where(DrawerItem.class).equalTo("position", position).count());
        return realm.where(DrawerItem.class).equalTo("position", position).findFirst();
    }

    @Test
    public void headersOpenTheirPages() {
        // No fragment extra, so the headers list shows; the array below is in header order, so
        // clicking row i must open pages[i].
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        SettingsActivity activity = controller.get();
        ListView list = activity.findViewById(android.R.id.list);
        Class<?>[] pages = {SettingsActivity.SuggestionSettingsFragment.class,
                SettingsActivity.NotificationSettingsFragment.class, SettingsActivity.StartupSettingsFragment.class,
                SettingsActivity.ActionSettingsFragment.class, SettingsActivity.DisplaySettingsFragment.class,
                SettingsActivity.DataSettingsFragment.class, SettingsActivity.AboutSettingsFragment.class};
        for (int i = 0; i < pages.length; i++) {
            list.performItemClick(null, i, i);
            ShadowLooper.idleMainLooper();
            PreferenceFragment page = page(pages[i]);
            assertTrue(page.isVisible() && page.getPreferenceScreen().getPreferenceCount() > 0);
            // The first page has a row that starts another activity; its intent is read from the
            // shadow instead of being launched.
            if (i == 0) {
                click(page, "pref_suggest_item");
                assertEquals(SuggestionSettingsActivity.class.getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
            // Back returns from the page to the headers so the next pass clicks the next header.
            activity.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void notificationsPostCancelAndPickersRepost() {
        // Seven drawer items at positions 0 to 6, each with an icon, give the notification rows
        // content to show.
        Realm realm = AppUtils.getRealm(app);
        realm.beginTransaction();
        for (int i = 0; i < 7; i++) {
            DrawerItem item = new DrawerItem();
            item.setPosition(i);
            item.setIcon(png());
            realm.copyToRealm(item);
        }
        realm.commitTransaction();
        // The activity uses its own Realm instance, so this one is closed once the rows are
        // committed.
        realm.close();

        PreferenceFragment page = open(SettingsActivity.NotificationSettingsFragment.class);
        // Enabling posts a single notification while rows and maximum are at their defaults.
        click(page, "pref_enable_notification");
        assertEquals(app.getString(R.string.toast_notification_enabled), ShadowToast.getTextOfLatestToast());
        assertEquals(1, notifications().size());

        // With 5 per row the seven items need two rows, 7 / 5 rounded up, hence two notifications;
        // the picker's upper bound here is also 5.
        click(page, "pref_notification_rows");
        assertEquals(5, pickNumber(5));
        assertEquals(5, prefs.getInt("pref_notification_rows", 0));
        assertEquals("5", summary(page, "pref_notification_rows"));
        assertEquals(2, notifications().size()); // 7 bookmarks, 5 a row

        // The picker allows up to 50; setting 2 raises the count from 2 to 4, which matches seven
        // items at 2 per notification, 7 / 2 rounded up.
        click(page, "pref_notification_max");
        assertEquals(50, pickNumber(2));
        assertEquals(2, prefs.getInt("pref_notification_max", 0));
        assertEquals("2", summary(page, "pref_notification_max"));
        assertEquals(4, notifications().size());

        // Pinning reposts at PRIORITY_MAX; only the first posted notification is checked.
        click(page, "pref_notification_pin");
        assertEquals(Notification.PRIORITY_MAX, notifications().get(0).priority);

        // Turning the switch off cancels every posted notification.
        click(page, "pref_enable_notification");
        assertEquals(0, notifications().size());
    }

    @Test
    public void pickerWhileNotificationsAreOffStoresAndPostsNothing() {
        // One stored item means a repost would have content; notifications are off by default, so
        // the pick is saved but nothing may be posted.
        new DrawerItemRepository(app).addItem("Google", png(), 0, "https://www.google.com/search?q=%s", "", null);
        PreferenceFragment page = open(SettingsActivity.NotificationSettingsFragment.class);
        click(page, "pref_notification_rows");
        pickNumber(3);
        assertEquals(3, prefs.getInt("pref_notification_rows", 0));
        assertEquals(0, notifications().size());
    }

    @Test
    public void startupOpenDrawerChoiceIsStoredWithSummary() {
        PreferenceFragment page = open(SettingsActivity.StartupSettingsFragment.class);
        // Three choices; index 2 is the last entry of pref_open_drawer_entries, and the preference
        // stores the index as an int, not the entry text.
        click(page, "pref_open_drawer");
        assertEquals(3, dialogItems());
        pickItem(2);
        assertEquals(2, prefs.getInt("pref_open_drawer", 0));
        String always = app.getResources().getStringArray(R.array.pref_open_drawer_entries)[2];
        assertEquals(always, summary(page, "pref_open_drawer"));
        // Pausing and resuming checks that the summary is rebuilt from the stored value and does
        // not reset.
        controller.pause().resume();
        assertEquals(always, summary(page, "pref_open_drawer"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty()); // no widget refresh without a widget change
    }

    @Test
    public void quickActionBookmarkThroughEditorIsRunByOverlayButton() {
        // The tap slot's menu has 8 choices; picking Bookmark starts EditActivity for a result
        // with position -1, the tap slot, and type 3.
        PreferenceFragment page = open(SettingsActivity.ActionSettingsFragment.class);
        SettingsActivity activity = controller.get();
        click(page, "pref_quick_action");
        assertEquals(8, dialogItems());
        pickItem(6); // Bookmark
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(-1, editor.getIntExtra("position", 0));
        assertEquals(3, editor.getIntExtra("type", 0));

        // The editor is filled and closed with back, whose result intent the test then delivers to
        // SettingsActivity by hand, since the two activities are built separately.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, editor).setup().get();
        ((EditText) edit.findViewById(R.id.name_edit)).setText("Example");
        ((EditText) edit.findViewById(R.id.url_edit)).setText("https://example.com/");
        edit.onBackPressed();
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals("Example", summary(page, "pref_quick_action"));
        // The summary shows the entered name while the stored row holds type 3 and keeps the URL
        // in its title field.
        assertEquals(3, slot(-1).getType());
        assertEquals("https://example.com/", slot(-1).getTitle());

        // A down and an up at the same point 10 ms apart is a tap on the mic view, which must run
        // the tap slot's action and start a view of the stored URL.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View mic = main.findViewById(R.id.mic);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.com/", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void quickActionSlotsShowDefaultsAndReplaceTheirItem() {
        // Before any DrawerItem exists the tap slot shows voice search and the swipe-left slot
        // shows none.
        PreferenceFragment page = open(SettingsActivity.ActionSettingsFragment.class);
        String none = app.getString(R.string.dialog_add_action_none);
        assertEquals(app.getString(R.string.dialog_add_action_voice_search), summary(page, "pref_quick_action"));
        assertEquals(none, summary(page, "pref_quick_action_swipe_left"));

        click(page, "pref_quick_action_swipe_left");
        // The swipe slot's menu has 6 choices; item 4 opens a second list of 8 actions, in which
        // item 1 is Paste.
        assertEquals(6, dialogItems());
        pickItem(4); // Action
        assertEquals(8, dialogItems());
        pickItem(1); // Paste
        assertEquals(app.getString(R.string.dialog_add_action_paste), summary(page, "pref_quick_action_swipe_left"));
        // Reopening the slot and choosing item 5 sets None, replacing the Paste choice.
        click(page, "pref_quick_action_swipe_left");
        pickItem(5); // None

        // None is kept as a row of type 4 titled "none" at position -4, not as a deletion, and
        // slot asserts only that one row remains.
        assertEquals(4, slot(-4).getType());
        assertEquals("none", slot(-4).getTitle());
        controller.pause().resume();
        assertEquals(none, summary(page, "pref_quick_action_swipe_left"));
    }

    @Test
    public void displayMicStyleAndWidgetBackgroundImage() {
        PreferenceFragment page = open(SettingsActivity.DisplaySettingsFragment.class);
        SettingsActivity activity = controller.get();
        // Choosing style 1 stores it, shows its name, and puts themeChanged in the activity's
        // result so the caller knows to rebuild.
        click(page, "pref_mic_style");
        pickItem(1);
        assertEquals(1, prefs.getInt("pref_mic_style", 0));
        assertEquals(app.getString(R.string.pref_mic_style_google_now), summary(page, "pref_mic_style"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("themeChanged", false));

        // Five preview rows; the check marks the stored style, 0 by default, and the last row is
        // the background image picker.
        click(page, "pref_widget_style");
        ListView previews = dialog().getListView();
        assertEquals(5, previews.getCount());
        for (int i = 0; i < 5; i++) {
            CheckedTextView check = previews.getAdapter().getView(i, null, previews).findViewById(R.id.check);
            assertEquals(i == 0, check.isChecked());
            if (i == 4) assertEquals(app.getString(R.string.pick_background_image), check.getText().toString());
        }
        // The image row starts ACTION_OPEN_DOCUMENT; the returned content URI is backed by the
        // shadow resolver with the 4 by 4 PNG.
        pickItem(4);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri image = Uri.parse("content://images/bg.png");
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(4, prefs.getInt("pref_widget_style", 0));
        // The picked image is stored Base64 encoded under widget_image, scaled from 4 by 4 to the
        // screen width by 64 dp.
        byte[] stored = Base64.decode(prefs.getString("widget_image", ""), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, bmp.getWidth());
        assertEquals(AppUtils.dpToPx(app, 64), bmp.getHeight());

        // Widget update broadcasts are sent on pause, not when the style is picked.
        controller.pause();
        assertEquals(4, shadowOf(app).getBroadcastIntents().size()); // one update per widget size
    }

    @Test
    public void themeSettingChangeRecreatesOverlay() {
        // The settings button starts SettingsActivity for a result; settings is built from that
        // same intent plus the display page extra, so its result can be returned to that request.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainActivity first = main.get();
        first.findViewById(R.id.settingsButton).performClick();
        Intent settings = shadowOf(first).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(settings).putExtra(
                PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.DisplaySettingsFragment.class.getName())).setup();
        ShadowLooper.idleMainLooper();
        // The switch defaults to true, so reading false with a default of true proves the click
        // wrote false.
        click(page(SettingsActivity.DisplaySettingsFragment.class), "pref_transparent");
        assertFalse(prefs.getBoolean("pref_transparent", true));
        shadowOf(first).receiveResult(settings, Activity.RESULT_OK, shadowOf(controller.get()).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Receiving the result with the theme change makes MainActivity recreate, so the
        // controller now holds a new instance.
        assertNotSame(first, main.get());
    }

    @Test
    public void dataClearsHistoryAndRefreshesApps() throws Exception {
        Realm realm = AppUtils.getRealm(app);
        realm.beginTransaction();
        // One history row, plus one Favicon keyed by a package that is not installed; the asserts
        // below read the label from the url field and the package from title.
        realm.createObject(History.class, 1L).setTitle("old query");
        realm.createObject(Favicon.class, "com.example.gone").setUrl("Gone");
        realm.commitTransaction();
        // The only launcher entry present is the notes package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER), activityInfo("com.example.notes", "Notes"));

        PreferenceFragment page = open(SettingsActivity.DataSettingsFragment.class);
        click(page, "pref_clear_history");
        assertEquals(0, realm.where(History.class).count());
        assertEquals(app.getString(R.string.history_cleared), ShadowToast.getTextOfLatestToast());

        click(page, "pref_refresh_app_database");
        assertEquals(app.getString(R.string.toast_app_database_refreshed), ShadowToast.getTextOfLatestToast());
        Favicon notes = null;
        // The refresh completes off the main thread, so this polls up to 250 times at 20 ms, about
        // 5 seconds, for the new row.
        for (int i = 0; i < 250 && notes == null; i++) {
            Thread.sleep(20);
            notes = realm.where(Favicon.class).equalTo("title", "com.example.notes").findFirst();
        }
        assertEquals("Notes", notes.getUrl());
        // The row for the package that has no launcher entry must be removed by the refresh.
        assertNull(realm.where(Favicon.class).equalTo("title", "com.example.gone").findFirst());
        realm.close();
    }

    @Test
    public void aboutLicenceRateUpgradeAndVersion() throws Exception {
        PreferenceFragment page = open(SettingsActivity.AboutSettingsFragment.class);
        SettingsActivity activity = controller.get();
        assertEquals("2.0.0", summary(page, "pref_version"));

        // The licence dialog holds a WebView loading the bundled asset, and the asset must be
        // non-empty.
        click(page, "pref_license");
        WebView licence = find(dialog().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/license.html", shadowOf(licence).getLastLoadedUrl());
        assertTrue(app.getAssets().open("license.html").available() > 0);

        // With activity checking off, starting the store intent succeeds even though nothing
        // resolves it.
        click(page, "pref_rate_app");
        assertEquals("market://details?id=com.mibeza.search", shadowOf(activity).getNextStartedActivity().getDataString());
        String web = "https://play.google.com/store/apps/details?id=com.mibeza.search";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), activityInfo("com.example.browser", "Browser"));
        // With checking on and only the web URL resolvable, the store intent fails and the page
        // must fall back to the web address.
        shadowOf(app).checkActivities(true); // no store app: the web page opens
        click(page, "pref_rate_app");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        // With no owned purchase the upgrade click shows no toast, keeps the activity open and
        // leaves the row enabled.
        click(page, "pref_upgrade"); // the stand-in answers unpaid: nothing unlocks
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(page.findPreference("pref_upgrade").isEnabled());
    }

    @Test
    public void adsBannerShownUnpaidAndHiddenWithPremium() {
        // Position -10 with type 3 opens EditActivity as a new bookmark editor.
        Intent newBookmark = new Intent().putExtra("position", -10).putExtra("type", 3);
        for (boolean premium : new boolean[]{false, true}) {
            // Owned purchases are set per pass, null meaning none; finally clears them so later
            // tests start with none.
            BillingClient.setOwnedPurchasesForTest(premium ? Collections.singletonList(new Purchase("premium", true)) : null);
            try {
                open(SettingsActivity.AboutSettingsFragment.class);
                EditActivity edit = Robolectric.buildActivity(EditActivity.class, newBookmark).setup().get();
                ShadowLooper.idleMainLooper();
                AdView settingsAd = find(controller.get().getWindow().getDecorView(), AdView.class);
                AdView editAd = find(edit.getWindow().getDecorView(), AdView.class);
                // An absent AdView counts as hidden, as does one not VISIBLE, so the banner must
                // show only in the unpaid pass.
                assertEquals(premium, settingsAd == null || settingsAd.getVisibility() != View.VISIBLE);
                assertEquals(premium, editAd == null || editAd.getVisibility() != View.VISIBLE);
            } finally {
                BillingClient.setOwnedPurchasesForTest(null);
            }
        }
    }
}
