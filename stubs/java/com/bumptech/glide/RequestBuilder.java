// Stands in for com.bumptech.glide.RequestBuilder (Glide): decodes the model (image bytes, a Bitmap or a Drawable),
// or the bytes read off the main thread from a URL or file,
// fits it into the override size, tells the listener and sets it on the ImageView (the error image if it can't).
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestBuilder<T> {
    private static final ExecutorService LOADER = Executors.newCachedThreadPool();
    private final Context context;
    private final Class<T> resourceClass;
    private final RequestOptions options;
    private RequestListener<T> listener;
    private Object model;
    private int width = Target.SIZE_ORIGINAL, height = Target.SIZE_ORIGINAL;

    protected RequestBuilder(Context context, Class<T> resourceClass, RequestOptions options) {
        this.context = context;
        this.resourceClass = resourceClass;
        this.options = options;
    }

    /**
     * Each call replaces the one stored listener, while Glide's addListener adds to a list and
     * calls every listener it was given.
     */
    public RequestBuilder<T> addListener(RequestListener<T> listener) {
        this.listener = listener;
        return this;
    }

    public RequestBuilder<T> load(byte[] model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> load(String model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> load(Bitmap model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> load(Drawable model) {
        this.model = model;
        return this;
    }

    public RequestBuilder<T> override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public RequestBuilder<T> override(int size) {
        return override(size, size);
    }

    /**
     * The strategy is ignored and decode always fits centre, while Glide applies the strategy it
     * is given.
     */
    public RequestBuilder<T> downsample(DownsampleStrategy strategy) {
        return this;
    }

    /**
     * No transition is ever run here, unlike Glide, which animates with the given options.
     */
    public RequestBuilder<T> transition(TransitionOptions<?, ? super T> transitionOptions) {
        return this;
    }

    public ViewTarget<ImageView, T> into(ImageView view) {
        ViewTarget<ImageView, T> target = new ViewTarget<>(view);
        if (model instanceof String) {
            final String url = (String) model;
            if (url.isEmpty()) return target;
            final Handler main = new Handler(Looper.getMainLooper());
            // Nothing is cached, so each load reads the URL or file again, although Glide keeps
            // memory and disk caches unless the options turn them off.
            LOADER.execute(() -> {
                byte[] bytes = null;
                try (InputStream in = url.contains("://") ? new URL(url).openStream() : new FileInputStream(url)) {
                    bytes = in.readAllBytes();
                } catch (Exception e) {
                    bytes = null;
                }
                final byte[] loaded = bytes;
                main.post(() -> {
                    model = loaded;
                    into(view);
                });
            });
            return target;
        }
        // Bytes, Bitmaps and Drawables are decoded synchronously on the calling thread, whereas
        // Glide decodes off the main thread.
        Object resource = decode();
        if (resource == null) {
            GlideException e = new GlideException("Failed to load resource: " + model);
            if ((listener == null || !listener.onLoadFailed(e, model, target, true)) && options.errorId != 0) {
                view.setImageResource(options.errorId);
            }
            return target;
        }
        // DataSource.LOCAL is always reported here, whereas Glide reports where the resource
        // really came from.
        if (listener == null || !listener.onResourceReady(resourceClass.cast(resource), model, target, DataSource.LOCAL, true)) {
            if (resource instanceof Bitmap) view.setImageBitmap((Bitmap) resource);
            else view.setImageDrawable((Drawable) resource);
        }
        return target;
    }

    private Object decode() {
        Bitmap bitmap = null;
        if (model instanceof byte[]) {
            byte[] bytes = (byte[]) model;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else if (model instanceof Bitmap) {
            bitmap = (Bitmap) model;
        } else if (model instanceof Drawable) {
            return resourceClass == Drawable.class ? model : null;
        }
        if (bitmap == null) return null;
        if (width > 0 && height > 0 && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
            // fit centre: the largest size within width x height of the same aspect
            float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return resourceClass == Drawable.class ? new BitmapDrawable(context.getResources(), bitmap) : bitmap;
    }
}
