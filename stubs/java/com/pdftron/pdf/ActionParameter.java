// Stands in for PDFTron's com.pdftron.pdf.ActionParameter: the action a tap on a link is about to run.
package com.pdftron.pdf;

public class ActionParameter {
    private final Action mAction;

    public ActionParameter(Action action) {
        mAction = action;
    }

    public Action getAction() {
        return mAction;
    }
}
