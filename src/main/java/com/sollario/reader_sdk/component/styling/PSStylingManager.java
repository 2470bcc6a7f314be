/*
 * Implements IStylingManager and declares no members of its own.
 */
package com.sollario.reader_sdk.component.styling;

public class PSStylingManager implements IStylingManager {
}
