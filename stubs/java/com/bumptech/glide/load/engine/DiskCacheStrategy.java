// Stands in for com.bumptech.glide.load.engine.DiskCacheStrategy (Glide); this stand-in keeps no disk cache.
package com.bumptech.glide.load.engine;

public class DiskCacheStrategy {
    public static final DiskCacheStrategy NONE = new DiskCacheStrategy();
}
