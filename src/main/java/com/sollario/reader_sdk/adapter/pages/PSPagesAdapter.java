/*
 * Supplies a pager with one page fragment per PageGroup, each built through createPageFragment,
 * which subclasses override. instantiateItem and destroyItem keep mFragments in step with the
 * fragments the pager holds, so getItem and getExistingFragment return the live fragment for a
 * position. The load listener is given to each fragment only when it is created, so
 * setLoadListener must come before pages are built. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
 * only the visible page reaches the resumed state.
 */
package com.sollario.reader_sdk.adapter.pages;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.fragment.page.edition.pdf.PSPdfPageFragment;

import java.util.List;

/**
 * The reader's pages: a PDF page fragment for each page group (a page, or a spread); only the current page is
 * resumed.
 */
public class PSPagesAdapter<T extends BaseReaderPage> extends FragmentStatePagerAdapter {

    protected final List<PageGroup> mPageGroups;
    /**
     * Holds the fragments keyed by position. It is filled in instantiateItem and emptied in
     * destroyItem, so it holds only pages the pager currently has attached.
     */
    protected final SparseArray<Fragment> mFragments = new SparseArray<>();
    protected ReaderEdition mEdition;
    protected ReaderLoadListener mLoadListener;

    public PSPagesAdapter(FragmentManager fragmentManager, List<PageGroup> pageGroups) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mPageGroups = pageGroups;
    }

    /**
     * @return a new fragment for this page group
     */
    protected PageFragment createPageFragment(PageGroup pageGroup) {
        PageFragment fragment = new PSPdfPageFragment();
        // A dual-page group (a spread) is given to the fragment whole. Otherwise only the group's
        // page at index 0 is set as the content.
        fragment.setContent(pageGroup.isDualPage() ? pageGroup : pageGroup.getPage(0));
        return fragment;
    }

    /**
     * @return the fragment shown at this position, or a new one if there is none
     */
    @Override
    public Fragment getItem(int position) {
        Fragment existing = mFragments.get(position);
        if (existing != null) {
            return existing;
        }
        PageFragment fragment = createPageFragment(mPageGroups.get(position));
        fragment.setLoadListener(mLoadListener);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may reuse a fragment or restore one from saved state instead of calling
        // getItem. Storing the result here records the fragment whichever path produced it.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return mPageGroups != null ? mPageGroups.size() : 0;
    }

    public SparseArray<Fragment> getFragments() {
        return mFragments;
    }

    public Fragment getExistingFragment(int position) {
        return mFragments.get(position);
    }

    public void setEdition(ReaderEdition edition) {
        mEdition = edition;
    }

    public void setLoadListener(ReaderLoadListener loadListener) {
        mLoadListener = loadListener;
    }
}
