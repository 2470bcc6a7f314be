package com.sollario.reader_sdk.component.images;

import com.sollario.reader_sdk.R;

/**
 * Mutable per-request settings. By default the image is unencrypted and memory-cached, there is no
 * filesystem check, and it uses the error fallback drawable with a transparent placeholder.
 * requestedPath starts null.
 */
public class ImageOptions {
    /**
     * Whether the image is encrypted
     */
    public boolean isEncrypted = false;
    /**
     * Whether the image is cached in memory
     */
    public boolean useMemCache = true;
    /**
     * Whether to check against the filesystem in case already saved to device
     */
    public boolean checkForDownloaded = false;
    /**
     * Resource ID of the fallback image
     */
    public int fallbackResource = R.drawable.ic_error_fallback;
    /**
     * Resource ID of the placeholder image
     */
    public int placeholderResource = android.R.color.transparent;
    /**
     * Directory path for file-system image
     */
    public String requestedPath;

}
