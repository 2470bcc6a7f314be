/*
 * Subclasses the reader SDK's edition reader, overriding checkForceDPS only to delegate to the
 * parent.
 */
package com.sollario.feedapp.fragments;

import com.sollario.reader_sdk.fragment.reader.PSEditionReader;

public class FlutterEditionReader extends PSEditionReader {
    @Override
    protected boolean checkForceDPS(int position) {
        return super.checkForceDPS(position);
    }
}
