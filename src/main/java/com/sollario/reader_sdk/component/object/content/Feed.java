package com.sollario.reader_sdk.component.object.content;

import com.sollario.reader_sdk.component.downloads2.cache.CachedObject;

import java.nio.charset.StandardCharsets;

/**
 * The text of a fetched feed (JSON or XML), with where it came from.
 */
public class Feed extends SimpleContent<String> {

    public Feed() {
        super();
    }

    public Feed(CachedObject cachedObject) {
        super(cachedObject);
        mContent = new String(cachedObject.data, StandardCharsets.UTF_8);
    }
}
