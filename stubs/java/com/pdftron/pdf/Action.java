// Stands in for PDFTron's com.pdftron.pdf.Action: a PDF action (a link's URI action) and its dictionary.
package com.pdftron.pdf;

import com.pdftron.sdf.Obj;

public class Action {
    public static final int e_URI = 5;
    private final int mType;
    private final Obj mObj;

    public Action(int type, Obj obj) {
        mType = type;
        mObj = obj;
    }

    public int getType() {
        return mType;
    }

    public Obj getSDFObj() {
        return mObj;
    }
}
