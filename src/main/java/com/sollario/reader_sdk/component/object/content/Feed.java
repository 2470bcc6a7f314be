package com.sollario.reader_sdk.component.object.content;

/**
 * The text of a fetched feed (JSON or XML), with where it came from.
 */
public class Feed extends SimpleContent<String> {

    public Feed() {
        super();
    }
}
