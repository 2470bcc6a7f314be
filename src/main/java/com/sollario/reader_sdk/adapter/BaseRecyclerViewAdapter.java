package com.sollario.reader_sdk.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a list of items that can be selected; each item view carries its item (tag_metaItem) and position
 * (tag_metaPosition) and gets the click listeners.
 */
public abstract class BaseRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected List<T> mItems = new ArrayList<>();
    protected final List<Integer> mSelected = new ArrayList<>();
    protected final View.OnClickListener mClickListener;
    protected final View.OnLongClickListener mLongClickListener;

    public BaseRecyclerViewAdapter(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
    }

    /**
     * Shows this item in the holder's views.
     */
    protected abstract void bind(VH holder, T item, boolean selected);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        T item = mItems.get(position);
        holder.itemView.setTag(R.id.tag_metaItem, item);
        holder.itemView.setTag(R.id.tag_metaPosition, position);
        holder.itemView.setOnClickListener(mClickListener);
        holder.itemView.setOnLongClickListener(mLongClickListener);
        boolean selected = mSelected.contains(position);
        holder.itemView.setSelected(selected);
        bind(holder, item, selected);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setItems(List<T> items) {
        mItems = items;
        mSelected.clear();
    }

    /**
     * @return the adapter's own list of items
     */
    public List<T> getList() {
        return mItems;
    }

    /**
     * @return a copy of the items
     */
    public List<T> getItems() {
        return new ArrayList<>(mItems);
    }

    /**
     * Selects the item at this position, or unselects it if it was selected.
     */
    public void selectItem(int position) {
        if (!mSelected.remove((Integer) position)) {
            mSelected.add(position);
        }
        notifyItemChanged(position);
    }

    public List<T> getSelectedItems() {
        List<T> selected = new ArrayList<>();
        for (Integer position : mSelected) {
            if (position < mItems.size()) {
                selected.add(mItems.get(position));
            }
        }
        return selected;
    }

    public void cancelSelections() {
        mSelected.clear();
        notifyDataSetChanged();
    }
}
