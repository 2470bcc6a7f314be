package com.sollario.reader_sdk.component.object.content;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The pages of an edition arranged as the reader shows them. Single: one page per group.
 * Dual (spreads): the first page alone, then two pages per group; right to left puts the
 * earlier page of a spread on the right.
 */
public class PageGroups implements Iterable<PageGroup> {

    private final List<PageGroup> mGroups = new ArrayList<>();
    private final boolean mRightToLeft;

    public PageGroups(List<? extends BaseReaderPage> pages, boolean dualPage, boolean rightToLeft) {
        mRightToLeft = rightToLeft;
        if (pages == null) {
            return;
        }
        for (int i = 0; i < pages.size(); i++) {
            BaseReaderPage page = pages.get(i);
            if (!dualPage || i == 0 || i == pages.size() - 1) {
                mGroups.add(new PageGroup(page, null));
            } else {
                BaseReaderPage next = pages.get(++i);
                mGroups.add(rightToLeft ? new PageGroup(next, page) : new PageGroup(page, next));
            }
        }
    }

    @Override
    public Iterator<PageGroup> iterator() {
        return mGroups.iterator();
    }

    public int size() {
        return mGroups.size();
    }

    public PageGroup get(int index) {
        return mGroups.get(index);
    }

    public List<PageGroup> groupsToList() {
        return new ArrayList<>(mGroups);
    }

    /**
     * All pages, in reading order.
     */
    public List<BaseReaderPage> getPageList() {
        List<BaseReaderPage> pages = new ArrayList<>();
        for (PageGroup group : mGroups) {
            int count = group.getPageCount();
            for (int i = 0; i < count; i++) {
                pages.add(group.getPage(mRightToLeft ? count - 1 - i : i));
            }
        }
        return pages;
    }

    public BaseReaderPage getPageById(String pageId) {
        for (BaseReaderPage page : getPageList()) {
            if (page.getId() != null && page.getId().equals(pageId)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Replaces the page that has the given page's id; returns the index of its group, or -1.
     */
    public int setPage(ReaderPage page) {
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).setPage(page)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the group that shows the page with the given number, or -1.
     */
    public int getIndexForPnum(int pageNum) {
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).hasPageNum(pageNum)) {
                return i;
            }
        }
        return -1;
    }
}
