// Stands in for PDFTron's com.pdftron.pdf.utils.ActionUtils: holds the app's callback that may take over a link's
// action before the viewer runs it.
package com.pdftron.pdf.utils;

import com.pdftron.pdf.ActionParameter;
import com.pdftron.pdf.PDFViewCtrl;

public class ActionUtils {
    private static final ActionUtils sInstance = new ActionUtils();
    private ActionInterceptCallback mCallback;

    public interface ActionInterceptCallback {
        boolean onInterceptExecuteAction(ActionParameter actionParameter, PDFViewCtrl pdfViewCtrl);
    }

    public static ActionUtils getInstance() {
        return sInstance;
    }

    public void setActionInterceptCallback(ActionInterceptCallback callback) {
        // Stored only; unlike PDFTron, no action here consults it.
        mCallback = callback;
    }

}
