// Stands in for PDFTron's com.pdftron.pdf.PDFNet: the renderer library's start-up; here it only notes that it was
// initialized with a resource file and a key.
package com.pdftron.pdf;

import android.content.Context;

import com.pdftron.common.PDFNetException;

public class PDFNet {
    private static boolean sInitialized;

    public static double getVersion() throws PDFNetException {
        return 7.0;
    }

    public static boolean hasBeenInitialized() {
        return sInitialized;
    }

    public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException {
        if (context == null) throw new PDFNetException("No context to initialize with");
        sInitialized = true;
    }
}
