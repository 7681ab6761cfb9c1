/*
 * Row ViewHolder that finds child views on demand and sets text on a child TextView.
 */
package com.calverex.ksout.ui;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表项的ViewHolder
 */
public class BaseItemViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseItemViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public View findViewById(int viewId) {
        return itemView.findViewById(viewId);
    }

    /**
     * The id must name a TextView inside the row, otherwise the cast or the null lookup throws.
     */
    public void setText(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text);
    }
}
