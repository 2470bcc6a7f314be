/*
 * A ViewPager with only the two standard constructors, adding no behaviour of its own.
 */
package com.sollario.reader_sdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the reader's pages.
 */
public class PSViewPager extends ViewPager {

    public PSViewPager(Context context) {
        super(context);
    }

    public PSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
