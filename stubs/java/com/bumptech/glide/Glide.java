// Stand-in for Glide (com.bumptech.glide.Glide), the image loader: with(context) gives the requests for a screen.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
