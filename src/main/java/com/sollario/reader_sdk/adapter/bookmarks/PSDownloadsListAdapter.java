/*
 * Shows downloaded content as BookmarkVH rows, using the same row holder as the bookmark list. The
 * base adapter handles row tags, listeners and selection, and bind chooses the text from the
 * content's concrete type.
 */
package com.sollario.reader_sdk.adapter.bookmarks;

import android.view.View;
import android.view.ViewGroup;

import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;

/**
 * The downloaded editions: publication and edition name.
 */
public class PSDownloadsListAdapter extends BaseRecyclerViewAdapter<IContent, BookmarkVH> {

    public PSDownloadsListAdapter(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        super(clickListener, longClickListener);
    }

    @Override
    public BookmarkVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookmarkVH(parent);
    }

    @Override
    protected void bind(BookmarkVH holder, IContent content, boolean selected) {
        // An edition puts its publication name in the title and its edition name in detail. Any
        // other IContent sets only the title from its display name, and detail is not written in
        // that branch.
        if (content instanceof ReaderEdition) {
            holder.title.setText(((ReaderEdition) content).getPublicationName());
            holder.detail.setText(((ReaderEdition) content).getName());
        } else {
            holder.title.setText(content.getDisplayName());
        }
    }
}
