package com.sollario.reader_sdk.fragment.content;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.ActionContentFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of content items; while editing (started by a long press) taps select items, and the delete button acts
 * on the selection ({@link #actOnSelection(List)}).
 */
public abstract class RecycledContentFragment<T extends IContent, VH extends RecyclerView.ViewHolder> extends ActionContentFragment<T> {

    protected View.OnClickListener mItemClickListener;
    protected boolean isEditing;
    protected BaseRecyclerViewAdapter<T, VH> mAdapter;
    protected String mContentId;
    protected String mPageType;
    protected View mNoneAvailable;
    protected RecyclerView mRecyclerView;
    protected View mDeleteSelected;

    protected abstract BaseRecyclerViewAdapter<T, VH> getAdapter();

    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        if (args != null) {
            mContentId = args.getString("arg_contentId");
            mPageType = args.getString("arg_page_type");
        }
    }

    /**
     * Sets up {@link #mItemClickListener} (and any other item listeners) before the adapter is made.
     */
    protected void setupAdapterListeners() {
        mItemClickListener = view -> {
            Object tag = view.getTag(R.id.tag_metaPosition);
            if (isEditing && tag instanceof Integer) {
                mAdapter.selectItem((Integer) tag);
            }
        };
    }

    /**
     * @return the settings of this list from the config, or null
     */
    protected PSConfigGenericViewSettings getSettings() {
        return null;
    }

    @Override
    public void setupViews(View view) {
        mNoneAvailable = view.findViewById(R.id.saved_noneAvailable);
        mRecyclerView = view.findViewById(R.id.saved_list);
        mDeleteSelected = view.findViewById(R.id.saved_deleteSelected);
        setupAdapterListeners();
        mAdapter = getAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        mDeleteSelected.setOnClickListener(v -> actOnSelection(mAdapter.getSelectedItems()));
    }

    public void setContents(List<T> contents) {
        mAdapter.setItems(contents != null ? new ArrayList<>(contents) : new ArrayList<>());
    }

    /**
     * Shows the adapter's items, or the "none available" text when there are none (on the main thread).
     */
    public void updateItems() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            PSThreadManager.getInstance().submitOnUiThread(this::updateItems);
            return;
        }
        if (mAdapter == null || !usable()) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        boolean empty = mAdapter.getItemCount() == 0;
        if (mNoneAvailable != null) {
            mNoneAvailable.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        if (mDeleteSelected != null) {
            mDeleteSelected.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Acts on the selected items (subclasses remove them); ends editing.
     */
    public void actOnSelection(List<T> selectedItems) {
        isEditing = false;
        updateItems();
    }
}
