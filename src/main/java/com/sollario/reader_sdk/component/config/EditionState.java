package com.sollario.reader_sdk.component.config;

/**
 * The reading state of the edition in use, kept by the config manager.
 */
public class EditionState {
}
