/*
 * Shows one thumbnail per url in the list it was given. Glide loads each ImageView through the
 * fragment and sends the cookie as a Cookie header. A tap goes from ThumbnailHolder to the
 * ItemClickListener as an adapter position, which indexes that same url list.
 */
package com.drarania.mobilarian.thread;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.drarania.mobilarian.R;
import com.drarania.mobilarian.common.GlideUtil;

import java.util.List;

/**
 * Thumbnails of a post's attached images, loaded with the session cookie; a tap reports the
 * thumbnail's position.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ThumbnailHolder> {
    private Fragment fragment;
    private String cookie;
    /**
     * This is the caller's list itself; changes to it show only after this adapter is notified.
     */
    private List<String> urls;
    private ItemClickListener listener;

    public AttachmentAdapter(Fragment fragment, String cookie, List<String> urls) {
        this.fragment = fragment;
        this.cookie = cookie;
        this.urls = urls;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView image;

        ThumbnailHolder(View view) {
            super(view);
            image = (ImageView) view;
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while the list is being laid out
            // again.
            if (listener != null) listener.onAttachmentClick(getAdapterPosition());
        }
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbnailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachment, parent, false));
    }

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        // Requests go through the fragment, so they follow its lifecycle. Loading into a recycled
        // ImageView replaces the request it held before.
        GlideUtil.with(fragment)
                .load(new GlideUrl(urls.get(position), new LazyHeaders.Builder().addHeader("Cookie", cookie).build()))
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    public interface ItemClickListener {
        void onAttachmentClick(int position);
    }
}
