package com.sollario.reader_sdk.component.bookmarks;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

import java.util.List;

/**
 * The bookmarked (saved) pages and articles.
 */
public interface IBookmarkManager {

    /** Every bookmarked page and article, of all editions. */
    void getAllBookmarks(IContentManager.IContentListListener<List<? extends BaseReaderPage>> listener);

    /**
     * @param releaseContent also move the pages' files out of the saved folder, unless the edition or page is downloaded
     */
    void removeBookmarks(List<? extends BaseReaderPage> pages, ReaderEdition edition, boolean releaseContent);
}
