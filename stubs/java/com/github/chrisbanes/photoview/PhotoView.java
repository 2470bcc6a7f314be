// Stand-in for PhotoView (com.github.chrisbanes.photoview.PhotoView): an ImageView that zooms on pinch; no pinch
// reaches it here, so it shows the image at its minimum scale and keeps the scale listener.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private float minimumScale = 1.0f;
    private OnScaleChangedListener onScaleChangedListener;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        onScaleChangedListener = listener;
    }
}
