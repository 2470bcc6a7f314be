package com.sollario.reader_sdk.component.object.content;

import android.os.Parcel;

/**
 * Content that carries its payload in memory (feed text, downloaded bytes ...).
 * Subclasses write their payload to the parcel themselves.
 */
public class SimpleContent<T> extends BaseContent {

    protected T mContent;

    public SimpleContent() {
        super();
    }

    public SimpleContent(Parcel parcel) {
        super(parcel);
    }

    public T getContent() {
        return mContent;
    }

    public void setContent(T content) {
        this.mContent = content;
    }
}
