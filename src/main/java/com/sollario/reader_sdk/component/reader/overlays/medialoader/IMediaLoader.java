package com.sollario.reader_sdk.component.reader.overlays.medialoader;

/**
 * Loads the media (video, audio, galleries) that page overlays open.
 */
public interface IMediaLoader {
}
