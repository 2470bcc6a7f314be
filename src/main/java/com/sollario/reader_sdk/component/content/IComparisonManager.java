package com.sollario.reader_sdk.component.content;

/**
 * Compares reader content (e.g. a stored copy with a fetched one).
 */
public interface IComparisonManager {
}
