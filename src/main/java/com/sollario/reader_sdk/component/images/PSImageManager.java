/*
 * Loads images into ImageViews and fetches raw image bytes for callers. A source is picked in this
 * order: an in-memory LRU of decoded bitmaps, the reader's download cache, a fetch through the
 * content manager, or, when the string is not a valid URL, a drawable resource with that name.
 * Lookup and decoding run as tasks on a private background HandlerThread, and each finished Glide
 * request is posted to the main thread to be drawn. Each view must carry its URL under the
 * R.id.tag_imageUrl tag. That tag is checked before the work starts, before the request is built
 * and again before it is drawn, so a reused view is not given an image meant for another URL.
 * Caller listeners are wrapped so that a failure also puts the fallback drawable into the view.
 */
package com.sollario.reader_sdk.component.images;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;
import com.sollario.reader_sdk.component.downloads2.cache.ICacheManager;
import com.sollario.reader_sdk.component.images.glide.GlideApp;
import com.sollario.reader_sdk.component.images.glide.GlideRequest;
import com.sollario.reader_sdk.component.images.glide.GlideRequests;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;
import com.sollario.utilities.DeviceUtils;

import java.io.ByteArrayOutputStream;

public class PSImageManager implements IImageManager {
    static final String TAG = "PS_" + PSImageManager.class.getSimpleName();
    /**
     * Background handler on this manager's own HandlerThread. Every loadImage and downloadImage
     * task is posted here, so the tasks run one at a time in the order they were posted.
     */
    private final Handler mHandler;
    /**
     * Bitmaps keyed by image URL (or by the view's tag, which should match it). The limit is
     * counted in kilobytes through sizeOf, not in entries.
     */
    private final LruCache<String, Bitmap> mMemCache;
    private final Application mApplication;
    /**
     * Handler on the main looper. Views are only touched on the main thread, so Glide's into(view)
     * and direct setImageDrawable calls are posted through it.
     */
    final Handler mUiHandler;
    /**
     * Package-private so CachedImageListener can reach the content and cache managers through its
     * imageManager field.
     */
    ReaderManager mReaderManager;

    /**
     * Turns off Glide's disk and memory caches and asks for IMMEDIATE priority. Reuse therefore
     * depends on mMemCache and the cache manager, not on Glide.
     */
    private RequestOptions mDefaultRequestOptions;

    /**
     * Screen bounds used to downsample byte images: index 0 is compared with widths and index 1
     * with heights.
     */
    private int[] mScreenSize;

    public PSImageManager(Application application) {
        mApplication = application;

        //Start handler and create UI handler
        HandlerThread thread = new HandlerThread(PSImageManager.class.getSimpleName() + mApplication.getPackageName());
        // The thread has to be started before getLooper. On a thread that has not started,
        // getLooper returns null instead of waiting for the looper.
        thread.start();
        Looper looper = thread.getLooper();
        mHandler = new Handler(looper);
        mUiHandler = new Handler(Looper.getMainLooper());

        //Setup Memory Cache
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        // sizeOf is overridden so that maxSize and each entry's weight use the same unit,
        // kilobytes.
        mMemCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                try {
                    // The cache size will be measured in kilobytes rather than number of items.
                    int size = bitmap.getByteCount() / 1024;
                    // A bitmap smaller than 1 KB would round down to 0. For example, a 10x10
                    // ARGB_8888 bitmap is 400 bytes, so it is counted as 1 KB and still uses up
                    // part of the budget.
                    return size == 0 ? 1 : size;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        };

        // A failure during this setup is only logged. Any field assigned after the failing call
        // keeps its null default.
        try {
            mScreenSize = DeviceUtils.getScreenSize(mApplication);

            mReaderManager = ReaderManager.getInstance();

            // These defaults are applied to every Glide request manager in the helper loadImage
            // below.
            mDefaultRequestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .priority(Priority.IMMEDIATE)
                    .skipMemoryCache(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lock makes the check and the put happen as one step, so the first bitmap cached for a
     * key is kept and a later bitmap for the same key is dropped.
     */
    public void addToMemCache(String key, Bitmap bitmap) {
        synchronized (mMemCache) {
            if (getBitmapFromMemCache(key) == null) {
                mMemCache.put(key, bitmap);
            }
        }
    }

    /**
     * Returns true only when the view's R.id.tag_imageUrl tag equals imageUrl. A missing tag or a
     * different tag is logged and returns false, and callers then abandon the load. The comparison
     * calls equals on the stored tag, so a null imageUrl never matches.
     */
    public boolean checkTag(View imageView, String imageUrl) {
        Object taggedUrl = imageView.getTag(R.id.tag_imageUrl);
        if (taggedUrl != null) {
            if (taggedUrl.equals(imageUrl)) {
                return true;
            } else {
                Log.e(TAG, "Tag does not match: " + imageUrl);
            }
        } else {
            Log.e(TAG, "Missing tag on image, expected: " + imageUrl);
        }
        return false;
    }

    /**
     * LruCache.get is thread-safe and marks the entry as most recently used. It returns null on a
     * miss, which callers treat as "not cached".
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemCache.get(key);
    }

    @Override
    public void tint(ImageView imageView, int attr) {
    }

    /**
     * The shorter overloads fill in default ImageOptions and/or a null listener and pass
     * everything on to the four-argument version.
     */
    @Override
    public void loadImage(ImageView imageView, String imageUrl) {
        loadImage(imageView, imageUrl, new ImageOptions());
    }

    @Override
    public void loadImage(ImageView imageView, String imageUrl, ImageOptions imageOptions) {
        loadImage(imageView, imageUrl, imageOptions, null);
    }

    @Override
    public void loadImage(ImageView imageView, String imageUrl, IContentManager.IContentListener<ByteContent> imageContentListener) {
        loadImage(imageView, imageUrl, new ImageOptions(), imageContentListener);
    }

    /**
     * Builds Glide options and a wrapping listener on the calling thread, then posts the lookup to
     * mHandler. That task shows the placeholder and then tries mMemCache. On a miss it tries the
     * download cache or the content manager for a valid URL, or a drawable resource otherwise.
     * Each result is handed to the five-argument loadImage for display. Errors reach the caller
     * through wrappedListener, which also shows the fallback. Exceptions thrown before the task is
     * posted are reported straight to the caller with reason EXCEPTION.
     */
    @Override
    public void loadImage(final ImageView iv, final String url, final ImageOptions options, final IContentManager.IContentListener<ByteContent> imageContentListener) {
        try {

            // The fallback resource serves both as Glide's fallback, used for a null model, and as
            // its error drawable.
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(options.placeholderResource)
                    .fallback(options.fallbackResource)
                    .error(options.fallbackResource);

            // Both drawables are resolved once, from the application context, and captured by the
            // lambdas below.
            Drawable placeholderDrawable = ContextCompat.getDrawable(mApplication, options.placeholderResource);
            Drawable fallbackDrawable = ContextCompat.getDrawable(mApplication, options.fallbackResource);

            // On success it forwards the content unchanged. On failure it first queues the
            // fallback drawable into the view through the tag-checked helper, then passes the
            // error to the caller.
            final IContentManager.IContentListener wrappedListener = new IContentManager.IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent byteContent) {
                    if (imageContentListener != null) {
                        imageContentListener.deliverContent(byteContent);
                    }
                }

                @Override
                public void failed(ContentException e) {
                    //Show the fallback image on failure
                    loadImage(iv, url, requestOptions, fallbackDrawable, null);

                    if (imageContentListener != null) {
                        imageContentListener.failed(e);
                    }
                }
            };


            // The tag is checked first because the view may have been re-tagged for another URL
            // while this task waited in the queue. In that case nothing is loaded and no listener
            // is called.
            mHandler.post(() -> {
                try {

                    //Check to see if the image URL tag still matches after the handler task has caught up
                    if (checkTag(iv, url)) {
                        if (placeholderDrawable != null) {
                            // The placeholder is queued into the view first, so it shows while the
                            // real image is looked up.
                            loadImage(iv, url, requestOptions, placeholderDrawable, null);
                        }

                        //Check memory cache for the requested image
                        Bitmap cachedImage = null;
                        // When useMemCache is false the memory cache is neither read here nor
                        // written after decoding.
                        if (options.useMemCache) {
                            cachedImage = getBitmapFromMemCache(url);
                        }

                        if (cachedImage == null) {
                            // Turns a ByteContent from the download cache or the content manager
                            // into a Glide bitmap load. Null content or null bytes are reported as
                            // INVALID_IMAGE.
                            IContentManager.IContentListener<ByteContent> contentLoader = new IContentManager.IContentListener<ByteContent>() {
                                @Override
                                public void deliverContent(ByteContent content) {
                                    try {
                                        if (content != null) {
                                            byte[] bytes = content.getContent();
                                            if (bytes != null) {
                                                // Decoding, the screen-size downsampling and display
                                                // all happen in the helper. The listener below only
                                                // reports the outcome.
                                                loadImage(iv, url, requestOptions, bytes, new RequestListener<Bitmap>() {
                                                    @Override
                                                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                        try {
                                                            if (wrappedListener != null) {
                                                                // A Glide decode failure is reported as
                                                                // CONNECTION_ERROR. Returning false lets Glide also
                                                                // show its error drawable.
                                                                wrappedListener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                                                            }
                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                        try {
                                                            // The bitmap is cached, and the content delivered,
                                                            // only when the target is a view whose tag is not
                                                            // empty. The cache key is that tag as it stands now,
                                                            // not the url captured by this request.
                                                            if (target instanceof ViewTarget) {
                                                                ViewTarget<ImageView, Bitmap> viewTarget = (ViewTarget<ImageView, Bitmap>) target;
                                                                String tag = (String) viewTarget.getView().getTag(R.id.tag_imageUrl);
                                                                if (!TextUtils.isEmpty(tag)) {
                                                                    if (options.useMemCache) {
                                                                        addToMemCache(tag, Bitmap.createBitmap(resource));
                                                                    }

                                                                    if (wrappedListener != null) {
                                                                        wrappedListener.deliverContent(content);
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        return false;
                                                    }
                                                });
                                            } else {
                                                if (wrappedListener != null) {
                                                    wrappedListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                                }
                                            }
                                        } else {
                                            if (wrappedListener != null) {
                                                wrappedListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (wrappedListener != null) {
                                            wrappedListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                                        }
                                    }
                                }

                                // Called when the cache or network lookup fails. The fallback is
                                // set directly on the main thread without a tag check.
                                // wrappedListener.failed then also queues a tag-checked Glide load
                                // of the same fallback before informing the caller.
                                @Override
                                public void failed(ContentException e) {
                                    try {
                                        if (fallbackDrawable != null) {
                                            mUiHandler.post(() -> {
                                                if (iv != null) {
                                                    iv.setImageDrawable(fallbackDrawable);
                                                }
                                            });
                                        }

                                        Log.e(TAG, "Failed to load image: " + url);

                                        if (wrappedListener != null) {
                                            wrappedListener.failed(e);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            };

                            // A valid URL goes to the download cache or the network. Any other
                            // string is looked up as a drawable resource name in the view's
                            // package.
                            if (PSUtils.isValidUrl(url)) {
                                // With checkForDownloaded set, the download cache is asked first.
                                // Every branch of checkedListener ends either with cached bytes
                                // handed to contentLoader or with a content-manager fetch.
                                if (options != null && options.checkForDownloaded) {
                                    ICacheManager.CacheDaoListener checkedListener = new ICacheManager.CacheDaoListener() {
                                        @Override
                                        public void success(CachedObject cachedObject) {
                                            if (cachedObject != null) {
                                                try {
                                                    // An expired entry is fetched again unless it came
                                                    // from a zip. Zip entries are used even when
                                                    // expired.
                                                    if (cachedObject.isExpired() && !cachedObject.isFromZip()) {
                                                        mReaderManager.getContentManager().getImage(url, new ContentOptions(options),
                                                                contentLoader);
                                                    } else {
                                                        // The entry is marked as coming from the cache
                                                        // before it is wrapped in ByteContent for
                                                        // contentLoader.
                                                        cachedObject.setIsFromCache(true);

                                                        if (cachedObject.data != null) {
                                                            ByteContent byteContent = new ByteContent(cachedObject);
                                                            contentLoader.deliverContent(byteContent);
                                                        } else if (!TextUtils.isEmpty(cachedObject.getDirPath())) {
                                                            // The record has no bytes in memory but has a
                                                            // directory path, so its bytes are read from disk.
                                                            // If that read returns null, the image is fetched
                                                            // from the network.
                                                            cachedObject.data = mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedObject);
                                                            if (cachedObject.data != null) {
                                                                ByteContent byteContent = new ByteContent(cachedObject);
                                                                contentLoader.deliverContent(byteContent);
                                                            } else {
                                                                mReaderManager.getContentManager().getImage(url, new ContentOptions(options),
                                                                        contentLoader);
                                                            }
                                                        } else {
                                                            mReaderManager.getContentManager().getImage(url, new ContentOptions(options),
                                                                    contentLoader);
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // Any exception while using the cached entry falls
                                                    // back to a network fetch instead of a failure.
                                                    e.printStackTrace();
                                                    mReaderManager.getContentManager().getImage(url, new ContentOptions(options),
                                                            contentLoader);
                                                }
                                            } else {
                                                mReaderManager.getContentManager().getImage(url, new ContentOptions(options),
                                                        contentLoader);
                                            }
                                        }

                                        @Override
                                        public void failure(String reason) {
                                            // If the cache query itself fails, the image is
                                            // fetched from the network.
                                            mReaderManager.getContentManager().getImage(url, new ContentOptions(options),
                                                    contentLoader);
                                        }
                                    };
                                    mReaderManager.getCacheManager().getCachedObjectByUrl(url, checkedListener);
                                } else {
                                    mReaderManager.getContentManager().getImage(url, new ContentOptions(options),
                                            contentLoader);
                                }
                            } else {
                                Context context = iv.getContext();
                                // getIdentifier returns 0 when no drawable has that name, so only
                                // positive ids go on to be loaded.
                                int drawableResourceId = context.getResources().getIdentifier(url, "drawable", context.getPackageName());

                                if (drawableResourceId > 0) {
                                    Drawable drawable = ContextCompat.getDrawable(context, drawableResourceId);
                                    if (drawable != null) {
                                        loadImage(iv, url, requestOptions, drawable, new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                if (wrappedListener != null) {
                                                    wrappedListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG, e));
                                                }
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                if (wrappedListener != null) {
                                                    // The resource path has no bytes to hand back, so
                                                    // success delivers null content.
                                                    wrappedListener.deliverContent(null);
                                                }
                                                return false;
                                            }
                                        });
                                    } else {
                                        if (wrappedListener != null) {
                                            wrappedListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                        }
                                    }
                                } else {
                                    if (wrappedListener != null) {
                                        wrappedListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                    }
                                }
                            }
                        } else {
                            // Memory-cache hit: the bitmap goes straight to Glide at its original
                            // size. Success delivers null content because no bytes are at hand
                            // here.
                            loadImage(iv, url, requestOptions, cachedImage, new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    if (wrappedListener != null) {
                                        wrappedListener.failed(new ContentException(ContentException.Reason.CONNECTION_ERROR, TAG, e));
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    if (wrappedListener != null) {
                                        wrappedListener.deliverContent(null);
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Exceptions inside the task are reported as EXCEPTION through
                    // wrappedListener, so the fallback is shown as well.
                    e.printStackTrace();
                    if (wrappedListener != null) {
                        wrappedListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (imageContentListener != null) {
                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
            }
        }
    }

    /**
     * Builds a Glide request for a byte array, Bitmap or Drawable on the calling thread and posts
     * into(view) to the main thread. It does nothing when the context is destroyed, the tag no
     * longer matches, or the object cannot be loaded. requestListener must be typed for the kind
     * of object passed, because it is cast to a Bitmap or Drawable listener below.
     */
    final void loadImage(final ImageView view, final String url, final RequestOptions requestOptions, final Object object, final RequestListener<?> requestListener) {
        try {
            final Context context = view.getContext();
            if (PSUtils.isDestroyed(context)) {
                return;
            }

            //Make sure the image url tag is still correct before adding to queue for display
            if (checkTag(view, url)) {
                GlideRequest<?> glideRequest;
                // Both calls change the request manager's defaults for this context. Each request
                // it builds uses mDefaultRequestOptions with this call's placeholder, fallback and
                // error options merged on top.
                GlideRequests glideRequests = GlideApp.with(context)
                        .setDefaultRequestOptions(mDefaultRequestOptions)
                        .applyDefaultRequestOptions(requestOptions);

                if (object instanceof byte[]) {
                    byte[] bytes = (byte[]) object;

                    //Get bounds to check if the image is too big and needs down sampling
                    BitmapFactory.Options checkOptions = new BitmapFactory.Options();
                    // Only the image header is read, so nothing is allocated for pixels. If the
                    // bytes cannot be decoded the out dimensions are -1, and the positive-size
                    // check below then skips the request.
                    checkOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, checkOptions);

                    int imageWidth = checkOptions.outWidth;
                    int imageHeight = checkOptions.outHeight;
                    // Images that reach or pass the screen on either side are scaled to fit inside
                    // it with their aspect ratio kept. For example, on a 1080x1920 screen a
                    // 2160x1440 image gives ratios 0.5 and 1.33; the width branch sets 1080 wide
                    // and 1440/2160×1080 = 720 high.
                    if (imageWidth >= mScreenSize[0] || imageHeight >= mScreenSize[1]) {
                        float ratioWidth = mScreenSize[0];
                        float ratioHeight = mScreenSize[1];

                        float widthRatio = ratioWidth / imageWidth;
                        float heightRatio = ratioHeight / imageHeight;
                        // The smaller ratio marks the side that overflows most. Pinning that side
                        // to the screen keeps the other side within bounds: a 1000x4000 image
                        // gives ratios 1.08 and 0.48, so the height becomes 1920 and the width
                        // 480.
                        if (widthRatio <= heightRatio) {
                            double ratio = (double) imageHeight / imageWidth;
                            imageWidth = mScreenSize[0];
                            imageHeight = (int) Math.round(imageWidth * ratio);
                        } else {
                            double ratio = (double) imageWidth / imageHeight;
                            imageHeight = mScreenSize[1];
                            imageWidth = (int) Math.round(imageHeight * ratio);
                        }
                    }

                    // The computed size is passed to Glide through override, and FIT_CENTER
                    // downsampling below decodes to fit it.
                    if (imageWidth > 0 && imageHeight > 0) {
                        glideRequest = glideRequests.asBitmap()
                                .addListener((RequestListener<Bitmap>) requestListener)
                                .load(bytes)
                                .override(imageWidth, imageHeight);
                    } else {
                        glideRequest = null;
                        Log.e(TAG, "loadImage - bitmap width: " + imageWidth + " height: " + imageHeight);
                    }
                } else if (object instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap)  object;

                    // A recycled bitmap has no pixels left to draw, so no request is made for it.
                    if (!bitmap.isRecycled()) {
                        glideRequest = glideRequests.asBitmap()
                                .addListener((RequestListener<Bitmap>) requestListener)
                                .load(bitmap)
                                .override(Target.SIZE_ORIGINAL);
                    } else {
                        glideRequest = null;
                    }
                } else if (object instanceof Drawable) {
                    Drawable drawable = (Drawable) object;
                    glideRequest = glideRequests.asDrawable()
                            .addListener((RequestListener<Drawable>) requestListener)
                            .load(drawable)
                            .override(Target.SIZE_ORIGINAL);
                } else {
                    // Any other object type gives no request, so nothing is displayed.
                    glideRequest = null;
                }

                if (glideRequest != null) {
                    // All three kinds of source share FIT_CENTER downsampling and the platform
                    // fade-in animation.
                    GlideRequest<?> request = glideRequest
                            .downsample(DownsampleStrategy.FIT_CENTER)
                            .transition(GenericTransitionOptions.with(android.R.anim.fade_in));

                    // into(view) has to run on the main thread. The context and the tag are
                    // checked again because the activity may have been destroyed, or the view
                    // re-bound, during the hop.
                    mUiHandler.post(() -> {
                        try {
                            if (PSUtils.isDestroyed(context)) {
                                return;
                            }

                            //Make sure the image url tag is still correct before adding to queue for display
                            if (checkTag(view, url)) {
                                request.into(view);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void downloadImage(Context context, String imageUrl, IContentManager.IContentListener<ByteContent> imageContentListener) {
        try {
            final String url = imageUrl;
            final ImageOptions options = new ImageOptions();
            final Drawable fallbackDrawable = ContextCompat.getDrawable(mApplication, options.fallbackResource);

            final IContentManager.IContentListener wrappedListener = new IContentManager.IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent byteContent) {
                    if (imageContentListener != null) {
                        imageContentListener.deliverContent(byteContent);
                    }
                }

                @Override
                public void failed(ContentException e) {
                    if (imageContentListener != null) {
                        imageContentListener.failed(e);
                    }
                }
            };


            // Posted to the background handler, so listener callbacks from this method arrive off
            // the main thread unless a manager calls them on another thread.
            mHandler.post(() -> {
                try {
                    //Check memory cache for the requested image
                    Bitmap cachedImage = null;
                    if (options.useMemCache) {
                        cachedImage = getBitmapFromMemCache(url);
                    }

                    if (cachedImage == null) {
                        // Forwards content only when its bytes are not null. Null content or null
                        // bytes become an INVALID_IMAGE failure.
                        IContentManager.IContentListener<ByteContent> imageListener = new IContentManager.IContentListener<ByteContent>() {
                            @Override
                            public void deliverContent(ByteContent content) {
                                try {
                                    boolean failed = true;
                                    if (content != null) {
                                        byte[] bytes = content.getContent();
                                        if (bytes != null) {
                                            failed = false;

                                            if (imageContentListener != null) {
                                                imageContentListener.deliverContent(content);
                                            }
                                        }
                                    }

                                    if (failed) {
                                        if (imageContentListener != null) {
                                            imageContentListener.failed(new ContentException(ContentException.Reason.INVALID_IMAGE, TAG));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (imageContentListener != null) {
                                        imageContentListener.failed(new ContentException(ContentException.Reason.UNKNOWN, TAG));
                                    }
                                }
                            }

                            @Override
                            public void failed(ContentException e) {
                                try {
                                    Log.e(TAG, "Failed to load image: " + url);

                                    if (imageContentListener != null) {
                                        imageContentListener.failed(e);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        };

                        // Unlike loadImage, a string that is not a valid URL is not tried as a
                        // resource; it fails at once with reason EXCEPTION.
                        if (PSUtils.isValidUrl(url)) {
                            if (options != null && options.checkForDownloaded) {
                                // Inside the lambda, this still refers to the enclosing
                                // PSImageManager, which is the imageManager the listener reads
                                // mReaderManager through.
                                CachedImageListener checkedListener = new CachedImageListener(this, url, options,
                                        imageListener, imageContentListener);
                                mReaderManager.getCacheManager().getCachedObjectByUrl(url, checkedListener);
                            } else {
                                mReaderManager.getContentManager().getImage(url,
                                        new ContentOptions(options),
                                        imageListener);
                            }
                        } else {
                            if (imageContentListener != null) {
                                imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, new Exception("Empty Image URL")));
                            }
                        }
                    } else {
                        if (cachedImage != null) {
                            try {
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                // The cached bitmap is re-encoded as PNG, which is lossless and
                                // ignores the quality value of 100. The bytes delivered may
                                // therefore differ in format and size from the originally
                                // downloaded file.
                                cachedImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                byte[] bytes = bos.toByteArray();

                                ByteContent byteContent = new ByteContent();
                                // This ByteContent holds only the bytes. It is not built from a
                                // CachedObject like the download-cache results are.
                                byteContent.setContent(bytes);

                                if (imageContentListener != null) {
                                    imageContentListener.deliverContent(byteContent);
                                }
                            } catch (Exception byteException) {
                                byteException.printStackTrace();

                                if (imageContentListener != null) {
                                    imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, byteException));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (imageContentListener != null) {
                        imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, TAG, e));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener to handle results of requesting content from local cache.
     */
    class CachedImageListener implements ICacheManager.CacheDaoListener {

        /**
         * Used only to reach mReaderManager for the content and cache managers.
         */
        final PSImageManager imageManager;
        final String url;
        /**
         * The caller's listener. It receives only the exception raised while reading a cached
         * entry.
         */
        final IContentManager.IContentListener imageContentListener;
        final ImageOptions options;
        /**
         * Listener that every cached or fetched ByteContent is delivered to, including errors
         * raised by the content manager.
         */
        final IContentManager.IContentListener contentListener;

        /**
         * The third argument becomes contentListener and the fifth becomes imageContentListener,
         * so their order at the call site matters.
         */
        CachedImageListener(PSImageManager imageManager, String url, ImageOptions options, IContentManager.IContentListener listener, IContentManager.IContentListener imageContentListener) {
            this.imageManager = imageManager;
            this.url = url;
            this.options = options;
            this.contentListener = listener;
            this.imageContentListener = imageContentListener;
        }

        /**
         * Succeeded in querying cache.
         */
        @Override
        public void success(CachedObject cachedImageObject) {
            if (cachedImageObject != null) {
                try {
                    // An expired entry is fetched again unless it came from a zip. The return
                    // keeps the fetch at the end of the method from starting a second request.
                    if (cachedImageObject.isExpired() && !cachedImageObject.isFromZip()) {
                        imageManager.mReaderManager.getContentManager().getImage(url, new ContentOptions(options), this.contentListener);
                        return;
                    }
                    // The entry is marked as coming from the cache before it is wrapped, so the
                    // receiver can tell it apart from fetched content.
                    cachedImageObject.setIsFromCache(true);
                    if (cachedImageObject.data != null) {
                        ByteContent bytes = new ByteContent(cachedImageObject);
                        this.contentListener.deliverContent(bytes);
                        return;
                    } else if (!TextUtils.isEmpty(cachedImageObject.getDirPath())) {
                        // If the bytes are not held in memory but a directory path is set, they
                        // are read from disk. A null result falls through to the network fetch
                        // below.
                        cachedImageObject.data = imageManager.mReaderManager.getCacheManager().getCachedBytesFromDisk(cachedImageObject);
                        if (cachedImageObject.data != null) {
                            ByteContent bytes = new ByteContent(cachedImageObject);
                            this.contentListener.deliverContent(bytes);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // After the exception is reported, control falls through to the network fetch
                    // below. The caller can therefore receive failed and later a delivery for the
                    // same request.
                    ex.printStackTrace();
                    if (this.imageContentListener != null)
                        this.imageContentListener.failed(new ContentException(ContentException.Reason.EXCEPTION, PSImageManager.TAG, ex));
                }
            }

            //No usable item in cache - go get the content
            imageManager.mReaderManager.getContentManager().getImage(url, new ContentOptions(options), this.contentListener);
        }

        /**
         * Failed to query cache.
         */
        @Override
        public void failure(String failureReason) {
            // If the cache query itself fails, the image is fetched through the content manager
            // with the same options and listener.
            imageManager.mReaderManager.getContentManager().getImage(url, new ContentOptions(options), this.contentListener);
        }

    }
}
