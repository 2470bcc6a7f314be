package com.sollario.reader_sdk.component.listener;

import com.sollario.reader_sdk.component.object.content.ContentException;

/**
 * Told when the reader has shown its content, or could not.
 */
public interface ReaderLoadListener {

    void loaded();

    /**
     * The cause comes as a ContentException.
     */
    void failed(ContentException e);
}
