/*
 * Tests SuggestionSettingsActivity's RecyclerView of four suggestion categories: dragging rows
 * changes an order saved as pref_suggestion_order0 to 3, each row's button sets a per-category
 * maximum through a number picker dialog, and the contacts row depends on whether its companion
 * package is installed. The helpers read list, set by open, and layout must rerun after each
 * change so view holders exist and show current values. One test builds MainActivity afterwards to
 * show the saved order and maximum decide the overlay's results.
 */
package com.mibeza.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.storage.AppUtils;
import app.storage.Favicon;
import app.storage.History;
import app.storage.SearchItem;
import io.realm.Realm;

/** SuggestionSettingsActivity: category order by drag, maxima by number picker. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionSettingsTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<SuggestionSettingsActivity> controller;
    /**
     * Set by open to the activity's list; every row helper reads it.
     */
    private RecyclerView list;

    private void open() {
        controller = Robolectric.buildActivity(SuggestionSettingsActivity.class).setup();
        list = controller.get().findViewById(R.id.recycler_view_suggestion);
        layout();
    }

    /**
     * Explicit measure and layout at 600 by 1200 px so all four rows get view holders; without it
     * findViewHolderForAdapterPosition has nothing to return.
     */
    private void layout() {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
    }

    private View row(int i) {
        // Throws a NullPointerException if the position has no laid-out holder.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private String text(int row, int id) {
        return ((TextView) row(row).findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private DraggableItemAdapter<RecyclerView.ViewHolder> adapter() {
        // The drag manager wraps the adapter; unwrapping reaches the app's DraggableItemAdapter so
        // drag callbacks can be called directly.
        return WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), DraggableItemAdapter.class);
    }

    /** Taps a row, sets its picker and presses OK; returns the picker's maximum. */
    private int setMax(int row, int value) {
        // The row button opens the maximum dialog; layout after OK rebinds rows so summaries show
        // the new value.
        row(row).findViewById(R.id.row_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView());
        picker.setValue(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        layout();
        return picker.getMaxValue();
    }

    /**
     * Same depth-first search as SettingsTest's find, fixed to NumberPicker, returning null when
     * there is none.
     */
    private static NumberPicker find(View v) {
        if (v instanceof NumberPicker) return (NumberPicker) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = find(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    @Test
    public void dragReordersAndSavesOrderUsedByOverlay() {
        open();
        // Start, move from 0 to 2, then finish with a drop, in that order, leaving keywords first,
        // apps second and history third.
        adapter().onItemDragStarted(0); // history moves below apps, as the drag manager does it
        adapter().onMoveItem(0, 2);
        adapter().onItemDragFinished(0, 2, true);
        layout();
        assertEquals("Search history", text(2, R.id.row_title));
        assertEquals(10, setMax(0, 0)); // keywords, now first; 0 keeps the overlay off the network
        assertEquals(0, prefs.getInt("pref_max_keywords_suggestions", -1));
        assertTrue(text(0, R.id.row_summary).endsWith(": 0"));

        // The order is saved when the activity is torn down; key i holds the category at position
        // i, so {1, 2, 0, 3} puts category 0, history, third.
        controller.pause().stop().destroy();
        int[] order = {1, 2, 0, 3};
        for (int i = 0; i < 4; i++) assertEquals(order[i], prefs.getInt("pref_suggestion_order" + i, -1));
        open();
        assertEquals("Apps", text(1, R.id.row_title));
        assertEquals("Search history", text(2, R.id.row_title));

        // With history unlinked from the engine, the query "no" matches both the history title and
        // the app label; the results follow the saved order and include no keyword rows since that
        // maximum is 0.
        prefs.edit().putBoolean("pref_link_history_to_engine", false).commit();
        Realm realm = AppUtils.getRealm(RuntimeEnvironment.getApplication());
        realm.beginTransaction();
        realm.createObject(History.class, 1L).setTitle("notes today");
        Favicon app = realm.createObject(Favicon.class, "com.example.notes");
        app.setUrl("Notes");
        // An empty image is enough for the app row to be listed.
        app.setImage(new byte[0]);
        realm.commitTransaction();
        realm.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.search)).setText("no");
        ShadowLooper.idleMainLooper();
        ListView results = main.findViewById(R.id.results);
        assertEquals(2, results.getCount());
        assertEquals(2, ((SearchItem) results.getItemAtPosition(0)).type); // app first
        assertEquals(0, ((SearchItem) results.getItemAtPosition(1)).type); // then history
    }

    @Test
    public void contactsWithoutCompanionOpensStorePage() {
        open();
        // Without the companion package the contacts row, position 3, warns it is missing; its
        // button opens the store page and finishes the activity.
        assertEquals(controller.get().getString(R.string.contacts_plugin_not_installed), text(3, R.id.row_summary));
        row(3).findViewById(R.id.row_button).performClick();
        assertEquals("market://details?id=com.mibeza.search.contacts",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertTrue(controller.get().isFinishing());

        // The contacts row's view, reused for history as the list recycles it, loses the red.
        RecyclerView.ViewHolder reused = list.findViewHolderForAdapterPosition(3);
        // Colour of the warning title, read before the holder is rebound.
        int red = ((TextView) reused.itemView.findViewById(R.id.row_title)).getCurrentTextColor();
        // Binding the same holder to position 0 must reset both title and summary colours,
        // otherwise a recycled row keeps the warning colour.
        list.getAdapter().bindViewHolder(reused, 0);
        assertNotEquals(red, ((TextView) reused.itemView.findViewById(R.id.row_title)).getCurrentTextColor());
        assertNotEquals(red, ((TextView) reused.itemView.findViewById(R.id.row_summary)).getCurrentTextColor());
    }

    @Test
    public void defaultsAndRangesWithCompanionInstalled() {
        // Installing the companion package makes the contacts row a normal category with its own
        // default and range.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.mibeza.search.contacts";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        open();
        String[] ids = controller.get().getResources().getStringArray(R.array.suggestion_category_id);
        // Per position, defaults 5, 5, 3, 3 and upper bounds 30, 10, 30, 30; setting each row to
        // its bound checks the picker range and the key pref_max_ plus the category id.
        int[] defaults = {5, 5, 3, 3}, ranges = {30, 10, 30, 30};
        for (int i = 0; i < 4; i++) {
            assertTrue(text(i, R.id.row_summary).endsWith(": " + defaults[i]));
            assertEquals(ranges[i], setMax(i, ranges[i]));
            assertEquals(ranges[i], prefs.getInt("pref_max_" + ids[i], 0));
        }
    }

    @Test
    public void dragStartsOnlyFromHandle() {
        open();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        // Row 1: half the handle's right edge lies inside the handle and 50 px past it lies
        // outside, both at mid height, so only the first may start a drag.
        int handleRight = holder.itemView.findViewById(R.id.drag_handle).getRight();
        int y = holder.itemView.getHeight() / 2;
        assertTrue(adapter().onCheckCanStartDrag(holder, 1, handleRight / 2, y));
        assertFalse(adapter().onCheckCanStartDrag(holder, 1, handleRight + 50, y));
    }
}
