package com.sollario.reader_sdk.component.object.content;

/**
 * What the reader shows at one position: a single page, or two pages side by side
 * (a spread). Its id is the ids of its pages joined, left first.
 */
public class PageGroup extends BaseContent {

    private BaseReaderPage mLeft;
    private BaseReaderPage mRight;

    public PageGroup(BaseReaderPage left, BaseReaderPage right) {
        mLeft = left;
        mRight = right;
        update();
    }

    private void update() {
        String id = "";
        String name = "";
        for (int i = 0; i < getPageCount(); i++) {
            BaseReaderPage page = getPage(i);
            id += page.getId();
            name += (i > 0 ? " & " : "") + page.getName();
        }
        mId = id;
        mDisplayName = name;
        mUrl = getPage(0) != null ? getPage(0).getUrl() : null;
        mPageType = getPage(0) != null ? getPage(0).getPageType() : null;
    }

    public boolean hasLeft() {
        return mLeft != null;
    }

    public boolean hasRight() {
        return mRight != null;
    }

    public BaseReaderPage getLeft() {
        return mLeft;
    }

    public BaseReaderPage getRight() {
        return mRight;
    }

    /**
     * The index-th page of the group, from left to right.
     */
    public BaseReaderPage getPage(int index) {
        if (index == 0) {
            return mLeft != null ? mLeft : mRight;
        }
        if (index == 1 && mLeft != null) {
            return mRight;
        }
        return null;
    }

    public boolean isDualPage() {
        return mLeft != null && mRight != null;
    }

    public int getPageCount() {
        return (mLeft != null ? 1 : 0) + (mRight != null ? 1 : 0);
    }

    /**
     * Puts the given page in place of the page with its id; false if it is not in this group.
     */
    boolean setPage(BaseReaderPage page) {
        if (mLeft != null && mLeft.getId() != null && mLeft.getId().equals(page.getId())) {
            mLeft = page;
        } else if (mRight != null && mRight.getId() != null && mRight.getId().equals(page.getId())) {
            mRight = page;
        } else {
            return false;
        }
        update();
        return true;
    }

    boolean hasPageNum(int pageNum) {
        return (mLeft != null && mLeft.getPageNum() == pageNum) || (mRight != null && mRight.getPageNum() == pageNum);
    }
}
