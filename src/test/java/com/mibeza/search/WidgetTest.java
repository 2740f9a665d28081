/*
 * Robolectric tests of the search widget in all its sizes. Each test stores drawer items, the slot
 * -1 quick action and preferences, then creates or updates widgets through the shadow
 * AppWidgetManager and checks what the inflated widget views show. image, centre and menuShows
 * read ImageView bitmaps, and clickMode clicks a view and returns the mode extra of the
 * MainActivity intent it started. drawnCentre renders a drawable untinted for comparison, and
 * native graphics mode makes drawing, PNG encoding and pixel reads real, which the colour checks
 * rely on.
 */
package com.mibeza.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import app.storage.*;
import io.realm.Realm;

/** Job 1: the home-screen widgets of every size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Solid-colour PNG bytes for drawer-item icons and, Base64-encoded, for the widget image;
     * png(Color.GREEN, 10, 4) decodes back to a 10x4 bitmap.
     */
    static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Stores the quick action of slot -1 as SettingsActivity's saveQuickAction does. */
    private void saveSlotMinusOne(String command, byte[] icon) {
        Realm realm = AppUtils.getRealm(app);
        realm.beginTransaction();
        // Reuses the row at position -1 if present, so repeated calls in one test overwrite a
        // single quick action rather than adding more.
        DrawerItem item = realm.where(DrawerItem.class).equalTo("position", -1).findFirst();
        if (item == null) {
            item = new DrawerItem();
            item.setPosition(-1);
            // copyToRealm stores a copy and returns the stored object, so the setters below must
            // act on that object for the changes to be saved.
            item = realm.copyToRealm(item);
        }
        item.setIcon(icon);
        item.setType(4);
        item.setTitle(command);
        realm.commitTransaction();
        realm.close();
    }

    private Bitmap image(int widgetId, int viewId) {
        // Null when the view shows nothing; a drawable that is not a BitmapDrawable fails the
        // cast.
        Drawable drawable = ((ImageView) widgets.getViewFor(widgetId).findViewById(viewId)).getDrawable();
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    private int centre(int widgetId, int viewId) {
        Bitmap bitmap = image(widgetId, viewId);
        // Middle pixel, e.g. (4, 4) of an 8x8 icon; a view with no image throws
        // NullPointerException here.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int clickMode(int widgetId, int viewId) {
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        // Takes the intent that the click's pending intent started; if nothing started, it is null
        // and the next line throws.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra("mode", -99);
    }

    /** The centre of the icon drawn, untinted, into the widget's 48dp mic bitmap. */
    private int drawnCentre(int resId) {
        // 48 dp in pixels at the current density, e.g. 96 at xhdpi.
        int size = AppUtils.dpToPx(app, 48);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Drawable drawable = app.getDrawable(resId);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(size / 2, size / 2);
    }

    private boolean menuShows(int widgetId, int resId) {
        // sameAs needs equal size, config and pixels; the resource must be a BitmapDrawable or the
        // cast throws.
        return image(widgetId, R.id.widget_menu_button).sameAs(((BitmapDrawable) app.getDrawable(resId)).getBitmap());
    }

    @Test
    public void mainActivityUpdatesEverySizeWithRememberedEngineTintedMicAndClicks() {
        Class<?>[] sizes = {SearchWidgetProvider.class, SearchWidgetProvider3x1.class,
                SearchWidgetProvider4x1.class, SearchWidgetProvider5x1.class};
        int[] ids = new int[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            ids[i] = widgets.createWidget(sizes[i].asSubclass(SearchWidgetProvider.class), R.layout.widget);
        }
        DrawerItemRepository drawer = new DrawerItemRepository(app);
        // With remember-last on and last_opened 1, the menu button is expected to show the second
        // item's blue icon, counting from 0.
        drawer.addItem("Red", png(Color.RED, 8, 8), 0, "https://red.example/?q=%s", null, null);
        drawer.addItem("Blue", png(Color.BLUE, 8, 8), 0, "https://blue.example/?q=%s", null, null);
        saveSlotMinusOne("voice_search", new byte[0]);
        prefs.edit().putInt("pref_widget_style", 1).putInt("pref_widget_theme", 5)
                .putBoolean("pref_startup_remember_last_selected_item", true).putInt("last_opened", 1).commit();

        // setup() takes the activity from create through resume; idling the main looper then runs
        // posted work before any view is read.
        MainActivity.updateSearchWidgets(Robolectric.buildActivity(MainActivity.class).setup().get());
        ShadowLooper.idleMainLooper();
        // Empties the queue of started activities so each clickMode sees only the intent from its
        // own click.
        shadowOf(app).clearNextStartedActivities();

        for (int id : ids) {
            assertEquals(Color.BLUE, centre(id, R.id.widget_menu_button));
            assertEquals(Color.parseColor("#1976D2"), centre(id, R.id.widget_mic));
            assertEquals(4, clickMode(id, R.id.widget_search));
            assertEquals(1, clickMode(id, R.id.widget_menu_button));
            assertEquals(2, clickMode(id, R.id.widget_mic));
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void imageStyleIsScaledToTheWidgetWidthOnEachSizeChangeAndVendorResize() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = widgets.createWidget(SearchWidgetProvider.class, R.layout.widget);
        prefs.edit().putInt("pref_widget_style", 4)
                .putString("widget_image", Base64.encodeToString(png(Color.GREEN, 10, 4), Base64.DEFAULT)).commit();
        Bundle size = new Bundle();
        // Widths are in dp; at xhdpi (2 px per dp) portrait is expected to use the min width, 200
        // dp = 400 px, and landscape the max, 300 dp = 600 px.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        manager.updateAppWidgetOptions(id, size);
        assertEquals(400, image(id, R.id.widget_image).getWidth());
        // Only the width follows the widget: the height stays the source PNG's 4 px.
        assertEquals(4, image(id, R.id.widget_image).getHeight());

        // The vendor broadcast rebuilds the widget (seen by the new image) only when it names the
        // widget and its spans.
        prefs.edit().putString("widget_image", Base64.encodeToString(png(Color.GREEN, 10, 6), Base64.DEFAULT)).commit();
        // The stored image is now 10x6, so height 4 means the old views remain and 6 means the
        // widget was rebuilt.
        Intent resize = new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE")
                .putExtra("widgetId", id).putExtra("widgetspanx", 4).putExtra("widgetspany", 1);
        Intent noSpan = new Intent(resize);
        noSpan.removeExtra("widgetspanx");
        app.sendBroadcast(noSpan);
        ShadowLooper.idleMainLooper();
        assertEquals(4, image(id, R.id.widget_image).getHeight());
        app.sendBroadcast(resize);
        ShadowLooper.idleMainLooper();
        assertEquals(6, image(id, R.id.widget_image).getHeight());

        // Adds the land qualifier; the same options now give 300 dp × 2 = 600 px.
        RuntimeEnvironment.setQualifiers("+land");
        manager.updateAppWidgetOptions(id, size);
        assertEquals(600, image(id, R.id.widget_image).getWidth());
        // Other styles do not depend on the size: the widget is left as it is.
        prefs.edit().putInt("pref_widget_style", 0).commit();
        manager.updateAppWidgetOptions(id, size);
        assertEquals(600, image(id, R.id.widget_image).getWidth());
    }

    @Test
    public void menuAndMicIconsFollowStyleThemeAndStoredItems() {
        new DrawerItemRepository(app).addItem("Some app", png(Color.RED, 8, 8), 1, "com.example.app", null, null);
        // Not remembering, a first item that is no engine leaves the app icon; without slot -1
        // the plain style shows the theme's microphone untinted.
        int id = widgets.createWidget(SearchWidgetProvider.class, R.layout.widget);
        assertTrue(menuShows(id, R.drawable.ic_launcher_google_search));
        // drawnCentre draws ic_action_mic untinted at the widget's size, so equal centres show
        // that no tint was applied.
        assertEquals(drawnCentre(R.drawable.ic_action_mic), centre(id, R.id.widget_mic));

        prefs.edit().putInt("pref_widget_style", 2).commit();
        // Slot -1 set to none, with style 2, is expected to leave the mic view without a drawable.
        saveSlotMinusOne("none", new byte[0]);
        id = widgets.createWidget(SearchWidgetProvider.class, R.layout.widget);
        assertTrue(menuShows(id, R.drawable.google_logo_color));
        assertNull(image(id, R.id.widget_mic));

        prefs.edit().putInt("pref_widget_style", 3).putInt("pref_widget_theme", 1).commit();
        saveSlotMinusOne("paste", new byte[0]);
        id = widgets.createWidget(SearchWidgetProvider.class, R.layout.widget);
        assertTrue(menuShows(id, R.drawable.google_logo_white));
        assertEquals(drawnCentre(R.drawable.ic_action_paste_dark), centre(id, R.id.widget_mic));

        prefs.edit().putInt("pref_widget_theme", 14).commit();
        // An app command with a yellow stored icon: the mic is expected to show that icon itself.
        saveSlotMinusOne("com.example.app", png(Color.YELLOW, 8, 8));
        id = widgets.createWidget(SearchWidgetProvider.class, R.layout.widget);
        assertTrue(menuShows(id, R.drawable.google_logo_grey));
        assertEquals(Color.YELLOW, centre(id, R.id.widget_mic));

        // The transparent themes 13 and 14 tint the framed style's mic with the first two colours.
        String[] colours = app.getResources().getStringArray(R.array.theme_widget_values);
        // Back to voice_search, so the mic no longer shows the yellow app icon stored above.
        saveSlotMinusOne("voice_search", new byte[0]);
        for (int theme = 13; theme <= 14; theme++) {
            prefs.edit().putInt("pref_widget_style", 1).putInt("pref_widget_theme", theme).commit();
            id = widgets.createWidget(SearchWidgetProvider.class, R.layout.widget);
            assertEquals(Color.parseColor(colours[theme - 13]), centre(id, R.id.widget_mic));
        }
    }
}
