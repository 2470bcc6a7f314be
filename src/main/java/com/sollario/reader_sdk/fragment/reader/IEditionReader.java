/*
 * Contract for a reader that holds an edition: get and set it, or replace it with updateEdition,
 * optionally with content options. getReaderEdition is a separate accessor left to
 * implementations.
 */
package com.sollario.reader_sdk.fragment.reader;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

/**
 * A reader that shows a {@link ReaderEdition}.
 */
public interface IEditionReader<T extends BaseReaderPage> {

    ReaderEdition getEdition();

    void setEdition(ReaderEdition edition);

    void updateEdition(ReaderEdition edition);

    void updateEdition(ReaderEdition edition, ContentOptions options);

    ReaderEdition getReaderEdition();
}
