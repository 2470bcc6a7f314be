package com.sollario.httputils.simple;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/** POSTs mJObject as JSON, else mFormContent as a form, else an empty body; mCustomContentType overrides the type. */
public class SimplePoster extends SimpleHttp {

    public JSONObject mJObject;
    public HashMap<String, String> mFormContent;

    @Override
    protected void setMethod(Request.Builder builder) {
        // MediaType.parse gives null for text it cannot parse, so a bad mCustomContentType falls
        // back to the defaults below.
        MediaType custom = mCustomContentType != null ? MediaType.parse(mCustomContentType) : null;
        RequestBody body;
        if (mJObject != null) {
            MediaType type = custom != null ? custom : MediaType.parse("application/json; charset=utf-8");
            body = RequestBody.create(mJObject.toString().getBytes(StandardCharsets.UTF_8), type);
        } else if (mFormContent != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> field : mFormContent.entrySet()) {
                // A null value is sent as an empty string.
                form.add(field.getKey(), field.getValue() != null ? field.getValue() : "");
            }
            body = form.build();
            // FormBody's own type is fixed, so its encoded bytes are copied into a new body that
            // carries the custom type.
            if (custom != null) {
                Buffer buffer = new Buffer();
                try {
                    body.writeTo(buffer);
                } catch (java.io.IOException e) {
                    // Wrapped as an unchecked exception; SimpleHttp.execute catches it and reports
                    // cancelled.
                    throw new IllegalStateException(e);
                }
                body = RequestBody.create(buffer.readByteArray(), custom);
            }
        } else {
            // Without a custom type the empty body has no media type, so no Content-Type is sent.
            body = RequestBody.create(new byte[0], custom);
        }
        builder.post(body);
    }
}
