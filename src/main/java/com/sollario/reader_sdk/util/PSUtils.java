package com.sollario.reader_sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Patterns;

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

    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Whether the context is (or wraps) an activity that is finishing or destroyed.
     */
    public static boolean isDestroyed(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }
}
