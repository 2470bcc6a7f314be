// Stands in for androidx.fragment.app.FragmentStatePagerAdapter: a PagerAdapter whose pages are fragments, added to
// the ViewPager (by its id) while their page is near the current one and removed when it moves away; only the
// current page's fragment is resumed (or marked visible to the user).
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    public static final int BEHAVIOR_SET_USER_VISIBLE_HINT = 0;
    public static final int BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT = 1;

    private final FragmentManager mFragmentManager;
    private final int mBehavior;
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm, int behavior) {
        mFragmentManager = fm;
        mBehavior = behavior;
    }

    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
        return mCurTransaction;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mFragments.size() > position && mFragments.get(position) != null) return mFragments.get(position);
        Fragment fragment = getItem(position);
        // Menu visibility is never changed in this stub, while the library turns it off for each
        // new page and on for the primary one.
        if (mBehavior != BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) fragment.setUserVisibleHint(false);
        while (mFragments.size() <= position) mFragments.add(null);
        mFragments.set(position, fragment);
        transaction().add(container.getId(), fragment);
        if (mBehavior == BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) transaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (mFragments.size() <= position) mFragments.add(null);
        // Unlike the library, which saves the fragment's instance state here and restores it when
        // the page comes back, this stub drops it, so a page made again by getItem starts fresh.
        mFragments.set(position, null);
        transaction().remove(fragment);
        if (fragment == mCurrentPrimaryItem) mCurrentPrimaryItem = null;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment == mCurrentPrimaryItem) return;
        if (mCurrentPrimaryItem != null) {
            if (mBehavior == BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) transaction().setMaxLifecycle(mCurrentPrimaryItem, Lifecycle.State.STARTED);
            else mCurrentPrimaryItem.setUserVisibleHint(false);
        }
        if (mBehavior == BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) transaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
        else fragment.setUserVisibleHint(true);
        mCurrentPrimaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction == null) return;
        FragmentTransaction transaction = mCurTransaction;
        mCurTransaction = null;
        transaction.commitNow();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
