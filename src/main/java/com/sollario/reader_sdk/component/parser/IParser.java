package com.sollario.reader_sdk.component.parser;

/**
 * Reads one kind of object from a feed (JSON object or array, or their text, or XML text).
 */
public interface IParser<T> {

    T parse(Object pReaderStream);

    T parse(Object pReaderStream, int pPageNum);

    void setDefault(T pDefault);
}
