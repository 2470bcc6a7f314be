/*
 * GET request; when mCustomContentType is set, it is sent as a Content-Type header.
 */
package com.sollario.httputils.simple;

import okhttp3.Request;

public class SimpleGetter extends SimpleHttp {

    @Override
    protected void setMethod(Request.Builder builder) {
        builder.get();
        if (mCustomContentType != null) {
            builder.header("Content-Type", mCustomContentType);
        }
    }
}
