package com.sollario.reader_sdk.component.reader.pdf;

/**
 * Gestures on a PDF page, as {@link PSToolManager} sees them.
 */
public interface PdfChangeListener {

    void scaleBegin();

    void scaleChange(boolean shouldHideUI);

    void onScaleEnd(boolean shouldShowUI);

    void tapped();

    void moved();

    /**
     * @return true if the move is consumed
     */
    boolean onMove();
}
