/*
 * Shows bookmarked ReaderPage items as BookmarkVH rows. The base adapter tags each row with its
 * page and position, attaches the click listeners and tracks selection, so this class only fills
 * in the title and the page number.
 */
package com.sollario.reader_sdk.adapter.bookmarks;

import android.view.View;
import android.view.ViewGroup;

import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;

/**
 * The bookmarked pages and articles: name and page number.
 */
public class PSBookmarksListAdapter extends BaseRecyclerViewAdapter<ReaderPage, BookmarkVH> {

    public PSBookmarksListAdapter(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        super(clickListener, longClickListener);
    }

    @Override
    public BookmarkVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookmarkVH(parent);
    }

    @Override
    protected void bind(BookmarkVH holder, ReaderPage page, boolean selected) {
        // The selected flag goes unused here. The row's selected look comes only from the item
        // view's selected state, which the base adapter sets before calling bind.
        holder.title.setText(page.getDisplayName());
        holder.detail.setText(String.valueOf(page.getPageNum()));
    }
}
