/*
 * Loads one reader page and keeps its progress bar and error card in step with that load.
 * loadPageContent asks the cache manager for the page's URL. A usable cached object is turned into
 * content by createContent; otherwise downloadPageContent fetches the page from the server. Either
 * way, the content reaches the abstract loadPageContent(SimpleContent) on the UI thread, and only
 * while usable() still holds. Failures from any step go to onPageLoadFailed, which reports them,
 * swaps the progress bar for the error card and tells the load listener. Subclasses choose the
 * endpoint, the content type and how content is shown.
 */
package com.sollario.reader_sdk.fragment.page;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.component.viewholders.ErrorCardVH;
import com.sollario.reader_sdk.fragment.ActionContentFragment;

import java.io.File;

/**
 * One page of the reader (a PDF page, a spread or an article): fetches its content from the cache (a downloaded
 * edition) or the content server, shows it, and shows an error card when it can't.
 */
public abstract class PageFragment extends ActionContentFragment<IContent> {

    /**
     * Used as the source tag of the ContentExceptions raised here.
     */
    private static final String TAG = "PS_" + PageFragment.class.getSimpleName();

    protected View mProgressBar;
    protected ViewGroup mErrorContainer;
    protected ErrorCardVH mErrorCard;
    /**
     * May stay null; the failure path checks it before calling.
     */
    protected ReaderLoadListener mLoadListener;

    /**
     * @return the URL of this content's page file
     */
    public abstract String getContentEndpoint(BaseContent content);

    public abstract void loadPageContent(File file);

    /**
     * Both the cache path and the download path end here, posted to the UI thread.
     */
    public abstract void loadPageContent(SimpleContent<?> content);

    public abstract void printPage();

    public void setContent(IContent content) {
        mContent = content;
    }

    public void setLoadListener(ReaderLoadListener loadListener) {
        mLoadListener = loadListener;
    }

    public ReaderLoadListener getLoadListener() {
        return mLoadListener;
    }

    @Override
    public void setupViews(View view) {
        mProgressBar = view.findViewById(R.id.page_progress);
        // May be missing from a layout; showErrorCard and hideErrorCard check it for null.
        mErrorContainer = view.findViewById(R.id.page_errorContainer);
    }

    @Override
    public void loadContent() {
        loadPageContent();
    }

    /**
     * Loads the page's content: from the cache when it is there (and fresh, or from a zip), otherwise from the
     * content server.
     */
    public void loadPageContent() {
        try {
            // Missing or non-BaseContent content is skipped silently: no progress bar, no error
            // card, no listener call.
            if (!usable() || !(mContent instanceof BaseContent)) {
                return;
            }
            showProgressBar();
            final String url = getContentEndpoint((BaseContent) mContent);
            // An empty endpoint fails at once as INVALID_URL, without touching the cache.
            if (TextUtils.isEmpty(url)) {
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
                return;
            }
            // A cache lookup failure is not treated as an error; it falls back to the network like
            // a cache miss.
            mReaderManager.getCacheManager().getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
                @Override
                public void success(CachedObject cachedObject) {
                    SimpleContent<?> content = fromCache(cachedObject);
                    if (content != null) {
                        PSThreadManager.getInstance().submitOnUiThread(() -> {
                            // The fragment may have been detached between posting this and running
                            // it, so the check is repeated here.
                            if (usable()) {
                                loadPageContent(content);
                            }
                        });
                    } else {
                        downloadPageContent(url);
                    }
                }

                @Override
                public void failure(String message) {
                    downloadPageContent(url);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the load land here; failures inside the
            // callbacks take their own paths.
            onPageLoadFailed(e);
        }
    }

    private SimpleContent<?> fromCache(CachedObject cachedObject) {
        // Expired entries are rejected unless they came from a zip, so an object that is both
        // expired and from a zip is still used.
        if (cachedObject == null || (cachedObject.isExpired() && !cachedObject.isFromZip())) {
            return null;
        }
        // Bytes not held in memory are read from the entry's directory on disk and kept on the
        // object for later use.
        if (cachedObject.data == null && !TextUtils.isEmpty(cachedObject.getDirPath())) {
            cachedObject.data = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
        }
        if (cachedObject.data == null) {
            return null;
        }
        cachedObject.setIsFromCache(true);
        return createContent(cachedObject);
    }

    /**
     * @return the page content held by a cached object (a {@link Feed} here)
     */
    protected SimpleContent<?> createContent(CachedObject cachedObject) {
        return new Feed(cachedObject);
    }

    /**
     * Fetches the page content from the content server (as a {@link Feed} here).
     */
    protected void downloadPageContent(String url) {
        // A download failure shows the error card; there is no further fallback.
        mReaderManager.getContentManager().getFeed(url, new ContentOptions(), new IContentManager.IContentListener<Feed>() {
            @Override
            public void deliverContent(Feed feed) {
                PSThreadManager.getInstance().submitOnUiThread(() -> {
                    if (usable()) {
                        loadPageContent(feed);
                    }
                });
            }

            @Override
            public void failed(ContentException e) {
                onPageLoadFailed(e);
            }
        });
    }

    /**
     * Only resets the UI; through runOnUi it can be called from any thread.
     */
    public void onPageContentLoaded(IContent content) {
        runOnUi(() -> {
            hideProgressBar();
            hideErrorCard();
        });
    }

    public void onPageLoadFailed(ContentException e) {
        onPageLoadFailed(e, true);
    }

    public void onPageLoadFailed(Exception e) {
        // Wraps any other exception as an EXCEPTION-reason ContentException so that all failures
        // share one path.
        onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), true);
    }

    /**
     * @param showError TRUE to show the error card and tell the load listener; FALSE only reports it
     */
    public void onPageLoadFailed(ContentException e, boolean showError) {
        // The exception is always reported, even when showError is false.
        onContentException(e);
        if (showError) {
            runOnUi(() -> {
                hideProgressBar();
                showErrorCard(e);
            });
            // The listener is called on the caller's thread, while the UI changes may be posted.
            if (mLoadListener != null) {
                mLoadListener.failed(e);
            }
        }
    }

    protected void showErrorCard(ContentException e) {
        if (!usable() || mErrorContainer == null) {
            return;
        }
        // The card is built and added once, then reused; its secondary button hides the card and
        // reruns the whole load, cache lookup included.
        if (mErrorCard == null) {
            mErrorCard = createErrorCardVH(mErrorContainer, v -> onErrorCardTapped(mRootView), v -> {
                hideErrorCard();
                loadPageContent();
            });
            mErrorContainer.addView(mErrorCard.itemView);
        }
        // The same message is shown whatever exception is passed in.
        mErrorCard.message.setText(getString(R.string.page_error_message));
        mErrorContainer.setVisibility(View.VISIBLE);
    }

    public void hideErrorCard() {
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(View.GONE);
        }
    }

    protected ErrorCardVH createErrorCardVH(ViewGroup parent, View.OnClickListener listener, View.OnClickListener secondaryListener) {
        return new ErrorCardVH(parent, listener, secondaryListener);
    }

    /**
     * Hook for the card's primary button; it does nothing here.
     */
    protected void onErrorCardTapped(View rootView) {
    }

    protected void showProgressBar() {
        runOnUi(() -> {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideProgressBar() {
        runOnUi(() -> {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        // Runs inline on the main thread so the UI changes take effect at once; from other threads
        // it is posted.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            runnable.run();
        } else {
            PSThreadManager.getInstance().submitOnUiThread(runnable);
        }
    }

    public String getPageType() {
        // Null until setContent has been called.
        return mContent != null ? mContent.getPageType() : null;
    }

    public String getUniqueId() {
        return mContent != null ? mContent.getId() : null;
    }
}
