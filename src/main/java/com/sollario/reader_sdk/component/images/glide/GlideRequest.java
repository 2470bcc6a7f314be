/*
 * Glide's request builder, narrowed so that each chained call the reader uses returns a
 * GlideRequest rather than the parent RequestBuilder type. Each override passes its arguments to
 * the parent unchanged and casts the result back. Callers can then chain load, override,
 * downsample, transition and listener calls without losing the type.
 */
package com.sollario.reader_sdk.component.images.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide's RequestBuilder with the reader's options (as Glide generates it).
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private: instances come from GlideRequests.as, which supplies the options.
     */
    GlideRequest(Context context, Class<TranscodeType> transcodeClass, RequestOptions options) {
        super(context, transcodeClass, options);
    }

    /**
     * The cast holds only while the parent returns a builder of this same class; every override
     * below relies on that.
     */
    @Override
    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        return (GlideRequest<TranscodeType>) super.addListener(listener);
    }

    @Override
    public GlideRequest<TranscodeType> load(byte[] model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequest<TranscodeType> load(Bitmap model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequest<TranscodeType> load(Drawable model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * Takes width and height separately; the single-size form below passes one value for both.
     */
    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> override(int size) {
        return (GlideRequest<TranscodeType>) super.override(size);
    }

    @Override
    public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public GlideRequest<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> options) {
        return (GlideRequest<TranscodeType>) super.transition(options);
    }
}
