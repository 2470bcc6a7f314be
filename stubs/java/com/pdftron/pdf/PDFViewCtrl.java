// Stands in for PDFTron's com.pdftron.pdf.PDFViewCtrl: the view that shows a PDFDoc. It keeps the document and its
// settings and tells its load listeners when a document is set; it draws nothing (the canvas is the view's size).
package com.pdftron.pdf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.tools.ToolManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class PDFViewCtrl extends ViewGroup {
    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    public enum ZoomLimitMode { RELATIVE }

    private final List<DocumentLoadListener> mLoadListeners = new ArrayList<>();
    private final ReentrantLock mDocLock = new ReentrantLock();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PDFDoc mDoc;
    private ToolManager mToolManager;
    private double mZoom = 1.0, mMinZoom = 1.0, mMaxZoom = 1.0;

    public PDFViewCtrl(Context context) {
        super(context);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDoc(PDFDoc doc) throws PDFNetException {
        if (doc == null) throw new PDFNetException("No document");
        mDoc = doc;
        mZoom = mMinZoom;
        mHandler.post(() -> {
            if (mDoc == doc) {
                for (DocumentLoadListener listener : new ArrayList<>(mLoadListeners)) listener.onDocumentLoaded();
            }
        });
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    public void addDocumentLoadListener(DocumentLoadListener listener) {
        if (listener != null) mLoadListeners.add(listener);
    }

    public void removeDocumentLoadListener(DocumentLoadListener listener) {
        mLoadListeners.remove(listener);
    }

    /**
     * cancelThreads is ignored, whereas PDFViewCtrl stops its rendering threads when it is true.
     */
    public void docLock(boolean cancelThreads) throws Exception {
        mDocLock.lock();
    }

    public void docUnlock() {
        if (mDocLock.isHeldByCurrentThread()) mDocLock.unlock();
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
    }

    public double getZoom() {
        return mZoom;
    }

    /**
     * The canvas is the view's size times the zoom with no page layout involved, while PDFViewCtrl
     * derives it from the document's pages.
     */
    public int getCanvasWidth() {
        return (int) (getWidth() * mZoom);
    }

    public int getCanvasHeight() {
        return (int) (getHeight() * mZoom);
    }

    public void setZoomLimits(ZoomLimitMode mode, double min, double max) throws PDFNetException {
        if (min <= 0 || max < min) throw new PDFNetException("Invalid zoom limits");
        mMinZoom = min;
        mMaxZoom = max;
        mZoom = Math.max(min, Math.min(max, mZoom));
    }

    /**
     * These thumbnail settings, like the spacing, sliding, cache and rendering switches below, are
     * stored nowhere and change nothing, whereas PDFViewCtrl applies them to its layout and
     * rendering.
     */
    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean useDiskCache, int thumbMaxSideLength,
                                long maxAbsoluteCacheSize, double maxPercentageCacheSize) throws PDFNetException {
    }

    public void setPageSpacing(int horizCol, int vertCol, int horizPad, int vertPad) throws PDFNetException {
    }

    public void setBuiltInPageSlidingEnabled(boolean enabled) {
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        setBackgroundColor(android.graphics.Color.rgb(r, g, b));
    }

    public void setRenderedContentCacheSize(long maxBytes) {
    }

    public void setLongPressEnabled(boolean enabled) {
    }

    public void setAntiAliasing(boolean enabled) {
    }

    public void setImageSmoothing(boolean enabled) {
    }

    public void setCaching(boolean enabled) {
    }

    public void setDirectionalLockEnabled(boolean enabled) {
    }

    public void requestRendering() {
        invalidate();
    }

    public void resume() {
    }

    public void pause() {
    }

    public void purgeMemory() {
    }

    public void cancelRendering() {
    }

    public void closeDoc() {
        mDoc = null;
    }

    public void closeTool() {
    }

    public void destroy() {
        mLoadListeners.clear();
        mToolManager = null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
