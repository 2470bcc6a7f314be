package com.sollario.reader_sdk.fragment.reader;

import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;

class PSEditionReaderClosure5 implements IContentManager.IContentListListener<List<? extends BaseReaderPage>> {
   final PSEditionReader reader;

    PSEditionReaderClosure5(PSEditionReader reader) {
        this.reader = reader;
    }

    @Override
    public void deliverContent(final List<? extends BaseReaderPage> pages) {
        try {
            boolean isDualSet;
            if (TextUtils.isEmpty(reader.mPageType) || reader.mPageType.equals("popup")) {
                isDualSet = false;
            } else if (reader.forceDualPageSpread) {
                isDualSet = reader.forceDualPageSpread;
            } else {
                isDualSet = reader.isDualPageSpread && !reader.isFitToWidth;
            }

            reader.loadPageGroups(pages, isDualSet, reader.mReaderManager.getConfigManager().isRightToLeft());

            final LifecycleOwner lifecycleOwner = reader.getViewLifecycleOwner();

            reader.mUIHandler.post(() -> {
                if (reader.mObservedPages != null) {

                    for (LiveData<ReaderPage> observedPage : reader.mObservedPages) {
                        observedPage.removeObservers(lifecycleOwner);
                    }

                    for (BaseReaderPage page : pages) {
                        ContentOptions pageOptions = new ContentOptions();
                        pageOptions.pageType = page.getPageType();
                        pageOptions.pageId = page.getId();
                        LiveData<ReaderPage> observedPage = new PageLiveData(this,pageOptions).asLiveData();
                        reader.mObservedPages.add(observedPage);

                        observedPage.observe(lifecycleOwner, updatedPage -> {
                            if (updatedPage != null && reader.mPageGroups != null && reader.mPageGroups.size() > 0) {
                                int pageNum = reader.mPageGroups.setPage(updatedPage);
                                if (pageNum > -1) {
                                    reader.mEdition.setPages(reader.mPageGroups.getPageList());

                                    if (reader.mCurrentPageIndex == pageNum) {
                                        reader.onPageChanged(pageNum, false);
                                    }
                                }

                            }
                        });

                    }
                    reader.loadContent(false);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failed(ContentException e) {
        if (reader.mLoadListener != null) {
            reader.mLoadListener.failed(e);
        }
    }
}
