/*
 * Turns the inherited root array into a list of MediaObjects, one per element, in order. The whole
 * list is replaced by mDefault if any element is not an object, if MediaObject.fromJson throws, or
 * if there is no root array. An empty array gives an empty list.
 */
package com.sollario.reader_sdk.component.parser.content;

import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.parser.BasicParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a page's overlay feed: a JSON array of media objects.
 */
public class ReaderPageOverlayParser extends BasicParser<List<MediaObject>> {

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public List<MediaObject> parse(Object pReaderStream) {
        List<MediaObject> results = null;

        super.parse(pReaderStream);
        try {
            results = new ArrayList<>();
            for (int i = 0; i < mRootArray.length(); i++) {
                results.add(MediaObject.fromJson(mRootArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            results = mDefault;
        }
        mResult = results;
        return mResult;
    }
}
