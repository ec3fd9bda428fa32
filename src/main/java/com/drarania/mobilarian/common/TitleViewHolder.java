/*
 * Wraps a RecyclerView row and looks up its tv_title TextView once, so binding code can set the
 * title without repeating the lookup.
 */
package com.drarania.mobilarian.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarania.mobilarian.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;

    public TitleViewHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.tv_title);
    }
}
