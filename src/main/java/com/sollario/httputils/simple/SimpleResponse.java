package com.sollario.httputils.simple;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class SimpleResponse {

    public int mStatusCode;
    public String mContent;
    /** Every header line of the response, in order (repeated names such as Set-Cookie appear once per line). */
    public List<Pair<String, String>> mHeaders = new ArrayList<>();

    @Override
    public String toString() {
        return mStatusCode + " " + mContent;
    }
}
