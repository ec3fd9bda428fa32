/*
 * Wraps a RecyclerView row view, adding no fields or binding logic of its own.
 */
package com.drarania.mobilarian.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
