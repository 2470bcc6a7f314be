package com.sollario.reader_sdk.component.images.glide;

import android.content.Context;

/**
 * The reader's entry to Glide (as Glide's annotation processor generates it for an app module).
 */
public final class GlideApp {

    private GlideApp() {
    }

    /**
     * Each call gives a new GlideRequests for this context.
     */
    public static GlideRequests with(Context context) {
        return new GlideRequests(context);
    }
}
