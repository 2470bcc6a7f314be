package com.sollario.reader_sdk.util;

/**
 * Small helpers of the reader SDK.
 */
public class PSUtils {

    /**
     * Whether the reader runs in debug mode (Consts.isDebug, set from the config; off until set).
     */
    public static boolean isDebug() {
        return Boolean.TRUE.equals(Consts.isDebug);
    }
}
