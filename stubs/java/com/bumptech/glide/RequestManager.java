// Stand-in for Glide's com.bumptech.glide.RequestManager: starts a load of a URL or file path.
package com.bumptech.glide;

import android.graphics.drawable.Drawable;

public class RequestManager {
    public RequestBuilder<Drawable> load(String url) {
        return new RequestBuilder<>(url);
    }
}
