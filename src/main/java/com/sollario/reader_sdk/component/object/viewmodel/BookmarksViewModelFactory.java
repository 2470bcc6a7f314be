/*
 * Holds the application and the content manager that every BookmarksViewModel needs, so callers
 * can build one without the package-private constructor.
 */
package com.sollario.reader_sdk.component.object.viewmodel;

import android.app.Application;

import com.sollario.reader_sdk.component.content.IContentManager;

/**
 * Makes the {@link BookmarksViewModel} of an activity.
 */
public class BookmarksViewModelFactory {

    private final Application mApplication;
    private final IContentManager mContentManager;

    public BookmarksViewModelFactory(Application application, IContentManager contentManager) {
        mApplication = application;
        mContentManager = contentManager;
    }

    /**
     * Each call returns a new view model. BookmarksViewModel.create calls this only once per
     * activity.
     */
    public BookmarksViewModel create() {
        return new BookmarksViewModel(mApplication, mContentManager);
    }
}
