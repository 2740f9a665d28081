/*
 * Backs a reorderable RecyclerView of drawer entries read from a DrawerItemRepository, showing
 * each entry's url and icon and forwarding row taps and long taps to listeners. Dragging is off
 * until setDragEnabled(true), which detaches the listeners and snapshots each item's stored
 * position against its current row. While dragging, moves are applied to the repository one step
 * at a time, and setDragEnabled(false) hands the snapshot to the repository's reorderItems. Item
 * ids come from each item's stored position, so those values must be unique.
 */
package com.mibeza.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import app.storage.DrawerItem;
import app.storage.DrawerItemRepository;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder>
        implements DraggableItemAdapter<DrawerAdapter.DrawerViewHolder> {

    private Context context;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;
    private DrawerItemRepository dataSource;
    /**
     * Non-null only between enabling and disabling drag: maps each item's stored position to the
     * row it held when dragging began.
     */
    private ArrayMap<Integer, Integer> positionMap;
    private boolean dragEnabled;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(int position);
    }

    public DrawerAdapter(DrawerItemRepository source, Context context) {
        dataSource = source;
        this.context = context;

        // Stable ids let the RecyclerView track rows across moves; getItemId supplies them from
        // the stored position.
        setHasStableIds(true);
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    // Create new views
    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawer_item, parent, false);

        return new DrawerViewHolder(itemView);
    }

    // Replace the contents of a view
    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        DrawerItem item = dataSource.getItem(position);

        // Should we show the icons?
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Icons are shown by default; when the preference is off the icon view is hidden and the
        // title keeps its layout padding.
        if (preferences.getBoolean("pref_show_icons", true)) {
            holder.titleView.setPadding(0, 0, 0, 0);
        }
        else {
            holder.iconView.setVisibility(View.GONE);
        }

        // Set the values
        holder.titleView.setText(item.getUrl());
        byte[] imageBytes = item.getIcon();
        // The icon bytes are decoded into a new bitmap on every bind.
        holder.iconView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
    }

    @Override
    public boolean onCheckCanStartDrag(DrawerViewHolder holder, int position, int x, int y) {
        // Any touch on a row can start a drag, but only while drag mode is on.
        return dragEnabled;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(DrawerViewHolder holder, int position) {
        // Null sets no range limit, so a row may be dragged to any position.
        return null;
    }

    // Return the size of your data set
    @Override
    public int getItemCount() {
        return dataSource.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        // Example: an item whose stored position is 7 has id 7, whichever row it currently
        // occupies.
        return dataSource.getItem(position).getPosition();
    }

    public void setDragEnabled(boolean enabled) {
        // Enabling clears both listeners so taps do nothing while reordering; disabling does not
        // restore them, so callers must set them again. Calling this with true twice rebuilds the
        // snapshot from the current order.
        if (enabled) {
            setItemClickListener(null);
            setItemLongClickListener(null);
            positionMap = new ArrayMap<>();
            // Example: items with stored positions 4, 1 and 9 in rows 0, 1 and 2 give the map 4 to
            // 0, 1 to 1, 9 to 2.
            for (int i = 0; i < dataSource.getItemCount(); i++) {
                positionMap.put(dataSource.getItem(i).getPosition(), i);
            }
        }
        else if (dragEnabled) {
            dataSource.reorderItems(positionMap);
            positionMap.clear();
            positionMap = null;
        }

        dragEnabled = enabled;
    }

    public void setItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public void onItemDragStarted(int position) {
        // Rebinding all rows on drag start and finish redraws each visible row from the
        // repository's current order.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // The repository is updated first so that any rebind after notifyItemMoved reads the new
        // order.
        dataSource.moveItem(fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
    }

    public class DrawerViewHolder extends AbstractDraggableItemViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public View itemView;
        public TextView titleView;
        public ImageView iconView;

        public DrawerViewHolder(View view) {
            super(view);

            // Define elements of a row here
            itemView = view;
            titleView = view.findViewById(R.id.row_text);
            iconView = view.findViewById(R.id.row_icon);

            // Attach click and long click listeners to the entire row view
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Handle item click here
            if (clickListener != null) {
                // getAdapterPosition gives the row at click time, which may differ from the row
                // this holder was first bound to.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Handle item long click here
            if (longClickListener != null) {
                // The listener's own return value is ignored; the event counts as consumed
                // whenever a listener is set.
                longClickListener.onItemLongClick(getAdapterPosition());
                return true;
            }
            return false;
        }
    }
}
