package com.sollario.reader_sdk.component.viewholders;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;

/**
 * A row of a saved-items list (bookmarks, downloads): a title and a detail line.
 */
public class BookmarkVH extends RecyclerView.ViewHolder {

    public final TextView title;
    public final TextView detail;

    public BookmarkVH(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.ps_bookmark_item, parent, false));
        title = itemView.findViewById(R.id.bookmark_title);
        detail = itemView.findViewById(R.id.bookmark_detail);
    }
}
