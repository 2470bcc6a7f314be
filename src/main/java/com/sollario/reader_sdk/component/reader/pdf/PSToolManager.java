/*
 * Extends the PDF viewer's tool manager so gesture callbacks are forwarded to one optional
 * PdfChangeListener. Scale gestures report scaleBegin, then scaleChange(false) for each step, then
 * onScaleEnd(false). A finished double tap reports onScaleEnd(true) followed by scaleChange(true).
 * Taps and scroll changes notify the listener after the base class has run, and scale
 * notifications run before it. Each listener call is wrapped so that an exception is printed and
 * the base handling still runs, except in onMove, where a listener's answer replaces the base
 * handling.
 */
package com.sollario.reader_sdk.component.reader.pdf;

import android.view.MotionEvent;

import com.pdftron.pdf.PDFViewCtrl;
import com.pdftron.pdf.tools.ToolManager;

public class PSToolManager extends ToolManager{

    /**
     * Zoom level read by onMove; at 1.0 or below, single-finger drags are constrained. Nothing in
     * this class changes it after construction.
     */
    public double mCalculatedZoom = 1.0;
    public double mPreviousZoom = -1.0f;

    public PSToolManager(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    public PdfChangeListener mPdfChangeListener;

    @Override
    public void onDoubleTapEnd(MotionEvent e) {
        super.onDoubleTapEnd(e);
        try
        {
            if (mPdfChangeListener!=null)
            {
                // true marks the scale as coming from a double tap, while pinch gestures send
                // false from onScale and onScaleEnd.
                mPdfChangeListener.onScaleEnd(true);
                mPdfChangeListener.scaleChange(true);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onMove(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        try
        {
            // when not zoomed in, lock single-finger moves to the horizontal axis
            if (mCalculatedZoom <= 1.0d && e2 != null) {
                // Only single-pointer drags with a known start event are changed. e2's x is set to
                // the start event's x, so e2 keeps no horizontal offset from where the drag began,
                // and its y is kept.
                if (e2.getPointerCount() == 1 && e1 != null) {
                    e2.setLocation(e1.getX(), e2.getY());
                }
            }
            // When a listener is set, its return value is the result and the base onMove is
            // skipped. With no listener, or if the listener throws, the base class handles the
            // move with the possibly adjusted e2.
            if (mPdfChangeListener!=null)
            {
                //the listener decides whether this event is consumed
                return mPdfChangeListener.onMove();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return super.onMove(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onPostSingleTapConfirmed() {
        super.onPostSingleTapConfirmed();
        try
        {
            if (mPdfChangeListener!=null)
                mPdfChangeListener.tapped();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onScale(float x, float y) {
        try
        {
            if (mPdfChangeListener!=null)
                mPdfChangeListener.scaleChange(false);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // The listener is told before the base class applies the scale step, and its exceptions
        // never stop that step.
        return super.onScale(x, y);
    }

    @Override
    public boolean onScaleEnd(float x, float y) {
        try
        {
            if (mPdfChangeListener!=null)
                mPdfChangeListener.onScaleEnd(false);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return super.onScaleEnd(x, y);
    }

    @Override
    public boolean onScaleBegin(float x, float y) {
        try
        {
            if (mPdfChangeListener!=null)
                mPdfChangeListener.scaleBegin();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return super.onScaleBegin(x, y);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        try
        {

            // Fires on every scroll offset change, after the base class has handled it.
            if (mPdfChangeListener!=null)
                mPdfChangeListener.moved();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
