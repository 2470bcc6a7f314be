/*
 * Declares PSComparisonManager as an IComparisonManager with no members of its own.
 */
package com.sollario.reader_sdk.component.content;

public class PSComparisonManager implements IComparisonManager {
}
