// Stands in for com.bumptech.glide.RequestManager (Glide): starts image requests with default options.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.RequestOptions;

public class RequestManager {
    protected final Context context;
    protected RequestOptions defaultOptions = new RequestOptions();

    /**
     * This stub binds to no lifecycle, whereas Glide's request managers pause and resume their
     * requests as the activity or fragment stops and starts.
     */
    public RequestManager(Context context) {
        this.context = context;
    }

    public RequestManager setDefaultRequestOptions(RequestOptions options) {
        defaultOptions = options.copy();
        return this;
    }

    public RequestManager applyDefaultRequestOptions(RequestOptions options) {
        defaultOptions.apply(options);
        return this;
    }

    public <R> RequestBuilder<R> as(Class<R> resourceClass) {
        return new RequestBuilder<>(context, resourceClass, defaultOptions.copy());
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return as(Bitmap.class);
    }

    public RequestBuilder<Drawable> asDrawable() {
        return as(Drawable.class);
    }

    public RequestBuilder<Drawable> load(String url) {
        return asDrawable().load(url);
    }
}
