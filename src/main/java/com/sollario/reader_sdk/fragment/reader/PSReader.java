/*
 * Base reader that splits pages into PageGroups and shows each group as one ViewPager item,
 * keeping the action manager told of where it is. loadPages stores the current page number as the
 * jump target, regroups the pages and calls loadContent. loadContent rebuilds the adapter when
 * needed, moves the pager to the index PageGroups gives for that number and sends EDITION_LOADED.
 * Pager selections go through onPageChanged, which updates the current index, group and page and
 * sends PAGE_CHANGED. handleAction moves the pager for next, previous, bookmark and section
 * actions, and the jump number is kept in the saved instance state.
 */
package com.sollario.reader_sdk.fragment.reader;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.adapter.pages.PSPagesAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.listener.ReaderLoadListener;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.fragment.ActionContentFragment;
import com.sollario.reader_sdk.util.Consts;
import com.sollario.reader_sdk.widget.PSViewPager;
import com.sollario.utilities.DeviceUtils;

import java.util.HashMap;
import java.util.List;

/**
 * The reader: pages through page groups (pages, spreads or articles) in a {@link PSViewPager}.
 * It tells the action manager when the page changes (PAGE_CHANGED) and when the pages are shown (EDITION_LOADED), and
 * moves to the next/previous page, a bookmark or a section when asked to.
 */
public abstract class PSReader<T extends BaseReaderPage> extends ActionContentFragment<T> {

    private static final String TAG = "PS_" + PSReader.class.getSimpleName();

    protected ReaderLoadListener mLoadListener;
    protected ContentOptions mContentOptions;
    /**
     * "popup" turns off spreads both in onOrientationChanged and in checkForceDPS.
     */
    protected String mPageType = "normal";

    protected PageGroups mPageGroups;
    protected PageGroup mCurrentPageGroup;
    /**
     * Always the first page of the current group; code checks instanceof before using it.
     */
    protected Object mCurrentPage;
    protected int mCurrentPageIndex;
    protected PSPagesAdapter<T> mPagesAdapter;
    protected PSViewPager mViewPager;

    /**
     * -1 means there is no target; loadContent clamps the resulting index to 0.
     */
    protected int mPostLoadPageJumpNum = -1;
    protected int mCurrentOrientation, mPreviousOrientation;
    protected boolean isFitToWidth, wasFitToWidth, isDualPageSpread, forceDualPageSpread;

    protected boolean mActionInProgress;
    protected Runnable mResetActionInProgressRunnable = () -> mActionInProgress = false;

    @Override
    public int getLayout() {
        return R.layout.psreader_fragment;
    }

    @Override
    public void setupArguments(Bundle arguments) {
        super.setupArguments(arguments);
        // The page type comes from the argument first, then from the content options, else it
        // stays "normal"; an empty value at either step falls through.
        String pageType = arguments != null ? arguments.getString("arg_page_type") : null;
        if (TextUtils.isEmpty(pageType) && mContentOptions != null) {
            pageType = mContentOptions.pageType;
        }
        if (!TextUtils.isEmpty(pageType)) {
            mPageType = pageType;
        }
        // Both values start equal, so the first change is measured from setup.
        mCurrentOrientation = getResources().getConfiguration().orientation;
        mPreviousOrientation = mCurrentOrientation;
    }

    @Override
    public void setupViews(View view) {
        mViewPager = view.findViewById(R.id.readerPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // setCurrentItem to a new index also lands here, so jumps made in code send
                // PAGE_CHANGED like swipes do.
                onPageChanged(position, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void setLoadListener(ReaderLoadListener loadListener) {
        mLoadListener = loadListener;
    }

    public boolean isFirstLoad() {
        return mIsFirstLoad;
    }

    /**
     * Spreads are shown in landscape on large tablets (or always, when the config forces them); the pages are
     * regrouped when that changes and reload is set.
     */
    public void onOrientationChanged(int orientation, boolean reload) {
        mPreviousOrientation = mCurrentOrientation;
        mCurrentOrientation = orientation;
        // The forced flag is recomputed on each change, before the dual decision is made.
        forceDualPageSpread = checkForceDPS(mCurrentPageIndex);
        // Example: landscape on an xlarge tablet gives true in a normal reader and false in a
        // popup reader; portrait always gives false.
        boolean dual = !"popup".equals(mPageType) && orientation == Configuration.ORIENTATION_LANDSCAPE
                && DeviceUtils.isXLargeTablet(getActivity());
        // Nothing happens unless the mode changes; the reload also needs content to be loaded.
        if (dual != isDualPageSpread) {
            isDualPageSpread = dual;
            if (reload && hasContent()) {
                updateDoublePaged(dual);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onOrientationChanged(newConfig.orientation, true);
    }

    /**
     * @return TRUE if the pages at this position must be shown as spreads whatever the orientation (the config's
     * dpsOnLaunch)
     */
    protected boolean checkForceDPS(int position) {
        PSConfigGenericReader config = getConfig();
        // True only when settings exist, dpsOnLaunch is set and the reader is not a popup.
        return config != null && config.getSettings() != null && config.getSettings().dpsOnLaunch
                && !"popup".equals(mPageType);
    }

    public int getPostLoadPageJumpNum() {
        return mPostLoadPageJumpNum;
    }

    public void setPostLoadPageJumpNum(int pageNum) {
        mPostLoadPageJumpNum = pageNum;
    }

    public void clearPostLoadPageJumpNum() {
        mPostLoadPageJumpNum = -1;
    }

    public void loadPageGroups(List<? extends BaseReaderPage> pages, boolean isDualPage, boolean isRightToLeft) {
        mPageGroups = new PageGroups(pages, isDualPage, isRightToLeft);
    }

    /**
     * Regroups these pages (as spreads or not) and shows them again at the current page.
     */
    public void loadPages(List<T> pages, boolean isDualPage) {
        if (mCurrentPage instanceof BaseReaderPage) {
            // The page number, not the group index, is kept, because regrouping shifts indexes;
            // for example, page 5 at index 4 in single pages sits in a lower index once pages are
            // paired into spreads.
            setPostLoadPageJumpNum(((BaseReaderPage) mCurrentPage).getPageNum());
        }
        boolean rightToLeft = mReaderManager.getConfigManager().isRightToLeft();
        // && binds tighter than ||: (isDualPage && !isFitToWidth) || forceDualPageSpread, so
        // forced spreads win even in fit-to-width.
        loadPageGroups(pages, isDualPage && !isFitToWidth || forceDualPageSpread, rightToLeft);
        // Clearing the adapter makes shouldResetAdapter true, so loadContent builds a new one for
        // the new groups.
        mPagesAdapter = null;
        loadContent(false);
    }

    /**
     * Shows the page groups in the pager, at the page to jump to, and tells the action manager (EDITION_LOADED).
     */
    public void loadContent(boolean checkForUpdates) {
        // Returns silently, without EDITION_LOADED, when there are no groups, no pager or the
        // fragment is not usable.
        if (!hasContent() || mViewPager == null || !usable()) {
            return;
        }
        if (shouldResetAdapter()) {
            loadAdapter();
        }
        updateAdapter();

        // A negative index from the lookup (for example when the jump target is -1) is clamped to
        // the first group.
        int index = Math.max(0, mPageGroups.getIndexForPnum(getPostLoadPageJumpNum()));
        // A new index fires onPageSelected, which calls onPageChanged with notify. At the same
        // index the pager fires nothing, so the state is updated directly without PAGE_CHANGED.
        if (index != mViewPager.getCurrentItem()) {
            mViewPager.setCurrentItem(index, false);
        } else {
            onPageChanged(index, false);
        }

        // Sent on each load that passes the checks, reloads after regrouping included.
        Action loaded = new Action(ActionName.EDITION_LOADED, TAG);
        addDefaultParams(loaded);
        addPageParams(loaded);
        mReaderManager.getActionManager().notify(loaded);
    }

    public boolean hasContent() {
        return mPageGroups != null && mPageGroups.size() > 0;
    }

    public boolean shouldResetAdapter() {
        // Rebuilds when there is no adapter, the pager holds a different one, or the group count
        // has changed.
        return mPagesAdapter == null || mViewPager == null || mViewPager.getAdapter() != mPagesAdapter
                || mPagesAdapter.getCount() != mPageGroups.size();
    }

    public int getPageCount() {
        int count = 0;
        if (mPageGroups != null) {
            for (PageGroup group : mPageGroups) {
                // Counts pages, not groups, so a two-page spread adds 2.
                count += group.getPageCount();
            }
        }
        return count;
    }

    protected void resetContents() {
        mPageGroups = null;
        mCurrentPageGroup = null;
        mCurrentPage = null;
        mCurrentPageIndex = 0;
        mPagesAdapter = null;
        // Detaching may fail during teardown; the failure is only printed, and the fields above
        // are already cleared.
        try {
            if (mViewPager != null && mViewPager.getAdapter() != null && usable()) {
                mViewPager.setAdapter(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return TRUE if the publication config is kept for a later restart of the reader (see onSaveInstanceState)
     */
    protected boolean savePSConfig() {
        return false;
    }

    protected void loadAdapter() {
        if (usable()) {
            // Uses the child fragment manager because the page fragments live inside this reader;
            // when not usable, the adapter stays null and updateAdapter does nothing.
            mPagesAdapter = new PSPagesAdapter<>(getChildFragmentManager(), mPageGroups.groupsToList());
        }
    }

    public void updateAdapter() {
        if (mPagesAdapter != null) {
            // Pushed on each load, so a listener set later reaches the adapter on the next load.
            mPagesAdapter.setLoadListener(mLoadListener);
            if (mViewPager.getAdapter() != mPagesAdapter) {
                mViewPager.setAdapter(mPagesAdapter);
            }
        }
    }

    public void updateDoublePaged(boolean isDoublePaged) {
        isDualPageSpread = isDoublePaged;
    }

    public void setFitToWidth(boolean isFitToWidth, boolean forceReload) {
        this.wasFitToWidth = this.isFitToWidth;
        this.isFitToWidth = isFitToWidth;
    }

    /**
     * Adds the parameters that identify the reader's content to an action.
     */
    public void addDefaultParams(Action action) {
    }

    private void addPageParams(Action action) {
        // Adds nothing while no page is current.
        if (mCurrentPage instanceof BaseReaderPage) {
            BaseReaderPage page = (BaseReaderPage) mCurrentPage;
            action.addParam(ActionParam.PAGE_NUM, page.getPageNum());
            action.addParam(ActionParam.PAGE_GUID, page.getId());
            action.addParam(ActionParam.PAGE_TYPE, page.getPageType());
        }
    }

    /**
     * Opens the page browser in this container.
     */
    public void showPageBrowser(int containerId) {
    }

    public PageGroups getPageGroups() {
        return mPageGroups;
    }

    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    public PSPagesAdapter<T> getPagesAdapter() {
        return mPagesAdapter;
    }

    /**
     * @return the page numbers of the group at this index ("2 & 3" for a spread)
     */
    public String getPageNumberString(int index) {
        // Out-of-range indexes and missing groups give an empty string.
        if (mPageGroups == null || index < 0 || index >= mPageGroups.size()) {
            return "";
        }
        PageGroup group = mPageGroups.get(index);
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < group.getPageCount(); i++) {
            numbers.append(i > 0 ? " & " : "").append(group.getPage(i).getPageNum());
        }
        return numbers.toString();
    }

    /**
     * The pager is at this index now; with notify, tells the action manager (PAGE_CHANGED) and keeps the page to
     * come back to.
     */
    public void onPageChanged(int index, boolean notify) {
        // Indexes outside the groups are ignored and leave the current state unchanged.
        if (mPageGroups == null || index < 0 || index >= mPageGroups.size()) {
            return;
        }
        mCurrentPageIndex = index;
        mCurrentPageGroup = mPageGroups.get(index);
        mCurrentPage = mCurrentPageGroup.getPage(0);
        if (notify) {
            // Updating the jump target makes a later regroup or reload return to this page.
            setPostLoadPageJumpNum(((BaseReaderPage) mCurrentPage).getPageNum());
            Action changed = new Action(ActionName.PAGE_CHANGED, TAG);
            addDefaultParams(changed);
            addPageParams(changed);
            mReaderManager.getActionManager().notify(changed);
        }
    }

    /**
     * Returns the group index that holds the page, not a page index, and the fallback when no page
     * has that id.
     */
    private int indexOfPage(String pageId, int fallback) {
        for (int i = 0; i < mPageGroups.size(); i++) {
            PageGroup group = mPageGroups.get(i);
            for (int p = 0; p < group.getPageCount(); p++) {
                if (pageId.equals(group.getPage(p).getId())) {
                    return i;
                }
            }
        }
        return fallback;
    }

    private void moveTo(int index) {
        // Out-of-range targets are ignored, so "next" on the last group does nothing.
        if (mViewPager != null && hasContent() && index >= 0 && index < mPageGroups.size()) {
            mViewPager.setCurrentItem(index, true);
        }
    }

    /**
     * @return the fragment manager that hosts readers opened from this one (its own host's)
     */
    public FragmentManager getPopupFragmentManager() {
        return getParentFragmentManager();
    }

    /**
     * An overlay on a page was tapped: an article opens (OPEN_POPUP), a link opens in the browser (OPEN_URI), other
     * kinds go to the app (OPEN_CUSTOM_VIEW).
     */
    public void handleOverlayClicked(MediaObject mediaObject) {
        Action action;
        // Types match without regard to case; a null or unknown type falls through to
        // OPEN_CUSTOM_VIEW, which carries both the type and the URL.
        if ("popup".equalsIgnoreCase(mediaObject.type) || "article".equalsIgnoreCase(mediaObject.type)) {
            action = new Action(ActionName.OPEN_POPUP, TAG, ActionParam.POPUP_ID, mediaObject.id);
        } else if ("url".equalsIgnoreCase(mediaObject.type) || "link".equalsIgnoreCase(mediaObject.type)) {
            action = new Action(ActionName.OPEN_URI, TAG, ActionParam.URI, mediaObject.url);
        } else {
            action = new Action(ActionName.OPEN_CUSTOM_VIEW, TAG, ActionParam.CUSTOM_VIEW, mediaObject.type);
            action.addParam(ActionParam.URI, mediaObject.url);
        }
        addDefaultParams(action);
        addPageParams(action);
        mReaderManager.getActionManager().notify(action);
    }

    public PSConfigGenericReader getConfig() {
        return mReaderManager.getConfigManager().getReader();
    }

    public PSConfigFloatingMenu getConfigFloatingMenu() {
        return mReaderManager.getConfigManager().getReaderFloatingMenu();
    }

    @Override
    public boolean handleAction(Action action) {
        // Without content, every action goes to the superclass.
        if (action != null && hasContent()) {
            HashMap<ActionParam, Object> params = action.getParams();
            switch (action.getName()) {
                case OPEN_NEXT_PAGE:
                    moveTo(mCurrentPageIndex + 1);
                    return true;
                case OPEN_PREVIOUS_PAGE:
                    moveTo(mCurrentPageIndex - 1);
                    return true;
                case OPEN_BOOKMARK:
                case SECTION_SELECTED:
                    // BOOKMARK wins when both params are present; an unknown id gives -1, which
                    // moveTo ignores. The action still counts as handled when no move happens.
                    if (params != null && params.get(ActionParam.BOOKMARK) instanceof String) {
                        moveTo(indexOfPage((String) params.get(ActionParam.BOOKMARK), -1));
                    } else if (params != null && params.get(ActionParam.PAGE_NUM) instanceof Integer) {
                        moveTo(mPageGroups.getIndexForPnum((Integer) params.get(ActionParam.PAGE_NUM)));
                    }
                    return true;
            }
        }
        return super.handleAction(action);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Missing state leaves -1, meaning there is no target.
            mPostLoadPageJumpNum = savedInstanceState.getInt(Consts.Bundle.POSTLOADPAGEJUMP, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentPage instanceof BaseReaderPage) {
            // The key is written only while a page is current, so a restore without it reads -1.
            outState.putInt(Consts.Bundle.POSTLOADPAGEJUMP, ((BaseReaderPage) mCurrentPage).getPageNum());
        }
        // False here, so the config is saved only by subclasses that override savePSConfig.
        if (savePSConfig()) {
            ReaderManager.saveReaderConfig(mReaderManager.getConfigManager().getConfig(), Consts.Renewal.PSCONFIGFILE);
        }
    }
}
