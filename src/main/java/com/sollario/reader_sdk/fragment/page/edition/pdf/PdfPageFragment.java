/*
 * Shows one edition page, or a left/right page group, as a PDF in a PSPdfViewCtrl and lays media
 * overlays over it. setupViews finds the view, and setupPdf configures a pan-only tool manager and
 * a document load listener. The loadPageContent overloads turn a path, file, cached content or raw
 * bytes into a PDFDoc, which loadPdfDoc hands to the view on the UI thread. Once the document
 * loads, loadOverlays gets the page's MediaObjects from memory, the cache or the PXML feed and
 * passes them to an OverlayLoaderPdf, whose rendering callback makes the view read-only. A
 * SharedPreferences flag per edition marks pages whose edited document was saved; flagged pages
 * skip overlay loading, and saveGeneratedPdf writes a modified document incrementally into the
 * cache, sets that flag and reloads the page from the saved file.
 */
package com.sollario.reader_sdk.fragment.page.edition.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.listener.RenderingFinishedListener;
import com.sollario.reader_sdk.component.object.content.BaseContent;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.Feed;
import com.sollario.reader_sdk.component.object.content.IContent;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.SimpleContent;
import com.sollario.reader_sdk.component.parser.BasicParser;
import com.sollario.reader_sdk.component.parser.content.PXML_Parser;
import com.sollario.reader_sdk.component.parser.content.ReaderPageOverlayParser;
import com.sollario.reader_sdk.component.reader.overlays.overlayloader.OverlayLoaderPdf;
import com.sollario.reader_sdk.component.reader.pdf.PSPdfViewCtrl;
import com.sollario.reader_sdk.component.reader.pdf.PSToolManager;
import com.sollario.reader_sdk.component.reader.pdf.PdfChangeListener;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.page.edition.EditionPageFragment;
import com.sollario.utilities.DeviceUtils;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.Print;
import com.pdftron.pdf.tools.ToolManager;
import com.pdftron.sdf.SDFDoc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Subclasses supply decryptPdfDoc; all view setup, overlay loading, saving and teardown for PDF
 * pages is shared here.
 */
public abstract class PdfPageFragment extends EditionPageFragment {

    private static final String TAG = "PdfPageFragment";
    /**
     * Prefix of the SharedPreferences file name, with the edition GUID appended, so each edition
     * keeps its own written-overlay flags keyed by page id or by the joined left and right page
     * ids.
     */
    protected static final String FILE_WRITTEN_OVERLAYS = "pdfWrittenOverlays_";

    /**
     * Found in setupViews and set to null at the end of onDestroy, which is why most methods check
     * it for null first.
     */
    protected PSPdfViewCtrl mPdfViewCtrl;
    /**
     * Replaced by each loadPageContent(byte[]) call; it is the document that new overlay loaders
     * receive, that printPage prints and that saveGeneratedPdf saves.
     */
    protected PDFDoc mPdfDoc;
    /**
     * Set true by the document load listener once the view has a document, and cleared in
     * onDestroy.
     */
    protected boolean mLoaded = false;
    /**
     * Set by overlaysLoaded and cleared at the start of each loadOverlays run; while it is false,
     * onResume restarts overlay loading.
     */
    protected boolean mOverlaysLoaded = false;
    protected OverlayLoaderPdf mOverlayLoader;
    /**
     * Reset to 1 by loadOverlays; each posted overlay launch decrements it, and the launch that
     * reaches zero calls load while earlier ones call add.
     */
    protected int overlaySemaphore = 2;
    /**
     * Set by saveOverlays to the number of pages expected to be saved: 1 for a single page, 0 to 2
     * for a page group.
     */
    protected int savePdfSemaphore = 0;
    /**
     * Baseline zoom and canvas size captured each time a document finishes loading; originalWidth
     * is the divisor in onPDFScaleChanged.
     */
    protected double normalZoom, originalWidth, originalHeight;
    /**
     * Given to every overlay loader by createOverlayLoader so a finished overlay render calls
     * onRenderingFinished; onDestroy nulls it, so loaders created afterwards get no callback.
     */
    protected RenderingFinishedListener renderingFinishedListener = this::onRenderingFinished;
    /**
     * Built in setupPdf and removed from the view in onDestroy.
     */
    public PDFViewCtrl.DocumentLoadListener mDocumentLoadListener;
    protected PSToolManager mToolManager;
    /**
     * Guards setInitialZoom so only the first call records initialZoom; onResume clears it.
     */
    protected boolean firstScale = false;
    /**
     * Zoom recorded by setInitialZoom, the reference handleZoomState measures pinch changes
     * against.
     */
    protected double initialZoom;

    /**
     * Called through renderingFinishedListener when the overlay loader finishes. It requests a
     * render so the new annotations appear, recomputes the save count, then makes the view
     * read-only and marks overlays done; nothing happens when the fragment is unusable or the view
     * is gone.
     */
    protected void onRenderingFinished() {
        try {
            if (usable()) {
                /**
                 * When annotations have been loaded, call requestRendering on PdfViewCtrl.
                 */
                if (mPdfViewCtrl != null) {
                    mPdfViewCtrl.requestRendering();
                    /**
                     * Handle saving edits to the cached doc - custom flow.
                     */
                    saveOverlays();

                    /**
                     * Mark the overlays as loaded.
                     */
                    overlaysLoaded();
                }
            }
        } catch (Exception e) {
            // Any failure in these steps is reported as an EXCEPTION load failure.
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Clearing firstScale lets the setInitialZoom call below capture the zoom as it stands
            // on resume, which becomes the baseline for pinch comparisons.
            firstScale = false;
            /**
             * Populate initial zoom level for comparison in handleZoomState method.
             */
            setInitialZoom();
            /**
             * Call PdfViewCtrl.resume if available.
             */
            if (mPdfViewCtrl != null) mPdfViewCtrl.resume();
            // The overlay loader is paused and resumed together with the view.
            if (mOverlayLoader != null) mOverlayLoader.onResume();
            // Overlays that did not finish earlier are restarted from scratch: the old loader is
            // cancelled and unhooked from renderingFinishedListener so a late finish from it
            // cannot mark this run loaded or trigger a save.
            if (!mOverlaysLoaded) {
                if (mOverlayLoader != null) {
                    mOverlayLoader.cancel();
                    mOverlayLoader.renderingFinishedListener = null;
                }
                loadOverlays();
            } else if (!hasWrittenOverlays(mContent)) {
                /**
                 * Handle saving generated overlays to page.
                 */
                saveOverlays();
            }
        } catch (Exception e) {
            // Resume errors are only printed and are not reported as load failures.
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        /**
         * Call PdfViewCtrl.pause if available.
         */
        if (mPdfViewCtrl != null) mPdfViewCtrl.pause();
        // Pauses the overlay loader alongside the view so both restart together in onResume.
        if (mOverlayLoader != null) mOverlayLoader.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        /**
         * Trigger a purge of all PSPdfViewCtrl memory resources
         */
        if (mPdfViewCtrl != null) mPdfViewCtrl.purgeMemory();
    }

    /**
     * Overridden onDestroy method to handle additional removal steps for PdfPageFragment types.
     */
    @Override
    public void onDestroy() {
        // Teardown runs inside one try, so the first exception skips the remaining steps, while
        // super.onDestroy below still runs.
        try {

            /**
             * Cancel any pending content fetching or caching tasks associated with this page's
             * content.
             */
            final List<String> cancellationHashes = new ArrayList<>();
            // A single ReaderPage cancels two requests, its url and its PXML overlay feed; a
            // PageGroup adds the same pair for each side present, up to four.
            if (mContent instanceof ReaderPage) {
                ReaderPage rPage = (ReaderPage) mContent;
                cancellationHashes.add(rPage.getUrl());
                cancellationHashes.add(mReaderManager.getEndpointManager().getPXMLEndpoint(rPage).toString());
            } else if (mContent instanceof PageGroup) {
                PageGroup pGroup = (PageGroup) mContent;
                if (pGroup.hasLeft()) {
                    ReaderPage rLeftPage = (ReaderPage) pGroup.getLeft();
                    cancellationHashes.add(rLeftPage.getUrl());
                    cancellationHashes.add(mReaderManager.getEndpointManager().getPXMLEndpoint(rLeftPage).toString());
                }

                if (pGroup.hasRight()) {
                    ReaderPage rRightPage = (ReaderPage) pGroup.getRight();
                    cancellationHashes.add(rRightPage.getUrl());
                    cancellationHashes.add(mReaderManager.getEndpointManager().getPXMLEndpoint(rRightPage).toString());
                }
            }

            /**
             * Cancel each pending request.
             */
            for (String hash : cancellationHashes) {
                // The content manager identifies pending requests by these url strings.
                mReaderManager.getContentManager().cancel(hash);
            }

            // Detaching the change listener first stops scale and tap callbacks from reaching this
            // fragment during teardown.
            if (mToolManager != null) {
                mToolManager.mPdfChangeListener = null;
                mToolManager = null;
            }

            // The loader is destroyed and unhooked so no rendering callback arrives after this
            // point.
            if (mOverlayLoader != null) {
                mOverlayLoader.onDestroy();
                mOverlayLoader.renderingFinishedListener = null;
            }

            // Loaders created after this point get no rendering callback.
            renderingFinishedListener = null;

            /**
             * Clean up PdfViewCtrl - removal & cleanup of all PSPdfViewCtrl views, tasks & callbacks.
             */
            if (mPdfViewCtrl != null) {
                /**
                 * Cancel any rendering taking place on the PdfViewCtrl.
                 */
                mPdfViewCtrl.cancelRendering();
                /**
                 * Trigger a purge of all PSPdfViewCtrl memory resources
                 */
                mPdfViewCtrl.purgeMemory();
                // The document is closed after rendering is cancelled and memory is purged, and
                // the fragment's reference is dropped with it.
                mPdfViewCtrl.closeDoc();
                mPdfDoc = null;
                // The load listener is removed before the view is destroyed, so a late load event
                // cannot call back into this fragment.
                mPdfViewCtrl.removeDocumentLoadListener(mDocumentLoadListener);
                mDocumentLoadListener = null;
                // Closing the tool and detaching the tool manager releases it from the view before
                // destruction.
                mPdfViewCtrl.closeTool();
                mPdfViewCtrl.setToolManager(null);
                // The view is removed from the root layout before destroy so the hierarchy never
                // holds a destroyed view.
                mRootView.removeView(mPdfViewCtrl);
                mPdfViewCtrl.destroy();
                mPdfViewCtrl = null;
            }
            // Marks the page as no longer loaded even when no view existed.
            mLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept outside the try so the base teardown runs even when a step above threw.
        super.onDestroy();
    }

    /**
     * Only BaseReaderPage content has a PDF endpoint; other content, or an exception while
     * building the endpoint, yields null, the exception case after reporting a load failure.
     */
    @Override
    public String getContentEndpoint(final BaseContent content) {
        try {
            if (content instanceof BaseReaderPage)
                return mReaderManager.getEndpointManager().getPdfEndpoint((BaseReaderPage) content).toString();
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
        return null;
    }

    @Override
    public int getLayout() {
        return R.layout.pspdf_page_fragment;
    }

    /**
     * This method returns an instance of the OverlayLoader to be used by this PageFragment.
     * It can be overridden to provide custom OverlayLoader instances which hold custom behaviour. e.g Accessibility compliance.
     */
    @Override
    public OverlayLoaderPdf getOverlayLoader() {
        // Returns a new loader on every call; createOverlayLoader calls this each time overlays
        // are delivered, so a reload does not reuse a cancelled loader.
        return new OverlayLoaderPdf(getActivity());
    }

    @Override
    public void onPageLoadFailed(final ContentException e) {
        // The progress bar is hidden before the base class handles the failure.
        hideProgressBar();
        super.onPageLoadFailed(e);
    }

    /**
     * Reads the whole file into memory and forwards the bytes; a null file or an unusable fragment
     * reports INVALID_PAGES, and a read error reports EXCEPTION.
     */
    @Override
    public void loadPageContent(File file) {
        try {
            if (usable() && file != null) {
                loadPageContent(FileUtils.readFileToByteArray(file));
            } else onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_PAGES, TAG));
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void onPageContentLoaded(IContent c) {
        // The base class handles the loaded content first; only then is the PDF view made visible,
        // and setVisibility is skipped when it already is.
        super.onPageContentLoaded(c);
        try {
            if (mPdfViewCtrl != null && mPdfViewCtrl.getVisibility() != View.VISIBLE)
                mPdfViewCtrl.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Resolves the page's MediaObjects and hands them to listener. listener may be null, as in the
     * no-argument form, in which case the parsed objects are only stored on the ReaderPage. Only
     * ReaderPage content is fetched; other content, or an empty endpoint, produces no callback.
     */
    public void downloadOverlays(final IContentManager.IContentListListener<List<MediaObject>> listener) {
        try {
            if (!hasWrittenOverlays(mContent)) {
                if (mContent instanceof ReaderPage) {
                    /**
                     * Retrieve ads to pass to OverlayLoader instance.
                     */
                    final ReaderPage readerPage = ((ReaderPage) mContent);
                    // The PXML endpoint is both the cache key and the download url.
                    final String url = mReaderManager.getEndpointManager().getPXMLEndpoint(readerPage).toString();
                    if (!TextUtils.isEmpty(url)) {
                        final IContentManager.IContentListener<Feed> contentListener = new IContentManager.IContentListener<Feed>() {
                            @Override
                            public void deliverContent(Feed feed) {
                                try {
                                    // A delivery that arrives after the fragment became unusable
                                    // is dropped without a callback.
                                    if (usable()) {
                                        if (!TextUtils.isEmpty(feed.getContent())) {

                                            /**
                                             * Configure a parser to parse the feed data into Media objects.
                                             */

                                            /**
                                             * If the feed data is XML (pxml), utilise the PXML parser, otherwise use the overlay parser.
                                             */
                                            final BasicParser parser = (feed.getContent().startsWith("<")) ? new PXML_Parser(readerPage.getEditionGuid(), null, null, null) : new ReaderPageOverlayParser();
                                            /**
                                             * Parse the Feed content into a List of MediaObject objects.
                                             */
                                            Object parsed = mReaderManager.getParserManager().parse(parser, feed.getContent(), null);
                                            // Only a List result replaces the page's media
                                            // objects; otherwise the previous value, possibly
                                            // null, is delivered, and loadOverlays ignores a null
                                            // list.
                                            if (parsed instanceof List<?>) {
                                                readerPage.setMediaObjects((List<MediaObject>) parsed);
                                            }

                                            /**
                                             * Deliver the page's media objects to the listener.
                                             */
                                            if (listener != null) {
                                                // The stored list is delivered, so later
                                                // loadOverlays calls can take it straight from the
                                                // page.
                                                listener.deliverContent(readerPage.getMediaObjects());
                                            }
                                        } else {
                                            // An empty feed is reported as MISSING_CACHE.
                                            if (listener != null)
                                                listener.failed(new ContentException(ContentException.Reason.MISSING_CACHE, TAG));
                                        }
                                    }
                                } catch (Exception e) {
                                    if (listener != null)
                                        listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                                }
                            }

                            @Override
                            public void failed(ContentException e) {
                                if (listener != null)
                                    listener.failed(e);
                            }
                        };

                        // Only pages that came from a zip or were downloaded try the cache first;
                        // all others go straight to the network.
                        if (readerPage.isFromZip() || readerPage.isDownloaded()) {
                            mReaderManager.getCacheManager().getCachedObjectByUrl(url, new ICacheManager.CacheDaoListener() {
                                @Override
                                public void success(CachedObject retrievedObject) {
                                    if (retrievedObject != null) {
                                        try {
                                            // A cached entry is used when it has not expired, or
                                            // from a zip regardless of expiry. Its bytes come from
                                            // memory when already loaded, otherwise from disk
                                            // through its directory path.
                                            if (!retrievedObject.isExpired() || retrievedObject.isFromZip()) {
                                                retrievedObject.setIsFromCache(true);
                                                if (retrievedObject.data != null) {

                                                    final Feed feed = new Feed(retrievedObject);
                                                    contentListener.deliverContent(feed);
                                                    // Returning here skips the network fallback below.
                                                    return;
                                                } else if (!TextUtils.isEmpty(retrievedObject.getDirPath())) {
                                                    retrievedObject.data = mReaderManager.getCacheManager().getCachedBytesFromDisk(retrievedObject);
                                                    if (retrievedObject.data != null) {
                                                        final Feed feed = new Feed(retrievedObject);
                                                        contentListener.deliverContent(feed);
                                                        return;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Reached for a null entry, an expired non-zip entry, missing
                                    // bytes or an exception, so every cache miss ends in a network
                                    // fetch.
                                    performOverlayDownload(url, contentListener);
                                }

                                @Override
                                public void failure(String message) {
                                    // A failed cache lookup also falls back to the network.
                                    performOverlayDownload(url, contentListener);
                                }
                            });
                        } else {
                            performOverlayDownload(url, contentListener);
                        }
                    }
                }
            } else {
                /*
                Overlays have already been written; keep the document read-only.
                 */
                mToolManager.setReadOnly(true);
            }
        } catch (Exception e) {
            // Any exception, including one from a null tool manager in the written-overlays
            // branch, is reported to listener if there is one.
            if (listener != null)
                listener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * For a ReaderPage the feed is requested into the temp directory for its publication and
     * edition; other content uses default ContentOptions. Errors are only printed, and listener
     * then gets no callback.
     */
    protected void performOverlayDownload(String url, IContentManager.IContentListener<Feed> listener) {
        try {
            final ContentOptions options = new ContentOptions();
            if (mContent instanceof ReaderPage) {
                ReaderPage readerPage = ((ReaderPage) mContent);
                options.requestedPath = mReaderManager.getPathManager().getTempDirFor(readerPage.getPubGuid(), readerPage.getEditionGuid());
            }
            mReaderManager.getContentManager().getFeed(url, options, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-listener form used by loadPageContent() to fetch and store the page's media objects ahead
     * of the document load.
     */
    public void downloadOverlays() {
        downloadOverlays(null);
    }

    /**
     * Only recomputes savePdfSemaphore: 1 for a single page, or the count of sides present for a
     * PageGroup, e.g. a group with only a left page gives 1 and one with both sides gives 2.
     * Synchronized on the fragment, like saveGeneratedPdf.
     */
    synchronized protected void saveOverlays() {
        try {
            /**
             * Handling saving for PageGroups can be complicated.
             * Update the savePdfSemaphore to correctly reflect the number of saves which need to
             * be executed. If required pages are available.
             */
            if (mContent instanceof PageGroup) {
                final PageGroup pGroup = (PageGroup) mContent;
                savePdfSemaphore = 0;
                if (pGroup.getLeft() != null) savePdfSemaphore++;
                if (pGroup.getRight() != null) savePdfSemaphore++;
            } else
                savePdfSemaphore = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks the view read-only before setting the flag; if mToolManager is null the exception is
     * printed and mOverlaysLoaded stays false, so onResume tries again.
     */
    protected void overlaysLoaded() {
        try {
            /*
              Set PSPdfView to readOnly
             */
            mToolManager.setReadOnly(true);
            mOverlaysLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onResume and the document load listener. Pages flagged as written skip fetching
     * and go straight to the read-only loaded state.
     */
    @Override
    public void loadOverlays() {
        try {
            /**
             *
             * If we already have added the modified overlays for this page, do not reload
             *
             */
            if (!hasWrittenOverlays(mContent)) {
                /**
                 * Assign a base semaphore value.
                 * Each overlay launch decrements it; the launch that brings it to zero loads
                 * the overlays, earlier ones only add them.
                 */
                overlaySemaphore = 1;
                // Cleared so an interrupted run is restarted by the next onResume.
                mOverlaysLoaded = false;
                final IContentManager.IContentListListener<List<MediaObject>> listListener = new IContentManager.IContentListListener<List<MediaObject>>() {
                    @Override
                    public void deliverContent(List<MediaObject> mediaObjects) {
                        // A null list is ignored and leaves the run unfinished.
                        if (mediaObjects != null) {
                            /**
                             * Create an overlay loader instance.
                             */
                            createOverlayLoader();
                            // A single launch on layer 1; with overlaySemaphore at 1 its decrement
                            // reaches zero, so it calls load rather than add.
                            organiseOverlayLaunch(1, mediaObjects);
                        }
                    }

                    @Override
                    public void failed(ContentException e) {
                        // Overlay failures are reported through the two-argument overload.
                        onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
                    }
                };

                /**
                 * If we have ads already, fire deliver content so they are loaded now, else attempt to pull them from pxml.
                 */
                if (mContent instanceof ReaderPage) {
                    ReaderPage rPage = (ReaderPage) mContent;
                    List<MediaObject> mediaObjects = rPage.getMediaObjects();
                    // Media objects already on the page, such as those stored by the prefetch in
                    // loadPageContent(), are delivered synchronously; otherwise they are fetched.
                    if (mediaObjects != null) {
                        listListener.deliverContent(mediaObjects);
                    } else downloadOverlays(listListener);
                } else
                    downloadOverlays(listListener);

            } else {
                // Written pages are only marked loaded and read-only.
                overlaysLoaded();
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Records the content's display name as the title for layerId, then posts the launch to
     * mHandler with a 100 ms delay. Nothing is posted when no overlay loader exists.
     */
    protected void organiseOverlayLaunch(final int layerId, final List<MediaObject> mediaObjects) {
        try {
            if (mOverlayLoader != null) {
                mOverlayLoader.titleList.put(layerId, mContent.getDisplayName());
                // Post the overlay launch to the handler
                mHandler.postDelayed(() -> {
                    try {
                        /**
                         * Decrement the semaphore; the launch that brings it to zero loads the
                         * overlays, earlier ones only add them.
                         */
                        if (--overlaySemaphore == 0) {
                            // Example: loadOverlays sets the semaphore to 1, so the first launch
                            // gives 0 and loads; a launch made while it stood at the field's
                            // initial 2 would give 1 and only add.
                            mOverlayLoader.load(layerId, mediaObjects);
                        } else {
                            mOverlayLoader.add(layerId, mediaObjects);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadPageContent() {
        // The base class loads the page itself; the page's media objects are also requested and
        // stored on the ReaderPage, where loadOverlays finds them after the document loads.
        super.loadPageContent();
        try {
            downloadOverlays();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadPageContent(SimpleContent<?> cached) {
        try {
            // Only byte-array content is loaded; any other content type is ignored without a
            // failure report.
            if (cached.getContent() instanceof byte[]) {
                loadPageContent((byte[]) cached.getContent());
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    public void loadPageContent(byte[] pdfBytes) {
        try {
            if (usable()) {
                // Each call replaces mPdfDoc, so later printing, saving and newly created overlay
                // loaders all use the latest document.
                mPdfDoc = new PDFDoc(pdfBytes);
                loadPdfDoc(mPdfDoc);
            }
        } catch (PDFNetException e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Implemented by subclasses to decrypt doc with the given password.
     */
    public abstract boolean decryptPdfDoc(PDFDoc doc, String password);

    /**
     * Encrypted content must pass decrypt() first; a false result reports DECRYPTION_FAILED and
     * the document is not shown. In both paths a listener calling onPageContentLoaded is
     * registered before setDoc is posted to the UI thread, so it is already listening when the
     * load event fires.
     */
    public void loadPdfDoc(final PDFDoc doc) {
        try {
            if (mContent.isEncrypted()) {
                if (decrypt()) {
                    mPdfViewCtrl.addDocumentLoadListener(() -> onPageContentLoaded(mContent));
                    PSThreadManager.getInstance().submitOnUiThread(() -> {
                        try {
                            // Setting the document on the UI thread triggers the registered load
                            // listeners, including the one from setupPdf.
                            mPdfViewCtrl.setDoc(doc);
                            hideErrorCard();
                        } catch (PDFNetException e) {
                            onPageLoadFailed(e);
                        } catch (Exception e) {
                            onPageLoadFailed(e);
                        }
                    });
                } else {
                    onPageLoadFailed(new ContentException(ContentException.Reason.DECRYPTION_FAILED, TAG));
                }
            } else {
                mPdfViewCtrl.addDocumentLoadListener(() -> onPageContentLoaded(mContent));
                PSThreadManager.getInstance().submitOnUiThread(() -> {
                    try {
                        mPdfViewCtrl.setDoc(doc);
                        hideErrorCard();
                    } catch (PDFNetException e) {
                        onPageLoadFailed(e);
                    } catch (Exception e) {
                        onPageLoadFailed(e);
                    }
                });
            }
        } catch (Exception e) {
            // Errors here, such as a missing view, are only printed and not reported as load
            // failures.
            e.printStackTrace();
        }
    }

    /**
     * A null or empty path reports INVALID_URL; otherwise loading continues through the File
     * overload.
     */
    public void loadPageContent(String path) {
        try {
            if (!TextUtils.isEmpty(path))
                loadPageContent(new File(path));
            else {
                Log.e(TAG, "Invalid path");
                onPageLoadFailed(new ContentException(ContentException.Reason.INVALID_URL, TAG));
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            if (usable()) {
                // Runs before the base class handles the configuration change.
                updateOrientation();
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void printPage() {
        try {
            if (usable()) {
                try {
                    // Starts a print job for the current mPdfDoc, named after the app.
                    Print.startPrintJob(getActivity(), getActivity().getString(R.string.app_name), mPdfDoc, 1, false);
                } catch (PDFNetException e) {
                    onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Must run after mPdfViewCtrl is found; builds the document load listener and a PSToolManager,
     * then applies fixed view settings. Any previous overlay loader is cancelled and unhooked
     * first so its callbacks cannot fire against the new setup.
     */
    public void setupPdf() {
        try {
            if (mPdfViewCtrl != null) {

                if (mOverlayLoader != null) {
                    mOverlayLoader.cancel();
                    mOverlayLoader.renderingFinishedListener = null;
                }

                // Runs each time the view finishes loading a document. It records the baseline
                // zoom and canvas size, marks the page loaded and notifies the load listener.
                // Overlays load at once when RESUMED or after 1000 ms when only STARTED; in other
                // states onResume starts them later, because mOverlaysLoaded is still false.
                mDocumentLoadListener = () -> {
                    try {
                        if (mPdfViewCtrl != null) {
                            updateOrientation();
                            normalZoom = mPdfViewCtrl.getZoom();
                            originalWidth = mPdfViewCtrl.getCanvasWidth();
                            originalHeight = mPdfViewCtrl.getCanvasHeight();
                            // Seeds the tool manager's previous zoom with the loaded zoom so the
                            // first scale change compares against it.
                            mToolManager.mPreviousZoom = normalZoom;
                            mLoaded = true;
                            ReaderLoadListener listener = getLoadListener();
                            if (listener != null) listener.loaded();
                            Lifecycle.State currentState = getLifecycle().getCurrentState();
                            if (currentState == Lifecycle.State.RESUMED) {
                                /**
                                 * Load overlays
                                 */
                                loadOverlays();
                            } else if (currentState == Lifecycle.State.STARTED && mHandler != null) {
                                Runnable task = () -> {
                                    try {
                                        // usable() is checked again because the fragment may have
                                        // gone away during the delay.
                                        if (usable()) {
                                            loadOverlays();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                };
                                /**
                                 * The fragment is only started, so defer overlay loading on the handler.
                                 */
                                mHandler.postDelayed(task, 1000L);
                            }
                        }
                    } catch (Exception e) {
                        onPageLoadFailed(e);
                    }
                };

                // Scale gestures capture the baseline and recompute the zoom, the end of a scale
                // updates navbar visibility, and taps are forwarded; moves are ignored and onMove
                // returns false.
                final PdfChangeListener changeListener = new PdfChangeListener() {
                    @Override
                    public void scaleBegin() {
                        /**
                         * Set initial zoom on scale begin.
                         */
                        setInitialZoom();
                    }

                    @Override
                    public void scaleChange(boolean shouldHideUI) {
                        /**
                         * Set initial zoom on scale change.
                         */
                        setInitialZoom();
                        /**
                         * Recalculate the tool manager's zoom values.
                         */
                        onPDFScaleChanged(shouldHideUI);
                    }

                    @Override
                    public void moved() {
                    }

                    @Override
                    public void tapped() {
                        onPdfTapped();
                    }

                    @Override
                    public void onScaleEnd(boolean shouldShowUI) {
                        /**
                         * Handle zoom state on scale end.
                         */
                        handleZoomState();
                    }

                    @Override
                    public boolean onMove() {
                        return false;
                    }
                };

                try {
                    mToolManager = new PSToolManager(mPdfViewCtrl);
                    // Scale, tap and move events from the tool manager reach this fragment through
                    // this listener.
                    mToolManager.mPdfChangeListener = changeListener;
                    /**
                     *
                     * Set PSPdfView to pan by default
                     *
                     */
                    mToolManager.setTool(
                            mToolManager.createTool(
                                    ToolManager.ToolMode.PAN,
                                    null
                            )
                    );

                    /*
                     * Set PageIndicator to not visible
                     */
                    mToolManager.setBuiltInPageNumberIndicatorVisible(false);


                    // The tool manager is attached to the view, and built-in page sliding is
                    // disabled.
                    mPdfViewCtrl.setToolManager(mToolManager);
                    mPdfViewCtrl.setBuiltInPageSlidingEnabled(false);
                    /**
                     * Set the background colour of the canvas.
                     */
                    mPdfViewCtrl.setClientBackgroundColor(0, 0, 0, true);
                    mPdfViewCtrl.setupThumbnails(true, false, false, 0, 52428800, 0.1);
                    // Pages are laid out with no spacing.
                    mPdfViewCtrl.setPageSpacing(0, 0, 0, 0);
                    // Zoom is bounded relative to the view's base zoom, from 1x to 6x, so the page
                    // cannot shrink below its fitted size.
                    mPdfViewCtrl.setZoomLimits(PDFViewCtrl.ZoomLimitMode.RELATIVE, 1, 6);
                    mPdfViewCtrl.setRenderedContentCacheSize(0);
                    // Long presses are disabled both in the PDF control and as an Android long
                    // click.
                    mPdfViewCtrl.setLongPressEnabled(false);
                    mPdfViewCtrl.setLongClickable(false);
                    // Registered before any document is set, so the first load already reaches
                    // this listener.
                    mPdfViewCtrl.addDocumentLoadListener(mDocumentLoadListener);
                    /**
                     * Turn on Anti aliasing. This anti-aliases the PDF's vectors.
                     */
                    mPdfViewCtrl.setAntiAliasing(true);
                    // Image smoothing is off while caching is on.
                    mPdfViewCtrl.setImageSmoothing(false);
                    mPdfViewCtrl.setCaching(true);
                    mPdfViewCtrl.setDirectionalLockEnabled(false);
                    updateOrientation();
                } catch (PDFNetException e) {
                    onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    /**
     * Derives the zoom as canvas width per page over originalWidth; on a double spread the width
     * is halved and truncated to an int first, e.g. a canvas of 2050 gives 1025, and over an
     * original 1000 gives 1.025. The old calculated zoom is moved into mPreviousZoom before the
     * new one is stored.
     */
    protected void onPDFScaleChanged(boolean shouldHideUI) {
        try {
            if (mPdfViewCtrl != null) {
                double resultWidth = (int) (mPdfViewCtrl.getCanvasWidth() / (isDoublePageSpread() ? 2 : 1));
                double resultZoom = resultWidth / originalWidth;
                mToolManager.mPreviousZoom = mToolManager.mCalculatedZoom;
                mToolManager.mCalculatedZoom = resultZoom;
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    protected void onPdfTapped() {
        try {
            // Taps are reported only when reader settings exist and magazineMode is on.
            if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().magazineMode) {
                Action action = new Action(Action.ActionName.PDF_TAPPED, TAG);
                mReaderManager.getActionManager().notify(action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the initial zoom level for comparison in {@link #handleZoomState()}.
     */
    protected void setInitialZoom() {
        try {
            // Only the first call after firstScale is cleared records the zoom; later calls keep
            // that baseline until onResume clears firstScale again.
            if (!firstScale && mPdfViewCtrl != null) {
                initialZoom = mPdfViewCtrl.getZoom();
                firstScale = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles state of PDF zoom. Checks if the page has been 'zoomed in'/'zoomed out' past a certain threshold, and depending on the device and orientation, will hide or show the navigation bar.
     * The change is notified through the action manager.
     */
    protected void handleZoomState() {
        try {
            setInitialZoom();
            if (mPdfViewCtrl != null) {
                double currentZoom = mPdfViewCtrl.getZoom();
                // zoomThreshold holds the absolute zoom change since initialZoom, e.g. going from
                // 1.0 to 1.3 gives 0.3.
                double zoomThreshold = Math.abs(currentZoom - initialZoom);
                boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                double hideToolbarThreshold = 0.5;
                // Extra-large tablets, and phones in landscape, use the lower threshold of 0.2.
                if (DeviceUtils.isXLargeTablet(mReaderManager.getApplicationContext()) || ((DeviceUtils.isPhone(mReaderManager.getApplicationContext())) && !isPortrait)) {
                    /**
                     * Set to lower value for large tablets and for phones in landscape.
                     */
                    hideToolbarThreshold = 0.2;
                }

                // A change below the threshold shows the navbar and any larger change hides it,
                // both only when hideNavbarOnPinchToZoom is set. With the 0.3 change above, a
                // phone in portrait (threshold 0.5) notifies VISIBLE and an extra-large tablet
                // (0.2) notifies GONE.
                if (zoomThreshold < hideToolbarThreshold) {

                    Action action;
                    if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().hideNavbarOnPinchToZoom) {
                        action = new Action(Action.ActionName.PDF_PINCH_TO_ZOOM, TAG);
                        action.addParam(Action.ActionParam.VISIBILITY, View.VISIBLE);
                        mReaderManager.getActionManager().notify(action);
                    }

                } else {
                    if (mReaderManager.getConfigManager().getReader().getSettings() != null && mReaderManager.getConfigManager().getReader().getSettings().hideNavbarOnPinchToZoom) {
                        Action action = new Action(Action.ActionName.PDF_PINCH_TO_ZOOM, TAG);
                        action.addParam(Action.ActionParam.VISIBILITY, View.GONE);
                        mReaderManager.getActionManager().notify(action);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setupViews(View rootView) {
        // The base views are set up first; then the PDF view is found and configured.
        super.setupViews(rootView);
        try {
            /**
             * Initialise PdfViewCtrl
             */
            mPdfViewCtrl = rootView.findViewById(R.id.pdfviewctrl);
            setupPdf();
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
        }
    }

    @Override
    protected void onErrorCardTapped(View rootView) {
        // Taps on the error card are treated as PDF taps, so magazine mode sends the same
        // notification.
        onPdfTapped();
    }

    public void updateOrientation() {
        try {
            if (mPdfViewCtrl != null) {
                int orientation = getResources().getConfiguration().orientation;
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Only when a document exists, wires a fresh loader to mPdfDoc, the view, mHandler and
     * renderingFinishedListener, through which a finished render reaches onRenderingFinished.
     */
    protected void createOverlayLoader() {
        try {
            if (mPdfDoc != null) {
                mOverlayLoader = getOverlayLoader();
                mOverlayLoader.doc = mPdfDoc;
                mOverlayLoader.viewCtrl = mPdfViewCtrl;
                mOverlayLoader.handler = mHandler;
                mOverlayLoader.renderingFinishedListener = renderingFinishedListener;
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Saves the edited mPdfDoc incrementally over the page's cached PDF; that is refused after an
     * xref repair. For a PageGroup, pageCount picks a side by its 1-based position, so 1 gives
     * getPage(0) and 2 gives getPage(1). Only normal pdf pages that are not yet flagged and have
     * unsaved changes go on; SaveGeneratedPdfListener then writes to the cache entry found for the
     * page url.
     */
    synchronized protected void saveGeneratedPdf(IContent content, int pageCount) {
        try {
            /**
             * Save changes to disk asynchronously if changes have been made to the pdf.
             */
            if (!mPdfDoc.hasRepairedXRef()) {
                BaseReaderPage page;
                if (content instanceof PageGroup) {
                    page = ((PageGroup) content).getPage(pageCount - 1);
                } else {
                    page = ((BaseReaderPage) content);
                }
                if (page != null && "normal".equals(page.getPageType()) && "pdf".equals(page.getContentType()) && !hasWrittenOverlays(page) && mPdfDoc.isModified()) {
                    mReaderManager.getCacheManager().getCachedObjectByUrl(page.getUrl(), new SaveGeneratedPdfListener(this, page));
                }
            } else {
                Log.w(TAG, "Document hasRepairedXRef - unable to incrementally save");
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * This method facilitates checking of whether {@link com.sollario.reader_sdk.component.object.content.BaseReaderPage} objects have written data,
     * so their content can be marked as read only.
     *
     * @param content IContent instance to check.
     * @return True/false state value representing whether data has been written to page content.
     */
    protected boolean hasWrittenOverlays(final IContent content) {
        try {
            if (usable()) {
                if (content instanceof BaseReaderPage) {
                    final BaseReaderPage page = (BaseReaderPage) content;
                    final SharedPreferences sp = getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + page.getEditionGuid(), Context.MODE_PRIVATE);
                    return sp.contains(page.getId());
                } else if (content instanceof PageGroup) {
                    // A group is keyed by its left and right page ids joined, e.g. 12 and 13 give
                    // 1213, in the preferences file of the left page's edition, or of the right
                    // page's edition when that is empty.
                    String pGroupHash = "";
                    String lPageId = "";
                    String rPageId = "";
                    String editionGuid = "";
                    if (((PageGroup) content).getLeft() != null) {
                        lPageId = ((PageGroup) content).getLeft().getId();
                        editionGuid = ((PageGroup) content).getLeft().getEditionGuid();
                    }

                    if (((PageGroup) content).getRight() != null) {
                        rPageId =  ((PageGroup) content).getRight().getId();
                        if(TextUtils.isEmpty(editionGuid)) {
                            editionGuid = ((PageGroup) content).getRight().getEditionGuid();
                        }
                    }
                    pGroupHash = lPageId + rPageId ;
                    final SharedPreferences sp = getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + editionGuid, Context.MODE_PRIVATE);
                    return sp.contains(pGroupHash);
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
        // Reached when the fragment is unusable, the content is of another type, or an exception
        // occurred.
        return false;
    }

    /**
     * Writes the same keys hasWrittenOverlays reads, with the value true. apply() saves to disk
     * asynchronously, but the in-memory preferences change at once, so an immediate
     * hasWrittenOverlays already sees the flag.
     */
    protected void writeHasWrittenOverlays(final IContent content) {
        try {
            if (usable()) {
                if (content instanceof BaseReaderPage) {
                    final BaseReaderPage page = (BaseReaderPage) content;
                    if (usable()) {
                        final SharedPreferences sp = getActivity().getSharedPreferences(FILE_WRITTEN_OVERLAYS + page.getEditionGuid(), Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean(page.getId(), true).apply();
                    }
                } else if (content instanceof PageGroup) {
                    String pGroupHash = "";
                    String lPageId = "";
                    String rPageId = "";
                    String editionGuid = "";
                    if (((PageGroup) content).getLeft() != null) {
                        lPageId = ((PageGroup) content).getLeft().getId();
                        editionGuid = ((PageGroup) content).getLeft().getEditionGuid();
                    }

                    if (((PageGroup) content).getRight() != null) {
                        rPageId = ((PageGroup) content).getRight().getId();
                        if(TextUtils.isEmpty(editionGuid)) {
                            editionGuid = ((PageGroup) content).getRight().getEditionGuid();
                        }
                    }
                    pGroupHash = lPageId + rPageId;
                    final SharedPreferences sp = getActivity().getSharedPreferences( FILE_WRITTEN_OVERLAYS + editionGuid, Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean(pGroupHash, true).apply();
                }
            }
        } catch (Exception e) {
            onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
        }
    }

    /**
     * Receives the page's cache entry, overwrites its file with an incremental save of the
     * fragment's current document, then registers the entry with the cache again under the page
     * url. It holds the fragment, so each step checks usable() again.
     */
    static class SaveGeneratedPdfListener implements ICacheManager.CacheDaoListener {
       final BaseReaderPage page;
       final PdfPageFragment fragment;

       SaveGeneratedPdfListener(PdfPageFragment fragment, BaseReaderPage page) {
          this.fragment = fragment;
          this.page = page;
       }

       public void success(CachedObject object) {
          try {
             if(this.fragment.usable()) {
                // The save runs on the UI thread through PSThreadManager.
                Runnable saveTask = () -> {
                   try {
                      if(this.fragment.usable()) {
                         boolean locked = false;

                         try {
                            // Save the document incrementally into the cache path while holding the doc lock
                            this.fragment.mPdfViewCtrl.docLock(true);
                            locked = true;
                            // An incremental save appends the changes to the file at the entry's
                            // full path.
                            this.fragment.mPdfDoc.save(object.getFullPath(), SDFDoc.SaveMode.INCREMENTAL, null);
                            // Once the file is written, the entry is registered again, and
                            // GeneratedPdfCachedListener finishes the flow.
                            this.fragment.mReaderManager.getCacheManager().addToCache(object, this.page.getUrl(), new GeneratedPdfCachedListener(this, this.page));
                         } catch (Exception e) {
                            this.fragment.onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e), false);
                         } finally {
                            if(locked) {
                               this.fragment.mPdfViewCtrl.docUnlock();
                            }

                         }
                      }
                   }
                   catch(Exception e) {
                      e.printStackTrace();
                   }

                };
                PSThreadManager.getInstance().submitOnUiThread(saveTask);
             }
          }
          catch(Exception e) {
             e.printStackTrace();
          }

       }

       public void failure(String message) {
          // A failed cache lookup is reported as CACHE_ERROR.
          this.fragment.onPageLoadFailed(new ContentException(ContentException.Reason.CACHE_ERROR, TAG), false);
       }
    }

    /**
     * Last step of the save flow: flags the page as written and reloads the fragment from the
     * saved file. The flag is set first, so when the reloaded document triggers loadOverlays for
     * that same page, hasWrittenOverlays is true and overlays are not laid on again.
     */
    static class GeneratedPdfCachedListener implements ICacheManager.CacheDaoListener {
       final BaseReaderPage page;
       final SaveGeneratedPdfListener saveListener;

       GeneratedPdfCachedListener(SaveGeneratedPdfListener saveListener, BaseReaderPage page) {
          this.saveListener = saveListener;
          this.page = page;
       }

       public void success(CachedObject object) {
          try {
             Log.d(TAG, "savedGeneratedPdf: " +  object.getFullPath() + " & name: " + this.page.getDisplayName());

             this.saveListener.fragment.writeHasWrittenOverlays(this.page);
             PSThreadManager.getInstance().submitOnUiThread(() -> {
                try {
                   // The reload goes through the path overload on the UI thread, producing a new
                   // PDFDoc from the saved file.
                   this.saveListener.fragment.loadPageContent(object.getFullPath());
                }
                catch(Exception e) {
                   e.printStackTrace();
                }

             });
          }
          catch(Exception e) {
             e.printStackTrace();
          }

       }

       public void failure(String message) {
          // A failure to register the saved file is reported as EXCEPTION.
          this.saveListener.fragment.onPageLoadFailed(new ContentException(ContentException.Reason.EXCEPTION, TAG), false);
       }
    }
}
