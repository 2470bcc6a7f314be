// Stands in for PDFTron's com.pdftron.sdf.Obj: a PDF dictionary of text values.
package com.pdftron.sdf;

import java.util.HashMap;
import java.util.Map;

public class Obj {
    private final Map<String, Obj> mEntries = new HashMap<>();
    private final String mText;

    public Obj(String text) {
        mText = text;
    }

    public Obj findObj(String key) {
        return mEntries.get(key);
    }

    public String getAsPDFText() {
        return mText;
    }
}
