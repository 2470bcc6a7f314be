package com.sollario.reader_sdk.component.listener;

/**
 * Told when the overlays of a page have been put on it.
 */
public interface RenderingFinishedListener {

    /**
     * Takes no arguments; the listener must know which page it is waiting for.
     */
    void onRenderingFinished();
}
