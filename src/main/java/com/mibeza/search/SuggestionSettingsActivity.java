/*
 * Lets the user reorder the suggestion categories by dragging and set how many results each
 * category may show. Order and limits live in default SharedPreferences: the key
 * pref_suggestion_order plus a row number holds the category index shown in that row, and
 * pref_max_ plus a category id holds that category's limit. SuggestionAdapter loads both when it
 * is created. CategoryViewHolder opens a NumberPicker dialog through showMaxPicker, whose OK
 * button writes the limit back at once, and onDestroy writes the current row order. The contacts
 * category can only be edited when the companion contacts package is installed; otherwise tapping
 * it opens its store page.
 */
package com.mibeza.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SuggestionSettingsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter wrappedAdapter;
    private RecyclerViewDragDropManager dragDropManager;
    private SuggestionAdapter adapter;
    private SharedPreferences prefs;

    /**
     * One category row. id is the category's index into the suggestion_category arrays, not its
     * row, and stays fixed while rows move.
     */
    private class SuggestionItem {

        private int id;
        private String title;
        private int maxValue;
        private boolean enabled;

        private SuggestionItem(int id, String title, int maxValue, boolean enabled) {
            this.id = id;
            this.title = title;
            this.maxValue = maxValue;
            this.enabled = enabled;
        }

        private int getId() {
            return id;
        }

        private int getMaxValue() {
            return maxValue;
        }

        private String getTitle() {
            return title;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private void setMaxValue(int maxValue) {
            this.maxValue = maxValue;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that is the only
     * path that returns false.
     */
    protected static boolean isContactsPluginInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo("com.mibeza.search.contacts", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        recyclerView = findViewById(R.id.recycler_view_suggestion);
        layoutManager = new LinearLayoutManager(this);

        dragDropManager = new RecyclerViewDragDropManager();

        adapter = new SuggestionAdapter();
        // The drag manager wraps the real adapter. The wrapper goes on the RecyclerView, while
        // adapter stays the reference used for data, updates and saving.
        wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);

        final RefactoredDefaultItemAnimator animator = new RefactoredDefaultItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setItemAnimator(animator);

        Drawable divider = ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null);
        recyclerView.addItemDecoration(new SimpleListDividerDecorator(divider, true));

        // Attached last, after the layout manager, the wrapped adapter and the animator are set.
        dragDropManager.attachRecyclerView(recyclerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }

    @Override
    public void onDestroy() {
        // Saves the row order before the adapter is cleared below, with row i storing its category
        // index. Example: after the category at index 2 is dragged to the top,
        // pref_suggestion_order0 holds 2.
        SharedPreferences.Editor edit = prefs.edit();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            edit.putInt("pref_suggestion_order" + i, (int) adapter.getItemId(i));
        }
        edit.apply();

        // Releases the drag manager first, then the RecyclerView's animator and adapter, then the
        // wrapper chain, nulling each reference afterwards.
        if (dragDropManager != null) {
            dragDropManager.release();
            dragDropManager = null;
        }

        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }

        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
            wrappedAdapter = null;
        }

        adapter = null;
        layoutManager = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home) {
            // The up arrow behaves like the back button.
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Ends any drag in progress so that none is left half finished when the activity leaves
        // the foreground.
        dragDropManager.cancelDrag();

        super.onPause();
    }

    private class SuggestionAdapter extends RecyclerView.Adapter<SuggestionSettingsActivity.CategoryViewHolder>
            implements DraggableItemAdapter<SuggestionSettingsActivity.CategoryViewHolder> {

        /**
         * Rows in display order. idToPosition is filled during binding and maps a category index
         * to the row it was last bound at.
         */
        private ArrayList<SuggestionItem> items;
        private ArrayMap<Integer, Integer> idToPosition = new ArrayMap<>();

        public SuggestionAdapter() {
            String[] rawCategoryArray = getResources().getStringArray(R.array.suggestion_category);
            String[] rawCategoryIdArray = getResources().getStringArray(R.array.suggestion_category_id);
            items = new ArrayList<>();
            for (int i = 0; i < rawCategoryArray.length; i++) {
                SuggestionItem item;
                // Row i reads which category it shows and defaults to i, so with no saved order
                // the rows follow the array order. Example: if pref_suggestion_order0 is 2, row 0
                // shows the category at index 2 and reads its limit from pref_max_ plus that
                // category's id.
                int index = prefs.getInt("pref_suggestion_order" + i, i);
                // Default limits are 3 for apps and contacts and 5 for any other id; contacts is
                // enabled only when the plugin package is installed.
                switch (rawCategoryIdArray[index]) {
                    case "apps":
                        item = new SuggestionItem(index, rawCategoryArray[index],
                                prefs.getInt("pref_max_" + rawCategoryIdArray[index], 3), true);
                        break;
                    case "contacts":
                        item = new SuggestionItem(index, rawCategoryArray[index],
                                prefs.getInt("pref_max_" + rawCategoryIdArray[index], 3), SuggestionSettingsActivity.isContactsPluginInstalled(SuggestionSettingsActivity.this));
                        break;
                    default:
                        item = new SuggestionItem(index, rawCategoryArray[index],
                                prefs.getInt("pref_max_" + rawCategoryIdArray[index], 5), true);
                }
                items.add(item);
            }
            // Ids are category indexes, which stay with a category however the rows move.
            setHasStableIds(true);
        }

        @Override
        public SuggestionSettingsActivity.CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View v = inflater.inflate(R.layout.suggestion_category, viewGroup, false);
            return new SuggestionSettingsActivity.CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SuggestionSettingsActivity.CategoryViewHolder holder, int position) {
            // holder.categoryIndex is not the row. idToPosition maps that index
            // back to the current row so updateMaxValue finds the item after a reorder.
            holder.categoryIndex = (int) adapter.getItemId(position);
            idToPosition.put(holder.categoryIndex, position);
            SuggestionItem item = items.get(position);
            holder.maxValue = item.getMaxValue();
            holder.enabled = item.isEnabled();
            holder.titleView.setText(item.getTitle());
            if (holder.enabled) {
                // A reused view may still be red from the contacts row.
                holder.titleView.setTextColor(holder.textColors);
                holder.summaryView.setTextColor(holder.textColors);
                holder.summaryView.setText(getResources().getString(R.string.pref_suggestion_max_num) + " : " + holder.maxValue);
            }
            else {
                // Disabled rows are drawn in a fixed red and show the not-installed message in
                // place of the limit.
                holder.titleView.setTextColor(Color.parseColor("#F44336"));
                holder.summaryView.setTextColor(Color.parseColor("#F44336"));
                holder.summaryView.setText(R.string.contacts_plugin_not_installed);
            }
        }

        @Override
        public boolean onCheckCanStartDrag(SuggestionSettingsActivity.CategoryViewHolder holder,
                                           int position, int x, int y) {
            final View containerView = holder.itemView;
            final View dragHandleView = holder.dragHandle;
            // offsetX shifts the touch x, which is relative to the row's resting place, into the
            // coordinates of the handle's bounds, allowing for any current translation; adding
            // 0.5f before the int cast rounds positive values. Example: a row at left 0 with no
            // translation and a handle spanning 600 to 700 starts a drag for a touch at x 650 but
            // not at x 100.
            final int offsetX = containerView.getLeft() - (int) (ViewCompat.getTranslationX(containerView) + 0.5f);

            return (x - offsetX >= dragHandleView.getLeft() + (int) (ViewCompat.getTranslationX(dragHandleView) + 0.5f)) && (x - offsetX <= dragHandleView.getRight()
                    + (int) (ViewCompat.getTranslationX(dragHandleView) + 0.5f));
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(SuggestionSettingsActivity.CategoryViewHolder holder, int position) {
            // Null places no limit on where a row may be dropped.
            return null;
        }

        @Override
        public int getItemCount() {
            // The row count is fixed at four, whatever the size of items.
            return 4;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return true;
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            // Rebinding every row after a drag refreshes idToPosition, so updateMaxValue finds
            // each category at its new row.
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragStarted(int position) {
            notifyDataSetChanged();
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            // Removing and then inserting shifts the rows in between. Example: moving 0 to 2 in A,
            // B, C, D gives B, C, A, D.
            final SuggestionItem item = items.remove(fromPosition);
            items.add(toPosition, item);
            notifyItemMoved(fromPosition, toPosition);
        }

        public void updateMaxValue(int id, int maxValue) {
            // Looks up the row by category index; the category must have been bound at least once,
            // since idToPosition is filled only in onBindViewHolder.
            items.get(idToPosition.get(id)).setMaxValue(maxValue);
        }
    }

    public class CategoryViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener {

        /**
         * These values are copied from the bound item so onClick can open the picker without
         * looking the item up again.
         */
        public int categoryIndex;
        public int maxValue;
        public boolean enabled;
        public View itemView;
        public TextView titleView;
        private TextView summaryView;
        public View dragHandle;
        /**
         * The title's original colors, captured before any bind can turn it red, so that enabled
         * rows can be restored to them.
         */
        private ColorStateList textColors;

        public CategoryViewHolder(View view) {
            super(view);
            itemView = view;
            titleView = view.findViewById(R.id.row_title);
            summaryView = view.findViewById(R.id.row_summary);
            textColors = titleView.getTextColors();
            dragHandle = view.findViewById(R.id.drag_handle);
            // Only the row button opens the picker; drags start from the handle.
            view.findViewById(R.id.row_button).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            String[] categoryIds = getResources().getStringArray(R.array.suggestion_category_id);

            // categoryIndex is set in onBindViewHolder, so it indexes the id array
            // directly. Search history, apps and contacts allow up to 30, keyword suggestions up
            // to 10.
            switch (categoryIds[categoryIndex]) {
                case "search_history":
                    showMaxPicker(30, maxValue, categoryIndex);
                    break;
                case "keywords_suggestions":
                    showMaxPicker(10, maxValue, categoryIndex);
                    break;
                case "apps":
                    showMaxPicker(30, maxValue, categoryIndex);
                    break;
                case "contacts":
                    // A disabled contacts row sends the user to the store: it tries the market
                    // scheme first and the web store page if no app handles that, then finishes
                    // the activity.
                    if (enabled) {
                        showMaxPicker(30, maxValue, categoryIndex);
                    }
                    else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mibeza.search.contacts")));
                        }
                        catch (android.content.ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mibeza.search.contacts")));
                        }
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * categoryIndex is not a row. The picker offers 0..max without wrapping.
     */
    private void showMaxPicker(int max, int value, final int categoryIndex) {
        // The range is 0 to max, starting at the current limit.
        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
        picker.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Keeps focus off the picker's inner text field, so the soft keyboard does not open for
        // it.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // The divider color is set by reflection on the private mSelectionDivider field. If the
        // field is not found the loop ends and the default divider stays; a failed set is only
        // logged.
        final Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(0xFF3F51B5));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(picker);

        // Nothing is saved unless OK is pressed; closing the dialog any other way keeps the old
        // limit.
        new AlertDialog.Builder(this, R.style.DialogStyle)
                .setTitle(R.string.pref_suggestion_max_num)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] categoryIds = getResources().getStringArray(R.array.suggestion_category_id);

                        // Updates the in-memory item and rebinds the rows so the summary shows the
                        // new limit, then saves the value at once under pref_max_ plus the
                        // category id. Example: picking 12 for the category whose id is apps
                        // writes 12 to pref_max_apps.
                        adapter.updateMaxValue(categoryIndex, picker.getValue());
                        adapter.notifyDataSetChanged();

                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("pref_max_" + categoryIds[categoryIndex], picker.getValue());
                        edit.apply();

                    }
                })
                .setView(linearLayout)
                .create().show();
    }
}
