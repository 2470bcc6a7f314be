package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Told when a view (e.g. a WebView) has loaded its content, or could not.
 */
public interface LoadingCallback {

    /**
     * Called with a flag; a failure with its cause comes through failed.
     */
    void loaded(boolean loaded);

    void failed(ContentException e);
}
