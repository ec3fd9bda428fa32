/*
 * Renders a caller-owned list of mixed row objects (topics, sub-forums, page headers and a loading
 * marker) in a RecyclerView. The list reference is stored as given, so the caller changes it and
 * then calls the notify methods. getItemViewType() picks a type from each object's class, and
 * onCreateViewHolder() inflates the matching layout. onBindViewHolder() then fills topic,
 * sub-forum and header rows, leaving the loading row as inflated. Clicks and long clicks on topic
 * and sub-forum rows reach the ItemListener with the row's adapter position.
 */
package com.drarania.mobilarian.forum;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarania.mobilarian.R;
import com.drarania.mobilarian.common.EmptyViewHolder;
import com.drarania.mobilarian.common.Marker;
import com.drarania.mobilarian.common.TitleViewHolder;
import com.drarania.mobilarian.common.ValueHolder;
import com.drarania.mobilarian.common.html.HtmlImageGetter;

import java.util.List;
import java.util.Locale;

public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must be set before a topic or sub-forum row is clicked, because the holders call it without
     * a null check.
     */
    private ItemListener listener;
    private List<Object> items;

    public TopicAdapter(List<Object> items) {
        this.items = items;
    }

    public interface ItemListener {
        void onItemClick(int position);

        void onItemLongClick(View v, int position);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // view types: 3 topic, 2 sub-category, 7 loading marker, 5 page header
    @Override
    public int getItemViewType(int position) {
        // Any object that is not a topic, sub-category or Marker, such as a ValueHolder page
        // header, falls through to the header type.
        if (items.get(position) instanceof TopicItem) {
            return 3;
        } else if (items.get(position) instanceof SubCategory) {
            return 2;
        } else if (items.get(position) instanceof Marker) {
            return 7;
        }
        return 5;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_topic, parent, false);
            return new TopicHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sub_category, parent, false);
            return new SubCategoryHolder(v);
        } else if (viewType == 7) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);
            return new EmptyViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_head, parent, false);
            return new TitleViewHolder(v);
        }
    }

    /**
     * A header row whose object is not a ValueHolder keeps whatever text the recycled holder
     * already showed.
     */
    private void bindHeader(TitleViewHolder holder, int position) {
        if (items.get(position) instanceof ValueHolder) {
            ValueHolder headerWrapper = (ValueHolder) items.get(position);
            holder.titleView.setText(headerWrapper.getValue());
        }
    }

    private void bindSubCategory(SubCategoryHolder holder, int position) {
        if (items.get(position) instanceof SubCategory) {
            SubCategory subCat = (SubCategory) items.get(position);
            holder.titleView.setText(subCat.getTitle());
            holder.descView.setText(subCat.getSubtitle());
        }
    }

    private void bindTopic(TopicHolder holder, int position) {
        if (items.get(position) instanceof TopicItem) {
            TopicItem data = (TopicItem) items.get(position);
            TextView titleView = holder.titleView;
            // The title text comes from the prefix HTML rather than getTitle(), parsed by
            // Html.fromHtml with an image getter built for this TextView.
            Html.ImageGetter ImageGetter = new HtmlImageGetter(titleView);
            titleView.setText(Html.fromHtml(data.getPrefix(), ImageGetter, null));

            holder.categoryView.setText(data.getCategory());
            holder.dateView.setText(data.getDate());
            holder.viewsView.setText(formatCount(data.getViews()));
            holder.replyView.setText(formatCount(data.getReplies()));
            // Only the author name sits inside the font tag, so only the name takes that colour.
            holder.authorView.setText(Html.fromHtml("Started by " +
                    "<font color='#222D32'>" +
                    data.getAuthor() +
                    "</font>"));
        }
    }

    // shortens counts of a thousand and more, e.g. "1.5 k"
    private String formatCount(long value) {
        // For example, 1500 gives exp 1, since log 1500 / log 1000 is about 1.06; then 1500 / 1000
        // = 1.5 with suffix 'k', giving "1.5 k". 2,500,000 gives exp 2 and "2.5 M". Values under
        // 1000, negatives included, return as plain digits.
        if (value < 1000) return "" + value;
        int exp = (int) (Math.log(value) / Math.log(1000));
        // The decimal separator follows the default locale, so it shows "1,5 k" where a comma is
        // used.
        return String.format(Locale.getDefault(),
                "%.1f %c",
                value / Math.pow(1000, exp),
                "kMGTPE".charAt(exp - 1));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // The holder's own type is used, so each cast matches the class onCreateViewHolder() made
        // for it; type 7 matches no branch and stays unbound.
        int viewType = h.getItemViewType();
        if (viewType == 5) {
            bindHeader((TitleViewHolder) h, position);
        } else if (viewType == 3) {
            bindTopic((TopicHolder) h, position);
        } else if (viewType == 2) {
            bindSubCategory((SubCategoryHolder) h, position);
        }
    }

    class TopicHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        private TextView titleView, authorView, categoryView;
        private TextView dateView, viewsView, replyView;

        public TopicHolder(View itemView) {
            super(itemView);
            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            authorView = (TextView) itemView.findViewById(R.id.tv_author);
            categoryView = (TextView) itemView.findViewById(R.id.tv_category);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            viewsView = (TextView) itemView.findViewById(R.id.tv_views);
            replyView = (TextView) itemView.findViewById(R.id.tv_reply);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION while the list is changing, and
            // it is passed on unchanged.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(v, getAdapterPosition());
            // Returning false reports the long press as not handled.
            return false;
        }
    }

    class SubCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        private TextView titleView, descView;

        public SubCategoryHolder(View itemView) {
            super(itemView);
            this.itemView.setOnClickListener(this);
            this.itemView.setOnLongClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            descView = (TextView) itemView.findViewById(R.id.tv_desc);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(v, getAdapterPosition());
            return false;
        }
    }
}
