package com.sollario.reader_sdk.component.adverts;

/**
 * Provides the reader's adverts; an app may set one on the ReaderManager.
 */
public interface IAdvertManager {
}
