/*
 * Adds no behaviour to AppCompatSeekBar: its three constructors forward to the matching superclass
 * ones, so the view can be built in code or inflated from layout XML, with or without a default
 * style.
 */
package com.sollario.feedapp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * The article screen's text size seek bar (activity_web_view_full).
 */
public class CustomSeekBar extends AppCompatSeekBar {
    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
