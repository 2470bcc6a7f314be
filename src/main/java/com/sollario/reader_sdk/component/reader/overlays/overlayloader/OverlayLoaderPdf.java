/*
 * The public fields are set by the owner after construction: render does nothing without doc and
 * viewCtrl, and load posts nothing without handler. Pending work survives a pause, since onPause
 * only removes the posted task and onResume posts it again.
 */
package com.sollario.reader_sdk.component.reader.overlays.overlayloader;

import android.content.Context;
import android.os.Handler;

import com.pdftron.pdf.PDFDoc;
import com.sollario.reader_sdk.component.listener.RenderingFinishedListener;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.reader.pdf.PSPdfViewCtrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts a page's overlays (links, popups, media) on its PDF, layer by layer; {@link #add} collects a layer,
 * {@link #load} collects the last one and renders them all, then tells the {@link RenderingFinishedListener}.
 */
public class OverlayLoaderPdf {

    public PDFDoc doc;
    public PSPdfViewCtrl viewCtrl;
    public Handler handler;
    public RenderingFinishedListener renderingFinishedListener;
    public Map<Integer, String> titleList = new HashMap<>();

    protected final Context mContext;
    protected final Map<Integer, List<MediaObject>> mLayers = new HashMap<>();
    protected boolean mPaused, mRenderPending;
    /**
     * One Runnable instance, so removeCallbacks in cancel matches every earlier post of it.
     */
    private final Runnable mRenderTask = this::render;

    public OverlayLoaderPdf(Context context) {
        mContext = context;
    }

    public void add(int layerId, List<MediaObject> mediaObjects) {
        // Layers only grow: a repeated layerId appends to its list, and a null list still creates
        // an empty layer.
        List<MediaObject> layer = mLayers.get(layerId);
        if (layer == null) {
            layer = new ArrayList<>();
            mLayers.put(layerId, layer);
        }
        if (mediaObjects != null) {
            layer.addAll(mediaObjects);
        }
    }

    public void load(int layerId, List<MediaObject> mediaObjects) {
        add(layerId, mediaObjects);
        mRenderPending = true;
        if (!mPaused && handler != null) {
            handler.post(mRenderTask);
        }
    }

    protected void render() {
        // Without doc or viewCtrl the pending flag stays set, so a later onResume or load retries.
        // Several posts from repeated loads render once, because the first run clears the flag.
        if (!mRenderPending || doc == null || viewCtrl == null) {
            return;
        }
        mRenderPending = false;
        viewCtrl.requestRendering();
        if (renderingFinishedListener != null) {
            renderingFinishedListener.onRenderingFinished();
        }
    }

    public void onResume() {
        mPaused = false;
        if (mRenderPending && handler != null) {
            handler.post(mRenderTask);
        }
    }

    public void onPause() {
        mPaused = true;
        cancel();
    }

    public void cancel() {
        if (handler != null) {
            handler.removeCallbacks(mRenderTask);
        }
    }

    public void onDestroy() {
        cancel();
        // After this, load needs a new doc and viewCtrl before anything renders again; handler and
        // listener are left set.
        mRenderPending = false;
        mLayers.clear();
        doc = null;
        viewCtrl = null;
    }
}
