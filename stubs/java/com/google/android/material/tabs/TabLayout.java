// Stands in for com.google.android.material.tabs.TabLayout (Material components): a plain horizontal bar of tabs.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class TabLayout extends HorizontalScrollView {
    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
