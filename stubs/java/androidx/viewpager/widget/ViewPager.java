// Stands in for androidx.viewpager.widget.ViewPager: shows its PagerAdapter's page for the current item, with the
// pages within the offscreen limit instantiated beside it (laid out left and right of the screen), and tells its
// listeners when another page is selected. No swiping here: pages change through setCurrentItem.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final List<ItemInfo> mItems = new ArrayList<>();
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) mAdapter.destroyItem(this, ii.position, ii.object);
            mAdapter.finishUpdate(this);
            mItems.clear();
            mCurItem = 0;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * smoothScroll is ignored here and the page changes at once; ViewPager animates a smooth
     * scroll when it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurItem && !mItems.isEmpty()) return;
        boolean selected = item != mCurItem;
        mCurItem = item;
        populate();
        if (selected) {
            // Listeners only ever get onPageSelected in this stub; ViewPager also reports
            // onPageScrolled and onPageScrollStateChanged as pages move.
            for (OnPageChangeListener listener : new ArrayList<>(mListeners)) listener.onPageSelected(item);
        }
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setOffscreenPageLimit(int limit) {
        limit = Math.max(1, limit);
        if (limit == mOffscreenPageLimit) return;
        mOffscreenPageLimit = limit;
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    /** Instantiates the pages around the current one and destroys those that are no longer near it. */
    void populate() {
        if (mAdapter == null) return;
        int count = mAdapter.getCount();
        mCurItem = Math.max(0, Math.min(mCurItem, count - 1));
        int start = Math.max(0, mCurItem - mOffscreenPageLimit), end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        Set<Integer> kept = new HashSet<>();
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < start || ii.position > end || !kept.add(ii.position)) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int position = start; position <= end; position++) {
            if (kept.contains(position)) continue;
            ItemInfo ii = new ItemInfo();
            ii.position = position;
            ii.object = mAdapter.instantiateItem(this, position);
            mItems.add(ii);
        }
        for (ItemInfo ii : mItems) {
            if (ii.position == mCurItem) mAdapter.setPrimaryItem(this, mCurItem, ii.object);
        }
        mAdapter.finishUpdate(this);
        requestLayout();
    }

    private void dataSetChanged() {
        int newCurItem = mCurItem;
        boolean updating = false;
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int newPosition = mAdapter.getItemPosition(ii.object);
            if (newPosition == PagerAdapter.POSITION_UNCHANGED || newPosition == ii.position) continue;
            if (newPosition == PagerAdapter.POSITION_NONE) {
                it.remove();
                if (!updating) mAdapter.startUpdate(this);
                updating = true;
                mAdapter.destroyItem(this, ii.position, ii.object);
            } else {
                if (ii.position == mCurItem) newCurItem = newPosition;
                ii.position = newPosition;
            }
        }
        if (updating) mAdapter.finishUpdate(this);
        int count = mAdapter.getCount();
        newCurItem = count == 0 ? 0 : Math.max(0, Math.min(newCurItem, count - 1));
        boolean selected = newCurItem != mCurItem;
        mCurItem = newCurItem;
        populate();
        if (selected) {
            for (OnPageChangeListener listener : new ArrayList<>(mListeners)) listener.onPageSelected(newCurItem);
        }
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) return ii;
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            // Every page is measured to exactly the pager's inner size here; ViewPager also lays
            // out decor views and sizes pages by the adapter's getPageWidth.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii == null) continue;
            int left = getPaddingLeft() + (ii.position - mCurItem) * (r - l);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
