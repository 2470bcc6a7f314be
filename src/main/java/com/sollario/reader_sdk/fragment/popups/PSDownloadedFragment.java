/*
 * Adds a long-press listener to the list fragment's item listeners: a long press turns on editing
 * and selects the pressed row, and after that the inherited click listener selects more rows by
 * tapping. The layout returned here must hold the saved-list ids that
 * RecycledContentFragment.setupViews looks up.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.fragment.content.RecycledContentFragment;

/**
 * A list of downloaded content, one tab ({@link #mTabNum}) of the downloads screen; a long press starts
 * editing.
 */
public abstract class PSDownloadedFragment<T extends IContent, VH extends RecyclerView.ViewHolder> extends RecycledContentFragment<T, VH> {

    protected View.OnLongClickListener mItemLongClickListener;
    protected int mTabNum;

    @Override
    protected void setupAdapterListeners() {
        super.setupAdapterListeners();
        mItemLongClickListener = view -> {
            isEditing = true;
            Object tag = view.getTag(R.id.tag_metaPosition);
            if (tag instanceof Integer) {
                mAdapter.selectItem((Integer) tag);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        };
    }

    @Override
    public int getLayout() {
        return R.layout.pspopups_saved_fragment;
    }
}
