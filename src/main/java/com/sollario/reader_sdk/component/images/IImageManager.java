package com.sollario.reader_sdk.component.images;

import android.content.Context;
import android.widget.ImageView;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ByteContent;

/**
 * The loadImage overloads add an optional ImageOptions and an optional
 * IContentListener<ByteContent>. The forms without a listener give the caller no signal of success
 * or failure. downloadImage takes a Context instead of a target view, because it saves the image
 * rather than displaying it.
 */
public interface IImageManager {
    /**
     * Loads the given image to the provided View
     *
     * @param view to place the image
     * @param url  for remote image
     */
    void loadImage(ImageView view, String url);

    /**
     * Loads the given image to the provided View and calls back on the provided listener
     *
     * @param view     to place the image
     * @param url      for remote image
     * @param listener fired on load
     */
    void loadImage(ImageView view, String url, IContentManager.IContentListener<ByteContent> listener);

    /**
     * Loads the given image to the provided View using the options defined
     *
     * @param view to place the image
     * @param url  for remote image
     */
    void loadImage(ImageView view, String url, ImageOptions options);

    /**
     * Loads the given image to the provided View using the options defined
     * and calls back on the provided listener
     *
     * @param view     to place the image
     * @param url      for remote image
     * @param options  containing config
     * @param listener fired on load
     */
    void loadImage(ImageView view, String url, ImageOptions options, IContentManager.IContentListener<ByteContent> listener);

    /**
     * Loads the given image and if no error its saved
     *
     * @param url
     * @param context
     * @param listener
     */
    void downloadImage(Context context, String url, IContentManager.IContentListener<ByteContent> listener);

    /**
     * Tints the provided View
     *
     * @param view  to tint
     * @param color colour value to tint with
     */
    void tint(ImageView view, int color);

}
