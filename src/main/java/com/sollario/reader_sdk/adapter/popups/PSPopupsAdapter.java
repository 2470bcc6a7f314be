/*
 * Reuses all of the pages adapter's fragment bookkeeping and changes only how a fragment is built:
 * each PageGroup becomes a PSPopupPageFragment.
 */
package com.sollario.reader_sdk.adapter.popups;

import androidx.fragment.app.FragmentManager;

import com.sollario.reader_sdk.adapter.pages.PSPagesAdapter;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.fragment.page.PageFragment;
import com.sollario.reader_sdk.fragment.page.popup.PSPopupPageFragment;

import java.util.List;

/**
 * The article reader's pages: an article fragment for each article.
 */
public class PSPopupsAdapter<T extends BaseReaderPage> extends PSPagesAdapter<T> {

    public PSPopupsAdapter(FragmentManager fragmentManager, List<PageGroup> pageGroups) {
        super(fragmentManager, pageGroups);
    }

    @Override
    protected PageFragment createPageFragment(PageGroup pageGroup) {
        PageFragment fragment = new PSPopupPageFragment();
        // Only the group's page at index 0 is used, and there is no dual-page case, so each
        // fragment holds exactly one page.
        fragment.setContent(pageGroup.getPage(0));
        return fragment;
    }
}
