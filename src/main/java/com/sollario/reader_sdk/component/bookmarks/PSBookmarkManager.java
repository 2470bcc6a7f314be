/*
 * Reads and clears page bookmarks, using ContentDao for reads and the content manager for updates
 * and moves. getAllBookmarks runs on the shared worker pool and calls its listener from that
 * worker thread. removeBookmarks unflags each page, then either moves the page's files to the
 * edition's temp folder or just saves the page.
 */
package com.sollario.reader_sdk.component.bookmarks;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.content.IPathManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.db.EditionDatabase;
import com.sollario.reader_sdk.component.object.db.dao.ContentDao;
import com.sollario.reader_sdk.component.threading.PSThreadManager;

import java.util.ArrayList;
import java.util.List;

public class PSBookmarkManager implements IBookmarkManager {

    private static final String TAG = "PS_" + PSBookmarkManager.class.getSimpleName();

    private final IContentManager mContentManager;
    private final IPathManager mPathManager;
    private final ContentDao mContentDao;

    public PSBookmarkManager(IContentManager contentManager, IPathManager pathManager) {
        mContentManager = contentManager;
        mPathManager = pathManager;
        // The DAO is built from the ReaderManager singleton's application context, so that context
        // must already be available when this constructor runs.
        mContentDao = EditionDatabase.create(ReaderManager.getInstance().getApplicationContext()).contentDao();
    }

    @Override
    public void getAllBookmarks(IContentManager.IContentListListener<List<? extends BaseReaderPage>> listener) {
        PSThreadManager.getInstance().submit(() -> {
            try {
                List<ReaderPage> bookmarks = new ArrayList<>();
                // Pages returned by getPages(true) are checked again with isBookmarked, so only
                // flagged pages are delivered. If none are flagged, an empty list is delivered.
                for (ReaderPage page : mContentDao.getPages(true)) {
                    if (page.isBookmarked()) {
                        bookmarks.add(page);
                    }
                }
                listener.deliverContent(bookmarks);
            } catch (Exception e) {
                // Any error in the query or the filtering is wrapped as a CACHE_ERROR tagged with
                // this class's name.
                listener.failed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG, e));
            }
        });
    }

    @Override
    public void removeBookmarks(List<? extends BaseReaderPage> pages, ReaderEdition edition, boolean releaseContent) {
        for (BaseReaderPage page : new ArrayList<>(pages)) {
            page.setIsBookmarked(false);
            // Files move to the temp cache folder only when release is requested, the edition is
            // given, and neither the edition nor the page is downloaded. For example, a page of a
            // downloaded edition is only saved unflagged and keeps its files.
            if (releaseContent && edition != null && !edition.isDownloaded() && !page.isDownloaded()) {
                mContentManager.moveContent(page, mPathManager.getTempDirFor(edition.getPublicationId(), edition.getEditionGuid()), null);
            } else {
                mContentManager.updatePage(page, null);
            }
        }
    }
}
