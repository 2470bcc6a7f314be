/*
 * Request manager that creates each request type through as(), so every request it hands out is a
 * GlideRequest built from defaultOptions.copy(). The other overrides only narrow return types for
 * chaining.
 */
package com.sollario.reader_sdk.component.images.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide's RequestManager giving {@link GlideRequest}s (as Glide generates it).
 */
public class GlideRequests extends RequestManager {

    public GlideRequests(Context context) {
        super(context);
    }

    @Override
    public <R> GlideRequest<R> as(Class<R> resourceClass) {
        return new GlideRequest<>(context, resourceClass, defaultOptions.copy());
    }

    @Override
    public GlideRequests setDefaultRequestOptions(RequestOptions options) {
        return (GlideRequests) super.setDefaultRequestOptions(options);
    }

    @Override
    public GlideRequests applyDefaultRequestOptions(RequestOptions options) {
        return (GlideRequests) super.applyDefaultRequestOptions(options);
    }

    /**
     * The parent builds this through as(), which is overridden here, so the cast to GlideRequest
     * holds.
     */
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }
}
