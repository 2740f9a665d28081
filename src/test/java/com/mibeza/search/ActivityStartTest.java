/*
 * Builds each secondary screen with Robolectric's setup, which runs create, start and resume, and
 * checks the views or the outcome it must show. These are the settings headers, the suggestion
 * category rows, the add-engine editor, an empty icon grid, and the custom tab screen's
 * toast-and-finish path when no browser offers Custom Tabs.
 */
package com.mibeza.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Each activity opens with its main views.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    @Test
    public void settingsListsSevenHeaders() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Drains posted work so the header list is complete before it is counted.
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void suggestionSettingsShowsFourCategoriesInDefaultOrder() {
        SuggestionSettingsActivity activity = Robolectric.buildActivity(SuggestionSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_suggestion);
        // Measuring and laying out creates the row views. Without this step,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 600, 1200);
        assertEquals(4, list.getAdapter().getItemCount());
        String[] names = activity.getResources().getStringArray(R.array.suggestion_category);
        // Row i must show the i-th string of suggestion_category, which fixes the default order.
        for (int i = 0; i < 4; i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(names[i], title.getText().toString());
        }
    }

    @Test
    public void editorOpensForNewSearchEngine() {
        // These extras open the editor in add mode, as the title check below confirms.
        Intent intent = new Intent().putExtra("position", -10).putExtra("type", 0);
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.action_add), activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.url_edit).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_edit).getVisibility());
        assertEquals(activity.getString(R.string.edit_url_search),
                ((TextView) activity.findViewById(R.id.url_text)).getText().toString());
    }

    @Test
    public void iconPickerForMissingPackageShowsEmptyGrid() {
        // No such package is installed, so the picker has nothing to load and its grid, the first
        // child of the content view, stays empty.
        Intent intent = new Intent().putExtra("package", "com.example.missing.iconpack");
        IconPickerActivity activity = Robolectric.buildActivity(IconPickerActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        GridView grid = (GridView) content.getChildAt(0);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void customTabWithoutCustomTabsBrowserToastsAndFinishes() {
        // No browser is installed here, so no Custom Tabs package is found. The screen must then
        // show the error toast and finish during setup.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        CustomTabActivity activity = Robolectric.buildActivity(CustomTabActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_chrome_custom_tabs), ShadowToast.getTextOfLatestToast());
    }
}
