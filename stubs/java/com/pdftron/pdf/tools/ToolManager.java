// Stands in for PDFTron's com.pdftron.pdf.tools.ToolManager: the gesture handler of a PDFViewCtrl with its current
// tool; the gesture callbacks are for subclasses (nothing sends gestures here).
package com.pdftron.pdf.tools;

import android.view.MotionEvent;

import com.pdftron.pdf.PDFViewCtrl;

public class ToolManager {
    public interface ToolModeBase {
    }

    public enum ToolMode implements ToolModeBase { PAN }

    public interface Tool {
        ToolModeBase getToolMode();
    }

    private final PDFViewCtrl mPdfViewCtrl;
    private Tool mTool;
    private boolean mReadOnly;

    public ToolManager(PDFViewCtrl pdfViewCtrl) {
        mPdfViewCtrl = pdfViewCtrl;
    }

    /**
     * The tool only reports its mode and current is ignored, while the real ToolManager builds a
     * working tool for that mode.
     */
    public Tool createTool(ToolModeBase mode, Tool current) {
        return () -> mode;
    }

    public void setTool(Tool tool) {
        mTool = tool;
    }

    public void setBuiltInPageNumberIndicatorVisible(boolean visible) {
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public void onDoubleTapEnd(MotionEvent e) {
    }

    public boolean onMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onPostSingleTapConfirmed() {
    }

    public boolean onScale(float x, float y) {
        return false;
    }

    public boolean onScaleEnd(float x, float y) {
        return false;
    }

    public boolean onScaleBegin(float x, float y) {
        return false;
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }
}
