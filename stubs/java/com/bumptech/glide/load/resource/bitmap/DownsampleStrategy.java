// Stands in for com.bumptech.glide.load.resource.bitmap.DownsampleStrategy (Glide); the stand-in always fits centre.
package com.bumptech.glide.load.resource.bitmap;

public abstract class DownsampleStrategy {
    public static final DownsampleStrategy FIT_CENTER = new DownsampleStrategy() {
    };
}
