/*
 * Turns a JSON array into a list by sending each element through the parser manager with the item
 * parser. Elements that come back null are dropped, and the list built so far becomes the result
 * even when reading stops early.
 */
package com.sollario.reader_sdk.component.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JSON array with the given item parser; items it cannot read are left out.
 */
public class ListParser<T> extends BasicParser<List<T>> {

    private final IParser<T> mItemParser;

    public ListParser(IParser<T> pItemParser) {
        mItemParser = pItemParser;
    }

    /* -------------------------------------
     *            Parsing
     * -------------------------------------
     */
    @Override
    public List<T> parse(Object pReaderStream) {
        List<T> results = null;

        // Must run first, because it prepares the root array that the loop below reads.
        super.parse(pReaderStream);
        try {
            results = new ArrayList<>();

            for (int i = 0; i < mRootArray.length(); i++) {
                // An element that fails to parse comes back null and is skipped. For example, an
                // array of three elements with a bad middle one gives a list of two.
                Object item = getParserManager().parse(mItemParser, mRootArray.get(i), null);
                if (item != null) {
                    results.add((T) item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mResult = results;
        return mResult;
    }
}
