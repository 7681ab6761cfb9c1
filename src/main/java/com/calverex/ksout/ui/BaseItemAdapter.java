/*
 * RecyclerView adapter that inflates one layout for every row, keeps its own copy of the data and
 * reports row clicks together with the clicked item. onBindViewHolder is final, so subclasses fill
 * rows through onBindItemViewHolder, which receives the item already looked up by position.
 */
package com.calverex.ksout.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 单一布局的列表适配器：每项使用同一个布局，点击回调给{@link OnItemClickListener}。
 */
public class BaseItemAdapter<T> extends RecyclerView.Adapter<BaseItemViewHolder<T>> {

    private final int itemLayoutRes;
    /**
     * Owned list; setItems copies into it, so later changes to the caller's list do not reach the
     * adapter.
     */
    private final List<T> items = new ArrayList<>();
    private OnItemClickListener<T> onItemClickListener = null;

    public BaseItemAdapter(@LayoutRes int itemLayoutRes) {
        this.itemLayoutRes = itemLayoutRes;
    }

    /**
     * 复制给定的列表，null则清空。
     */
    public void setItems(List<T> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        // Full refresh, with no item-level change events.
        notifyDataSetChanged();
    }

    /**
     * @return 适配器持有的列表，修改后需通知适配器。
     */
    public List<T> getItems() {
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public BaseItemViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        return new BaseItemViewHolder<>(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull final BaseItemViewHolder<T> holder, int position) {
        // A new listener is attached on every bind; it reads the position at click time, so a row
        // that moved since binding still reports its current index and item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // NO_POSITION (-1) comes back when the row no longer has a place in the adapter;
                // the click is then dropped instead of indexing the list with -1.
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(view, pos, items.get(pos));
                }
            }
        });
        onBindItemViewHolder(holder, position, items.get(position));
    }

    /**
     * 绑定列表项数据
     */
    protected void onBindItemViewHolder(BaseItemViewHolder<T> holder, int position, T item) {
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, int pos, T item);
    }
}
