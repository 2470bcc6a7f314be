// Stands in for com.bumptech.glide.Glide (Glide image loading): the entry to a RequestManager for a context.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
