/*
 * Lets the user pick a section or a page and turns that pick into an action for the reader. The
 * setters fill the page ids, sections, current group and flags before the view is built.
 * setupViews reads mEnableSkipBtns, and setupComponents turns mSections into tabs, so both must be
 * set before then. Selecting or reselecting a tab, a skip button that lands on a tab, or a tapped
 * page pops the browser and notifies the action manager. Tearing down the view announces
 * PAGEBROWSER_VISBILITY_CHANGED with GONE.
 */
package com.sollario.reader_sdk.fragment.pagebrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * The page browser over the reader: the edition's sections as tabs and its pages (or articles) as a list. A section
 * jumps the reader to its start page (SECTION_SELECTED), a page to that page (OPEN_BOOKMARK); both close the browser.
 */
public class PSPageBrowserFragment extends BaseFragment {

    private static final String TAG = "PS_" + PSPageBrowserFragment.class.getSimpleName();

    /**
     * Page ids in display order; an item's position plus one gives its label.
     */
    private ArrayList<String> mPageStrings = new ArrayList<>();
    private ArrayList<ReaderSection> mSections = new ArrayList<>();
    private PageGroup mCurrentPageGroup;
    /**
     * mIsPopup sets the PAGE_TYPE sent with each selection, "popup" or "normal".
     */
    private boolean mIsPopup, mIsZipped, mEnableSkipBtns, mManualLoad;
    private TabLayout mSectionTabs;

    public PSPageBrowserFragment() {
    }

    @Override
    public int getLayout() {
        return R.layout.ps_pagebrowser_fragment;
    }

    @Override
    public void setupArguments(Bundle arguments) {
        if (arguments != null) {
            // A missing key reads as false.
            mManualLoad = arguments.getBoolean("arg_manual_load");
        }
    }

    @Override
    public void setupViews(View view) {
        mSectionTabs = view.findViewById(R.id.pageBrowser_sections);
        RecyclerView pages = view.findViewById(R.id.pageBrowser_pages);
        // Pages scroll as a horizontal strip, not a vertical list.
        pages.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        pages.setAdapter(new PagesAdapter());
        View previous = view.findViewById(R.id.pageBrowser_skipPrevious);
        View next = view.findViewById(R.id.pageBrowser_skipNext);
        // Read once, here, so setEnableSkipBtns must be called before the view is created.
        previous.setVisibility(mEnableSkipBtns ? View.VISIBLE : View.GONE);
        next.setVisibility(mEnableSkipBtns ? View.VISIBLE : View.GONE);
        previous.setOnClickListener(v -> skipSection(-1));
        next.setOnClickListener(v -> skipSection(1));
    }

    @Override
    public void setupComponents() {
        // Each tab carries its ReaderSection as its tag, which the listener casts back.
        for (ReaderSection section : mSections) {
            mSectionTabs.addTab(mSectionTabs.newTab().setText(section.name).setTag(section));
        }
        // Added after the tabs on purpose: TabLayout selects the first tab added, and a listener
        // present at that point would close the browser at once.
        mSectionTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectSection((ReaderSection) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the highlighted section still jumps to it, so the current tab stays
                // usable.
                selectSection((ReaderSection) tab.getTag());
            }
        });
    }

    private void skipSection(int step) {
        // Steps from the selected tab. Past either end getTabAt returns null and the tap does
        // nothing; for example, with tab 0 selected, previous asks for tab -1. With no tab
        // selected (position -1), next selects tab 0.
        TabLayout.Tab tab = mSectionTabs.getTabAt(mSectionTabs.getSelectedTabPosition() + step);
        if (tab != null) {
            tab.select();
        }
    }

    private void selectSection(ReaderSection section) {
        // Sends the section's startPage as PAGE_NUM; PSReader.handleAction maps it to a group
        // index.
        Action action = new Action(Action.ActionName.SECTION_SELECTED, TAG, Action.ActionParam.PAGE_NUM, section.startPage);
        action.addParam(Action.ActionParam.PAGE_TYPE, mIsPopup ? "popup" : "normal");
        close(action);
    }

    private void selectPage(String pageId) {
        // Sends the page id as BOOKMARK; PSReader.handleAction finds the group that holds it.
        Action action = new Action(Action.ActionName.OPEN_BOOKMARK, TAG, Action.ActionParam.BOOKMARK, pageId);
        action.addParam(Action.ActionParam.PAGE_TYPE, mIsPopup ? "popup" : "normal");
        close(action);
    }

    /**
     * Closes the browser (it was added to the back stack) and then hands on the selection.
     */
    private void close(Action action) {
        // Popping only happens while the fragment is usable, but the action is sent in every case.
        if (usable()) {
            getParentFragmentManager().popBackStackImmediate();
        }
        mReaderManager.getActionManager().notify(action);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on each view teardown, including the one caused by the pop in close.
        Action visibility = new Action(Action.ActionName.PAGEBROWSER_VISBILITY_CHANGED, TAG, Action.ActionParam.VISIBILITY, View.GONE);
        mReaderManager.getActionManager().notify(visibility);
    }

    public void setPageStrings(ArrayList<String> pageStrings) {
        mPageStrings = pageStrings;
    }

    public void setSections(ArrayList<ReaderSection> sections) {
        mSections = sections;
    }

    public void setCurrentPageGroup(PageGroup currentPageGroup) {
        mCurrentPageGroup = currentPageGroup;
    }

    public void setIsPopup(boolean isPopup) {
        mIsPopup = isPopup;
    }

    public void setIsZipped(boolean isZipped) {
        mIsZipped = isZipped;
    }

    public void setEnableSkipBtns(boolean enableSkipBtns) {
        mEnableSkipBtns = enableSkipBtns;
    }

    private class PagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.ps_pagebrowser_item, parent, false);
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The id is captured for this binding so that the click selects the page shown.
            String pageId = mPageStrings.get(position);
            TextView label = holder.itemView.findViewById(R.id.pageBrowser_pageLabel);
            label.setText(String.valueOf(position + 1));
            // The match checks whether the current group's id contains the page id, not whether
            // they are equal, so one group can highlight several items.
            holder.itemView.setSelected(mCurrentPageGroup != null && mCurrentPageGroup.getId() != null
                    && mCurrentPageGroup.getId().contains(pageId));
            holder.itemView.setOnClickListener(v -> selectPage(pageId));
        }

        @Override
        public int getItemCount() {
            return mPageStrings.size();
        }
    }
}
