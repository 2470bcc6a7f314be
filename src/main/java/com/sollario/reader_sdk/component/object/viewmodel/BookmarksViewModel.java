/*
 * Gives each activity one view model that answers bookmark queries as LiveData. The view model is
 * kept in a static weak map keyed by the activity and is built by the factory only the first time.
 * Both queries pass straight through to the content manager, which produces the LiveData.
 */
package com.sollario.reader_sdk.component.object.viewmodel;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The bookmarked pages and articles, as LiveData that follows the database; one per activity.
 */
public class BookmarksViewModel {

    /**
     * Weak keys let an entry drop once its activity is no longer strongly reachable. The map is
     * not synchronized.
     */
    private static final Map<AppCompatActivity, BookmarksViewModel> sViewModels = new WeakHashMap<>();

    private final Application mApplication;
    private final IContentManager mContentManager;

    BookmarksViewModel(Application application, IContentManager contentManager) {
        mApplication = application;
        mContentManager = contentManager;
    }

    /**
     * @return the activity's view model, made by the factory the first time
     */
    public static BookmarksViewModel create(AppCompatActivity activity, BookmarksViewModelFactory factory) {
        BookmarksViewModel viewModel = sViewModels.get(activity);
        if (viewModel == null) {
            viewModel = factory.create();
            sViewModels.put(activity, viewModel);
        }
        return viewModel;
    }

    /**
     * The same query as getLiveBookmarksForEdition, but with no edition id; the content manager
     * decides what a null edition selects.
     */
    public LiveData<List<ReaderPage>> getLiveBookmarksForPageType(String pageType) {
        return mContentManager.getLiveBookmarks(null, pageType);
    }

    public LiveData<List<ReaderPage>> getLiveBookmarksForEdition(String editionId, String pageType) {
        return mContentManager.getLiveBookmarks(editionId, pageType);
    }
}
