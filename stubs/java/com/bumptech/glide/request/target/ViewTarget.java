// Stands in for com.bumptech.glide.request.target.ViewTarget (Glide): a view as the target of an image.
package com.bumptech.glide.request.target;

import android.view.View;

public class ViewTarget<T extends View, Z> implements Target<Z> {
    protected final T view;

    public ViewTarget(T view) {
        this.view = view;
    }

    public T getView() {
        return view;
    }
}
