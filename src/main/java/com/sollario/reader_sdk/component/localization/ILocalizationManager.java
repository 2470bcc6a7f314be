package com.sollario.reader_sdk.component.localization;

/**
 * Localization of the reader's texts; an app may set one on the ReaderManager.
 */
public interface ILocalizationManager {
}
