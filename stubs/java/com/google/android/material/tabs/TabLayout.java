// Stands in for Material's com.google.android.material.tabs.TabLayout: a row of text tabs; tapping one selects it and
// tells the listeners.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {
    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    private final List<Tab> mTabs = new ArrayList<>();
    private final List<OnTabSelectedListener> mListeners = new ArrayList<>();
    private Tab mSelected;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        tab.mPosition = mTabs.size();
        mTabs.add(tab);
        addView(tab.mView);
        if (mSelected == null) tab.select();
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    public int getSelectedTabPosition() {
        return mSelected != null ? mSelected.mPosition : -1;
    }

    /**
     * A listener added twice is called twice here, while Material's TabLayout skips one it already
     * holds.
     */
    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        mListeners.add(listener);
    }

    void select(Tab tab) {
        Tab previous = mSelected;
        mSelected = tab;
        for (Tab t : mTabs) t.mView.setSelected(t == tab);
        // Each listener gets its unselect and select calls before the next one does, while
        // Material tells all listeners of the unselect before any of the select.
        for (OnTabSelectedListener listener : new ArrayList<>(mListeners)) {
            if (previous == tab) {
                listener.onTabReselected(tab);
            } else {
                if (previous != null) listener.onTabUnselected(previous);
                listener.onTabSelected(tab);
            }
        }
    }

    public static class Tab {
        final TabLayout mParent;
        final TextView mView;
        int mPosition = -1;
        private Object mTag;

        Tab(TabLayout parent) {
            mParent = parent;
            mView = new TextView(parent.getContext());
            mView.setOnClickListener(v -> select());
        }

        public Tab setText(CharSequence text) {
            mView.setText(text);
            return this;
        }

        public Tab setTag(Object tag) {
            mTag = tag;
            return this;
        }

        public Object getTag() {
            return mTag;
        }

        public void select() {
            mParent.select(this);
        }
    }
}
