package com.sollario.reader_sdk.component.access;

/**
 * Decides what the reader may open; an app may set one on the ReaderManager.
 */
public interface IAccessManager {
}
