package com.sollario.reader_sdk.component.reader.popups;

/**
 * Keeps the popups (articles) of the reader.
 */
public interface IPopupManager {
}
