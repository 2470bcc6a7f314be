// Stands in for com.bumptech.glide.request.target.Target (Glide): where an image goes.
package com.bumptech.glide.request.target;

public interface Target<R> {
    int SIZE_ORIGINAL = Integer.MIN_VALUE;
}
