/*
 * Lists editions that have been downloaded and lets the user delete them. loadContent takes the
 * keys of the edition manager's download map as edition ids. It then asks the content manager for
 * those editions from the database, and the listener fills the list through setContents and
 * updateItems. Deletion comes either from a remove-all action aimed at this tab or from a
 * selection. Both go through removeMultipleEditions, which drops each item from the adapter list
 * and asks the edition manager to remove it.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.adapter.bookmarks.PSDownloadsListAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment which displays a list of all your <b>pre-downloaded</b> editions.
 */
public class PSDownloadedEditionsFragment extends PSDownloadedFragment<IContent, BookmarkVH> {

    private static final String TAG = "PS_" + PSDownloadedEditionsFragment.class.getSimpleName();

    /**
     * The content is cast to Parcelable, so a non-parcelable IContent throws ClassCastException
     * here.
     */
    public static PSDownloadedFragment newInstance(IContent content) {
        Bundle args = new Bundle();
        args.putParcelable("arg_content", (Parcelable) content);
        PSDownloadedFragment fragment = new PSDownloadedEditionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BaseRecyclerViewAdapter<IContent, BookmarkVH> getAdapter() {
        return new PSDownloadsListAdapter(mItemClickListener, mItemLongClickListener);
    }

    @Override
    public void setupViews(View view) {
        super.setupViews(view);
        try {
            // The empty-list message is replaced only when that view is a TextView.
            if(mNoneAvailable instanceof TextView) {
                String msg = getString(R.string.no_saved_content_for_edition);
                ((TextView) mNoneAvailable).setText(msg);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void loadContent() {
        try {
            if (usable()) {
                IContentManager contentManager = mReaderManager.getContentManager();
                // A failure is only logged, so the list keeps its previous contents.
                IContentManager.IContentListListener listener = new IContentManager.IContentListListener<List<IContent>>() {

                    @Override
                    public void deliverContent(List<IContent> contents) {
                        setContents(contents);
                        updateItems();
                    }

                    @Override
                    public void failed(ContentException e) {
                        Log.e(TAG, "failed: ", e);
                    }
                };
                ConcurrentHashMap<String, DownloadEntry> downloadEntries = mReaderManager.getEditionManager().getDownloads();
                // A null download map requests nothing and leaves the list as it was.
                if (downloadEntries != null) {
                    // Only the map's keys are used, e.g. downloads keyed "a" and "b" lead to a
                    // request for ["a", "b"].
                    List<String> editions = new ArrayList<>(downloadEntries.size());
                    editions.addAll(downloadEntries.keySet());
                    contentManager.getEditionListFromDb(editions, true, listener);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleAction(Action action) {
        if (action != null) {
            Action.ActionName actionName = action.getName();
            HashMap<Action.ActionParam, Object> params = action.getParams();

            switch (actionName) {
                case REMOVE_ALL_BOOKMARKS:
                case REMOVE_ALL_BOOKMARKS_FOR_EDITION: {
                    // Remove-all applies only when the TAB_NUM param equals this fragment's
                    // mTabNum. For example, an action for tab 2 while mTabNum is 1 breaks out and
                    // falls through to the superclass.
                    Object tabId = params.get(Action.ActionParam.TAB_NUM);
                    if(tabId instanceof Integer && ((Integer) tabId == mTabNum)) {
                        removeMultipleEditions(mAdapter.getItems());
                        Log.d(TAG, "Action: " + actionName);
                        return true;
                    }
                    break;
                }
            }
        }
        return super.handleAction(action);
    }

    @Override
    public void actOnSelection(List<IContent> items) {
        super.actOnSelection(items);
        if (items != null) {
            removeMultipleEditions(items);
        }
    }

    protected void removeMultipleEditions(List<IContent> items) {
        try {
            // Each item is removed from the adapter's list and the view refreshed before the
            // edition manager deletes it, so rows disappear one at a time.
            for (IContent item : items) {
                List<IContent> contentList = mAdapter.getList();
                contentList.remove(item);
                setContents(contentList);
                updateItems();
                // The edition is removed without a callback.
                mReaderManager.getEditionManager().remove(item.getId(), null);
            }
            if (mAdapter != null) {
                mAdapter.cancelSelections();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean decrypt() {
        return true;
    }
}
