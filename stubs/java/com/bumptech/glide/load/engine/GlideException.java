// Stands in for com.bumptech.glide.load.engine.GlideException (Glide): why an image did not load.
package com.bumptech.glide.load.engine;

public final class GlideException extends Exception {
    public GlideException(String message) {
        super(message);
    }
}
