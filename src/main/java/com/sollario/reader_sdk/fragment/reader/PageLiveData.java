package com.sollario.reader_sdk.fragment.reader;

import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.livedata.DistinctLiveData;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

class PageLiveData extends DistinctLiveData<ReaderPage> {
   final PSEditionReaderClosure5 listener;
    final ContentOptions pageOptions;

    PageLiveData(PSEditionReaderClosure5 listener, ContentOptions pageOptions) {
        this.listener = listener;
        this.pageOptions = pageOptions;
    }

    @Override
    protected LiveData<ReaderPage> load() {
        return listener.reader.mReaderManager.getContentManager().getLivePage(listener.reader.mEdition.getId(), pageOptions);
    }

    @Override
    protected boolean equals(ReaderPage oldT, ReaderPage newT) {
        return oldT != null && oldT.equals(newT);
    }
}
