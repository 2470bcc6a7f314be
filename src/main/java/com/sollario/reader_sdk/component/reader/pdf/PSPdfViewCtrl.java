/*
 * Extends PDFViewCtrl with just the two constructors, so it can be built in code or inflated from
 * a layout.
 */
package com.sollario.reader_sdk.component.reader.pdf;

import android.content.Context;
import android.util.AttributeSet;

import com.pdftron.pdf.PDFViewCtrl;

/**
 * The PDF view of a reader page.
 */
public class PSPdfViewCtrl extends PDFViewCtrl {

    public PSPdfViewCtrl(Context context) {
        super(context);
    }

    public PSPdfViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
