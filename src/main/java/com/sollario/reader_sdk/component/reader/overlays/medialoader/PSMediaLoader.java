/*
 * Implements IMediaLoader and declares no members of its own.
 */
package com.sollario.reader_sdk.component.reader.overlays.medialoader;

public class PSMediaLoader implements IMediaLoader {
}
