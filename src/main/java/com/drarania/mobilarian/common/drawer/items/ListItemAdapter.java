/*
 * Adapter for the drawer rows, with two view types. A SpacingItem becomes a blank view whose
 * height is set at bind time; any other ListItem becomes a simple_row text row showing its title.
 * A tap on a text row reports the view and its adapter position to the listener, and highlightItem
 * edits the shared list and redraws every row.
 */
package com.drarania.mobilarian.common.drawer.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.common.EmptyViewHolder;

import java.util.Iterator;
import java.util.List;

/**
 * Drawer rows. It holds the caller's list itself, not a copy.
 */
public class ListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ListItem> items;
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public ListItemAdapter(List<ListItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the rows with this title out of the drawer, as the menus added for a login are on
     * logout; the next login adds them again.
     */
    public void highlightItem(String title) {
        // The iterator allows removal during the walk. Every row with the title is removed, not
        // just the first, and the caller's list changes too.
        Iterator<ListItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getTitle().equals(title)) iterator.remove();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // view types: 0 spacing, 1 titled row
    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof SpacingItem ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new EmptyViewHolder(new View(parent.getContext()));
        }
        // The root of simple_row must be a TextView, because binding casts the row view to one.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_row, parent, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);
        if (item instanceof SpacingItem) {
            // The height is in dp, so 16 at density 2 gives 32 px. The params are set on every
            // bind because a recycled spacing view may hold another height.
            float density = holder.itemView.getResources().getDisplayMetrics().density;
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (((SpacingItem) item).getHeight() * density)));
        } else {
            ((TextView) holder.itemView).setText(item.getTitle());
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RowHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // During a layout change the position can be RecyclerView.NO_POSITION (-1), which is
            // passed on unchanged.
            if (listener != null) listener.onItemClick(v, getAdapterPosition());
        }
    }
}
