/*
 * Shows a mixed list of subscription rows, page headers and a loading marker in a RecyclerView.
 * The list is held by reference, so its owner edits it directly and calls the notify methods; the
 * adapter maps each element's class to a view type, inflates a holder per type and binds only
 * headers and subscriptions. removeSubscription and setRemoving find a row by its delete-box id
 * and notify just that position, and row taps go out through ItemListener.
 */
package com.drarania.mobilarian.subscriptions;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.common.EmptyViewHolder;
import com.drarania.mobilarian.common.Marker;
import com.drarania.mobilarian.common.TitleViewHolder;
import com.drarania.mobilarian.common.ValueHolder;
import com.drarania.mobilarian.common.html.HtmlImageGetter;

import java.util.List;

public class SubscriptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // View type ids returned by getItemViewType
    private static final class ViewType {
        /**
         * Only distinctness matters to the code here: onCreateViewHolder and onBindViewHolder
         * compare against these values, so they must stay unique.
         */
        static final int HEADER = 5;
        static final int LOADING = 7;
        static final int SUBSCRIPTION = 11;
    }

    private List<Object> items;
    private ItemListener listener;

    public SubscriptionsAdapter(List<Object> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is neither a SubscriptionItem nor a Marker, such as a "Page 2"
        // ValueHolder, is treated as a header.
        Object obj = items.get(position);
        if (obj instanceof SubscriptionItem) {
            return ViewType.SUBSCRIPTION;
        } else if (obj instanceof Marker) {
            return ViewType.LOADING;
        } else {
            return ViewType.HEADER;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ViewType.SUBSCRIPTION) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_subscription, parent, false);
            return new SubscriptionViewHolder(v);
        } else if (viewType == ViewType.LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);
            return new EmptyViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_head, parent, false);
            return new TitleViewHolder(v);
        }
    }

    private void bindHeader(TitleViewHolder holder, int position) {
        if (items.get(position) instanceof ValueHolder) {
            ValueHolder header = (ValueHolder)items.get(position);
            holder.titleView.setText(header.getValue());
        }
    }

    private void bindSubscription(SubscriptionViewHolder holder, int position) {
        if (items.get(position) instanceof  SubscriptionItem) {
            SubscriptionItem subscription = (SubscriptionItem)items.get(position);
            // The prefix is parsed as HTML, with inline images loaded by an HtmlImageGetter bound
            // to this TextView; no tag handler is given.
            holder.subjectView.setText(Html.fromHtml(
                    subscription.getPrefix(), 
                    new HtmlImageGetter(holder.subjectView), 
                    null));
            holder.authorView.setText("Started by " 
                    + subscription.getAuthor() 
                    + ", " 
                    + subscription.getDate());
            holder.lastView.setText("Last post by " 
                    + subscription.getLastPostBy() 
                    + ", "
                    + subscription.getLastPostDate());
            // Shows the overlay while a removal request for this row is pending.
            holder.removingView.setVisibility(
                    subscription.isRemoving() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows carry no data, so only header and subscription types are bound.
        int type = holder.getItemViewType();
        if (type == ViewType.HEADER) {
            bindHeader((TitleViewHolder)holder, position);
        } else if (type == ViewType.SUBSCRIPTION) {
            bindSubscription((SubscriptionViewHolder)holder, position);
        }
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void removeSubscription(String subscriptionId) {
        // counter counts every element, headers and markers included, so it equals the adapter
        // position: in [item a, item b, "Page 2", item c], removing c notifies position 3.
        int counter = 0;
        for (Object obj : items) {
            if (obj instanceof  SubscriptionItem) {
                SubscriptionItem item = (SubscriptionItem)obj;
                if (item.getDeleteBox().equals(subscriptionId)) {
                    // The loop stops right after the removal, since advancing the iterator over a
                    // list changed during the loop can throw ConcurrentModificationException.
                    items.remove(item);
                    notifyItemRemoved(counter);
                    break;
                }
            }
            counter += 1;
        }
    }

    public void setRemoving(boolean removing, String subscriptionId) {
        int counter = 0;
        for (Object obj : items) {
            if (obj instanceof SubscriptionItem) {
                SubscriptionItem item = (SubscriptionItem)obj;
                if (item.getDeleteBox().equals(subscriptionId)) {
                    item.setRemoving(removing);
                    // Rebinding this row updates its removing overlay; only the first matching id
                    // is changed.
                    notifyItemChanged(counter);
                    return;
                }
            }
            counter += 1;
        }
    }

    /**
     * Holder for one subscription row; it registers itself for click and long click on the whole
     * row and forwards both to the adapter's listener.
     */
    class SubscriptionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private TextView subjectView;
        private TextView authorView;
        private TextView lastView;
        private FrameLayout removingView;

        public SubscriptionViewHolder(View itemView) {
            super(itemView);

            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);

            subjectView = (TextView)itemView.findViewById(R.id.tv_title);
            authorView = (TextView)itemView.findViewById(R.id.tv_author);
            lastView = (TextView)itemView.findViewById(R.id.tv_last);
            removingView = (FrameLayout)itemView.findViewById(R.id.fl_removing);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reports the row's current place in the list, which can differ
            // from the position it was bound at after insertions or removals.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(view, getAdapterPosition());
            // Returning true ends the gesture here, so the row does not also open.
            return true;
        }
    }

    /**
     * Receives taps on subscription rows with the row's adapter position; the long-press variant
     * also gets the pressed view.
     */
    public interface ItemListener {
        void onItemClick(int position);
        void onItemLongClick(View view, int position);
    }
}
