/*
 * Shows saved bookmark pages in a recycled list and turns taps on them into reader actions.
 * newInstance packs the content id and page type into the arguments, and for an edition also
 * attaches the edition object through the courier manager. setupArguments reads that edition back
 * into mEdition. loadContent builds a BookmarksViewModel and observes live bookmarks, pushing each
 * update through setContents and updateItems. A long press switches on editing, where clicks
 * select rows, and actOnSelection or a remove-all action deletes bookmarks through the bookmark
 * manager using mEdition.
 */
package com.sollario.reader_sdk.fragment.popups;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.BaseRecyclerViewAdapter;
import com.sollario.reader_sdk.adapter.bookmarks.PSBookmarksListAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericViewSettings;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.viewmodel.BookmarksViewModel;
import com.sollario.reader_sdk.component.object.viewmodel.BookmarksViewModelFactory;
import com.sollario.reader_sdk.component.viewholders.BookmarkVH;
import com.sollario.reader_sdk.fragment.content.RecycledContentFragment;

import java.util.List;

/**
 * Fragment which displays a list of saved Bookmarks relating to an edition
 * User is able to navigate to a bookmark or delete it.
 */
public class PSBookmarksFragment extends RecycledContentFragment<ReaderPage, BookmarkVH> {

    private static final String TAG = "PS_" + PSBookmarksFragment.class.getSimpleName();

    /**
     * Created in loadContent and null until then.
     */
    private BookmarksViewModel mBookmarksVM;

    /**
     * getAdapter hands the current value to the adapter, so setupAdapterListeners must run first
     * or the adapter receives null.
     */
    protected View.OnLongClickListener mItemLongClickListener;
    /**
     * Edition read back from the courier in setupArguments, and null when none was attached; it is
     * passed to every removeBookmarks call.
     */
    protected ReaderEdition mEdition;

    public PSBookmarksFragment() {
        super();
    }

    public static PSBookmarksFragment newInstance(IContent content) {
        Bundle args = new Bundle();
        // With null content the bundle stays empty.
        if (content != null) {
            args.putString("arg_contentId", content.getId());
            args.putString("arg_page_type", content.getPageType());
            // Only an edition is attached as an object, keyed by its edition GUID.
            if (content instanceof ReaderEdition) {
                ReaderManager readerManager = ReaderManager.getInstance();
                // Without a courier manager no edition is attached, so mEdition later stays null.
                if (readerManager.getCourierManager() != null) {
                    ReaderEdition edition = (ReaderEdition) content;
                    String courierId = edition.getEditionGuid();
                    readerManager.getCourierManager().passObjectViaBundle(args, edition, courierId);
                }
            }
        }
        PSBookmarksFragment fragment = new PSBookmarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupArguments(Bundle args) {
        super.setupArguments(args);
        if (args != null){
            // Any failure while reading the courier object is only logged and leaves mEdition as
            // it was.
            try {
                if (mReaderManager.getCourierManager() != null) {
                    Object edition = mReaderManager.getCourierManager().obtainObjectFromBundle(args);
                    if (edition instanceof ReaderEdition) {
                        mEdition = (ReaderEdition) edition;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setupAdapterListeners() {
        try {
            mItemClickListener = view -> {

                // Outside editing mode a click opens the page; inside it, the click selects the
                // row instead.
                if (!isEditing) {
                    Object tag = view.getTag(R.id.tag_metaItem);
                    if (tag instanceof ReaderPage) {

                        ReaderPage page = (ReaderPage) tag;
                        Action action = new Action();

                        // A page of type "normal" opens as a bookmark, and any other type opens as
                        // a popup keyed by the page id. Both carry the same bookmark, page type,
                        // edition GUID and page number params.
                        if ("normal".equals(page.getPageType())) {
                            action.setName(Action.ActionName.OPEN_BOOKMARK);
                        } else {
                            action.setName(Action.ActionName.OPEN_POPUP);
                            action.addParam(Action.ActionParam.POPUP_ID, page.getId());
                        }
                        action.addParam(Action.ActionParam.BOOKMARK, page.getId());
                        action.addParam(Action.ActionParam.PAGE_TYPE, page.getPageType());
                        action.addParam(Action.ActionParam.EDITION_GUID, page.getEditionGuid());
                        action.addParam(Action.ActionParam.PAGE_NUM, page.getPageNum());

                        mReaderManager.getActionManager().notify(action);
                    }

                } else {
                    // Selection uses the position tag, not the page tag.
                    Object tag = view.getTag(R.id.tag_metaPosition);
                    if (tag instanceof Integer) {
                        int position = (Integer) tag;
                        mAdapter.selectItem(position);
                    }
                }
            };

            //On Long Click enter editing mode and notify a long-press bookmark action;
            mItemLongClickListener = view -> {
                // Editing mode is switched on before the tag check, so it stays on even when false
                // is returned.
                isEditing = true;
                Object tag = view.getTag(R.id.tag_metaItem);
                if(tag instanceof ReaderPage) {
                    ReaderPage page = (ReaderPage) tag;
                    Action action = new Action();
                    action.setName(Action.ActionName.LONG_PRESS_BOOKMARK);
                    action.addParam(Action.ActionParam.POPUP_ID, page.getId());
                    mReaderManager.getActionManager().notify(action);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
                return false;
            };
        } catch(Exception e){
        e.printStackTrace();
    }
    }

    @Override
    public void setupComponents() {
        super.setupComponents();

    }

    @Override
    protected PSConfigGenericViewSettings getSettings() {
        // A null anywhere along this getter chain is caught, and the method then returns null.
        try {
            return mReaderManager.getConfigManager().getConfig().getBookmarks().getSettings();
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void loadContent() {

        if (usable()) {
            // Create the factory
            BookmarksViewModelFactory factory = new BookmarksViewModelFactory(mReaderManager.getApplicationContext(), mReaderManager.getContentManager());

            // Initialize our ViewModel from the Factory
            mBookmarksVM = BookmarksViewModel.create((AppCompatActivity) getActivity(), factory);

            // Each emission replaces the whole list with the current bookmarks and redraws it.
            Observer<List<ReaderPage>> bookmarksObserver = bookmarks -> {
                try {
                    setContents(bookmarks);
                    updateItems();
                } catch (Exception e){
                    e.printStackTrace();
                }
            };
            try {
                // An empty content id filters bookmarks only by page type; otherwise they are also
                // limited to that edition.
                if (TextUtils.isEmpty(mContentId)) {
                    // Observing with this fragment as owner ties the updates to its lifecycle.
                    mBookmarksVM.getLiveBookmarksForPageType(mPageType).observe(this, bookmarksObserver);
                } else {
                    mBookmarksVM.getLiveBookmarksForEdition(mContentId, mPageType).observe(this, bookmarksObserver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected BaseRecyclerViewAdapter<ReaderPage, BookmarkVH> getAdapter() {
        return new PSBookmarksListAdapter(mItemClickListener, mItemLongClickListener);
    }

    @Override
    public int getLayout() {
        return R.layout.pspopups_saved_fragment;
    }

    @Override
    public boolean decrypt() {
        return true;
    }

    @Override
    public boolean handleAction(Action action) {
        // A null action goes straight to the superclass.
        if (action != null) {
            Action.ActionName actionName = action.getName();
            action.getParams();

            switch (actionName) {
                // Both remove-all actions delete every bookmark currently in the adapter's list.
                // Bookmarks appear to refresh through the live observer, since the list is not
                // touched here.
                case REMOVE_ALL_BOOKMARKS:
                case REMOVE_ALL_BOOKMARKS_FOR_EDITION: {
                    mReaderManager.getBookmarkManager().removeBookmarks(mAdapter.getList(), mEdition,true);
                    Log.d(TAG, "Action: " + actionName);
                    return true;
                }
            }

        }
        return super.handleAction(action);
    }

    @Override
    public void actOnSelection(List<ReaderPage> selectedItems) {
        // The superclass runs first, then the removal, then selections are cleared.
        super.actOnSelection(selectedItems);

        // A null selection skips removal, but selections are still cancelled.
        if (selectedItems != null) {
            mReaderManager.getBookmarkManager().removeBookmarks(selectedItems, mEdition,true);
        }

        if (mAdapter != null) {
            mAdapter.cancelSelections();
        }

    }
}
