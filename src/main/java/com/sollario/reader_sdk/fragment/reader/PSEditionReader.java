/*
 * Hosts a paged reader for one edition. An edition arrives through setEdition or updateEdition,
 * and loadEdition, run from onResume, works out the start page, reports the opening and observes
 * the edition's LiveData on the UI thread. Each accepted delivery triggers observePages, whose
 * PageListListener groups the pages into single pages or spreads, subscribes one PageLiveData per
 * page and then calls loadContent. handleAction covers popups, touch blocking and sharing, and
 * sharing first downloads an image into the external cache before passing it to the sharing
 * manager. The edition GUID survives recreation through the saved instance state, while the start
 * page is also kept in internal preferences.
 */
package com.sollario.reader_sdk.fragment.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.action.Action.ActionName;
import com.sollario.reader_sdk.component.action.Action.ActionParam;
import com.sollario.reader_sdk.component.content.ContentOptions;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.listener.PageSelectedListener;
import com.sollario.reader_sdk.component.livedata.DistinctLiveData;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReaderSettings;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.MediaObject;
import com.sollario.reader_sdk.component.object.content.PageGroup;
import com.sollario.reader_sdk.component.object.content.PageGroups;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.component.object.content.ReaderSection;
import com.sollario.reader_sdk.component.preferences.ReaderPreferences;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.sollario.reader_sdk.fragment.page.edition.EditionPageFragment;
import com.sollario.reader_sdk.fragment.pagebrowser.PSPageBrowserFragment;
import com.sollario.reader_sdk.util.Consts;
import com.sollario.reader_sdk.util.PSUtils;
import com.pdftron.common.PDFNetException;
import com.pdftron.pdf.PDFNet;
import com.pdftron.pdf.utils.ActionUtils;
import com.pdftron.sdf.Obj;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This sub-class extends the {@link PSReader} class to provide logic for loading {@link ReaderEdition}.
 *
 * @see IEditionReader
 */
public class PSEditionReader<T extends BaseReaderPage>
        extends PSReader<T>
        implements IEditionReader<T> {

    //region Fields
    /**
     * Instance constants
     */
    private static final String TAG = "PS_" + PSEditionReader.class.getSimpleName();

    //endregion

    //region Fields

    /**
     * The loaded edition
     */
    ReaderEdition mEdition;
    /**
     * Set by setEdition and cleared at the end of loadEdition. onResume uses it to choose between
     * a full loadEdition and only reapplying the orientation, and loadEdition uses it to gate the
     * broadsheet switch to fit-to-width.
     */
    private boolean mIsNewEdition;

    /**
     * Edition LiveData obtained from the content manager in loadEdition. resetContents sets it to
     * null, and the UI-thread block checks for null before it subscribes.
     */
    private LiveData<ReaderEdition> mLiveEdition;
    /**
     * Per-page LiveData created by PageListListener, whose observers are removed before the next
     * page list is subscribed. It is null after resetContents and empty after setEdition or
     * setupComponents, and an empty list makes onResume reload the edition.
     */
    List<LiveData<ReaderPage>> mObservedPages;
    /**
     * Edition replaced by the most recent accepted delivery. The observer compares deliveries
     * against it to skip repeats, and shouldResetAdapter compares its id with the current
     * edition's id.
     */
    private ReaderEdition mPreviousEdition;
    /**
     * Touch-blocking view from the layout. It may be absent, so every use checks for null, and the
     * BLOCK_READER_TOUCH action shows or hides it.
     */
    private View mPagerBlocker;
    /**
     * When true, the next trackEditionOpened skips the EDITION_OPENED notification and then resets
     * the flag. Layout changes set it so that the reload they cause is not reported as a new
     * opening, and it is carried across recreation in the saved state.
     */
    private boolean alreadyTrackedOpening = false;
    /**
     * Gates the PDFNet setup in setupComponents and is cleared in onDestroy.
     */
    private boolean mRequirePDFTron = true;

    //endregion

    //region Support Methods

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Restores the tracking flag and fetches the edition again by the GUID stored in
        // onSaveInstanceState. The fetched edition goes to onRestoredEditionObtained, and a
        // failure goes to the load listener if one is set.
        super.onViewStateRestored(savedInstanceState);
        try {
            if (savedInstanceState != null) {
                alreadyTrackedOpening = savedInstanceState.getBoolean(Consts.Bundle.TRACKED_OPENING);
                String editionGuid = savedInstanceState.getString(Consts.Bundle.EDITIONGUID);

                // Nothing is fetched when no GUID was saved, which happens when no edition was
                // loaded, or when the content manager is not available.
                if (!TextUtils.isEmpty(editionGuid)
                        && mReaderManager != null
                        && mReaderManager.getContentManager() != null) {
                    mReaderManager.getContentManager().getEdition(editionGuid, new IContentManager.IContentListener<ReaderEdition>() {
                        @Override
                        public void deliverContent(ReaderEdition restoredEdition) {
                            onRestoredEditionObtained(restoredEdition);
                        }

                        @Override
                        public void failed(ContentException e) {
                            if (mLoadListener != null) {
                                mLoadListener.failed(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reinstalls a restored edition through updateEdition. A pending jump page is written into
     * options.pageNum so that loadEdition prefers it, so a jump number of 7 gives options.pageNum
     * 7. When mContentOptions is set, this object is the same one the reader keeps, so the change
     * persists on it.
     */
    protected void onRestoredEditionObtained(final ReaderEdition edition) {
        try {
            ContentOptions options = mContentOptions;

            if (null == options) {
                options = new ContentOptions();
            }

            if (mPostLoadPageJumpNum > 0) {
                options.pageNum = mPostLoadPageJumpNum;
            }

            updateEdition(edition, options);

            // A renewal loads straight away instead of waiting for onResume to see mIsNewEdition.
            if (options.isRenewal) {
                loadEdition();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that the reload after recreation does not report a second EDITION_OPENED.
        outState.putBoolean(Consts.Bundle.TRACKED_OPENING, alreadyTrackedOpening);

        if (mEdition != null) {
            // Only the GUID is stored, and onViewStateRestored fetches the edition again from it.
            outState.putString(Consts.Bundle.EDITIONGUID, mEdition.getEditionGuid());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            mPagerBlocker = view.findViewById(R.id.readerPager_touchBlocker);

            if (mPagerBlocker != null) {
                // Tapping the visible blocker triggers the activity's back handling instead of
                // reaching the pages underneath.
                mPagerBlocker.setOnClickListener(v -> getActivity().onBackPressed());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Load the edition - will check for updates
        if (mIsNewEdition || (mObservedPages != null && mObservedPages.size() == 0)) {
            // This branch runs when a new edition was set or the observed page list is empty. A
            // null list, as left by resetContents, falls to the else branch unless mIsNewEdition
            // is set.
            loadEdition();
        } else {
            // When the edition is already loaded, only the current orientation is applied again.
            onOrientationChanged(mCurrentOrientation, true);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    //endregion

    //region ReaderEdition Methods


    /**
     * This method clears any screen content and releases the current edition.
     */
    @Override
    public void onDestroy() {
        // Cleared first so that any later setupComponents on this instance skips the PDFNet setup.
        // trackEditionClosed must run before resetContents, because it needs mEdition, which
        // resetContents sets to null.
        mRequirePDFTron = false;
        trackEditionClosed();
        resetContents();
        mPreviousEdition = null;
        super.onDestroy();
    }

    @Override
    protected boolean savePSConfig() {
        // Always reports success for this reader.
        return true;
    }

    @Override
    public ReaderEdition getEdition() {
        return mEdition;
    }

    @Override
    public void setEdition(ReaderEdition edition) {
        // The current edition is reported as closed while mEdition still refers to it, and the
        // contents are cleared before the new edition is installed. Loading is left to the next
        // loadEdition, which onResume triggers because mIsNewEdition is now true.
        try {
            Log.d(TAG, "setEdition: " + edition);
            trackEditionClosed();
            resetContents();
            mIsNewEdition = true;
            mEdition = edition;
            // The empty, non-null list makes the onResume check true even after mIsNewEdition has
            // been cleared.
            mObservedPages = new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void resetContents() {
        // Along with the superclass state, this drops the edition, its LiveData and the page
        // subscription list, which the delayed UI callbacks test for null.
        super.resetContents();
        mLiveEdition = null;
        mObservedPages = null;
        mEdition = null;
    }

    @Override
    public void updateEdition(ReaderEdition editionParcel) {
        try {
            // Falls back to a default ContentOptions object when none has been set yet.
            ContentOptions options = mContentOptions != null ? mContentOptions : new ContentOptions();
            updateEdition(editionParcel, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateEdition(ReaderEdition editionParcel, ContentOptions options) {
        try {
            // Stored before setEdition so that loadEdition reads pageNum and pageId from the new
            // options.
            mContentOptions = options;

            //To prevent State Exceptions, null the pageAdapter
            mPagesAdapter = null;

            // setEdition resets contents but leaves mContentOptions, so the options set above
            // remain in effect.
            setEdition(editionParcel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the current edition and observes it for updates.
     */
    public void loadEdition() {
        HashMap<Action.ActionParam, Object> hashMap = new HashMap<>();

        PSConfig config = mReaderManager.getConfigManager().getConfig();

        if (config != null) {
            PSConfigGenericReader reader = config.getReader();

            if (reader != null) {
                PSConfigGenericReaderSettings readerSettings = reader.getSettings();

                // Applies only to a broadsheet configuration, on the first load of a newly set
                // edition that is not yet fit-to-width. Setting alreadyTrackedOpening means the
                // trackEditionOpened call below skips EDITION_OPENED for this load.
                if (readerSettings != null
                        && readerSettings.broadsheet
                        && mIsNewEdition
                        && !isFitToWidth) {

                    alreadyTrackedOpening = true;
                    //Save the previous fit to width state
                    if (isFirstLoad()) {
                        // On a first load the earlier state is recorded as fit-to-width. Otherwise
                        // the current value, which the condition above guarantees is false, is
                        // recorded.
                        wasFitToWidth = true;
                    } else {
                        wasFitToWidth = isFitToWidth;
                    }

                    //Set fit to width
                    isFitToWidth = true;

                    //To prevent State Exceptions, null the pageAdapter
                    mPagesAdapter = null;

                    if (mCurrentPage instanceof BaseReaderPage) {
                        // Keeps the page currently on screen so the reader returns to it after the
                        // layout switch rebuilds the adapter.
                        setPostLoadPageJumpNum(((BaseReaderPage) mCurrentPage).getPageNum());
                    }
                }
            }
        }

        //Check to see that our edition is not null
        if (mEdition != null) {
            //Ensure that the orientation is up to date.
            onOrientationChanged(mCurrentOrientation, false);

            //Check if the orientation has been updated, for tracking.
            if (mPreviousOrientation != mCurrentOrientation) {
                // Only an orientation change since the last load adds ORIENTATION, but the map is
                // filled and never sent anywhere within this method.
                hashMap.put(Action.ActionParam.ORIENTATION, mCurrentOrientation);
            }

            //If we have an initial page in content options, set it
            int pageNumToSet = 0;
            // Start page priority is an explicit pageNum, then the page number of pageId, then
            // getPostLoadPageJumpNum, and finally page 1. For example, pageNum 0 with a pageId
            // found on page 5 gives 5. With neither set and nothing saved, the result is -1, which
            // becomes 1.
            if (mContentOptions != null) {
                if (mContentOptions.pageNum > 0) {
                    pageNumToSet = mContentOptions.pageNum;
                } else if (!TextUtils.isEmpty(mContentOptions.pageId)) {
                    //Set the page num using the given pageId
                    BaseReaderPage startPage = mPageGroups.getPageById(mContentOptions.pageId);

                    //If we find the page, use the pageNum
                    if (startPage != null) {
                        // An unknown pageId leaves pageNumToSet at 0, so the saved jump number is
                        // used instead.
                        pageNumToSet = startPage.getPageNum();
                    }
                }
            }

            //Ensure that we have a page Num, either from save states, or the
            //set properties in ContentOptions
            if (pageNumToSet == 0) {
                // This can come from the superclass or, when that gives -1, from the page
                // reference stored in internal preferences.
                pageNumToSet = getPostLoadPageJumpNum();
            }

            //Set the post load page jump number, defaulting to the first page
            if (pageNumToSet != -1) {
                // setPostLoadPageJumpNum also writes values above 1 to internal preferences.
                setPostLoadPageJumpNum(pageNumToSet);
            } else {
                setPostLoadPageJumpNum(1);
            }

            hashMap.put(Action.ActionParam.PAGE_NUM, mPostLoadPageJumpNum);

            // Captured for the observer, so the popup request keeps using this id even after
            // mEdition is replaced.
            String editionId = mEdition.getId();

            //Log the editionOpened action
            trackEditionOpened();

            //Observe our edition via the ContentManager
            mLiveEdition = (mReaderManager.getContentManager())
                    .getDistinctLiveEdition(editionId, new ContentOptions());

            //Ensure out LiveData is set to observe in the MainLooper
            PSThreadManager.getInstance().submitOnUiThread(() -> {
                try {
                    //Ensure that our liveEdition has not been nullified
                    if (mLiveEdition != null) {
                        //Before assigning observers, remove any existing observers, to
                        //prevent content being delivered twice
                        mLiveEdition.removeObservers(PSEditionReader.this);
                        // The fragment is the lifecycle owner, so deliveries stop once it is
                        // destroyed.
                        mLiveEdition.observe(PSEditionReader.this, fetchedEdition -> {
                            try {
                                //For a normal edition, also request its popups list
                                if (mPageType.equalsIgnoreCase("normal")) {
                                    // Copies the current options but switches the page type to
                                    // popup and adds the edition's popup list URL. The result
                                    // arrives in PopupsListListener, which publishes it as
                                    // SET_EDITION_POPUPS.
                                    ContentOptions popupOptions = new ContentOptions(mContentOptions);
                                    popupOptions.pageType = "popup";
                                    popupOptions.additionalUrl = mEdition.getPopupListUrl();

                                    mReaderManager.getContentManager().getEdition(editionId, popupOptions, new PopupsListListener(PSEditionReader.this));
                                }

                                // Page groups that are already built are copied onto the fetched
                                // edition, as articles in popup mode and as pages otherwise, so a
                                // refresh keeps the loaded pages.
                                if (mPageGroups != null) {
                                    if (mPageType.equalsIgnoreCase("popup")) {
                                        fetchedEdition.setArticles(mPageGroups.getPageList());
                                    } else {
                                        fetchedEdition.setPages(mPageGroups.getPageList());
                                    }
                                }

                                //Ensure that we have an edition, and it differs
                                if (!fetchedEdition.equals(mPreviousEdition) && fetchedEdition.hasContent()) {
                                    // A delivery is accepted only if it has content and differs
                                    // from mPreviousEdition. The current edition then becomes the
                                    // previous one, whose id shouldResetAdapter compares against.
                                    mPreviousEdition = mEdition;
                                    mEdition = fetchedEdition;

                                    // Requests the page list, which PageListListener turns into
                                    // page groups and subscriptions.
                                    observePages();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        });
                    } else {
                        if (PSUtils.isDebug()) {
                            Log.w(TAG, "mLiveEdition was null, is content still observed?");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
        }

        // Cleared even when no edition was present, so the next onResume reloads only if the
        // observed page list is empty.
        mIsNewEdition = false;
    }

    /**
     * Asks each EditionPageFragment held by the adapter to load its overlays again, and skips
     * fragments of other types.
     */
    public void refreshOverlays() {
        try {
            if (mPagesAdapter != null) {
                SparseArray<Fragment> fragments = mPagesAdapter.getFragments();

                for (int i = 0; i < fragments.size(); i++) {
                    Fragment fragment = fragments.valueAt(i);

                    if (fragment instanceof EditionPageFragment) {
                        ((EditionPageFragment) fragment).loadOverlays();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    //region Load Methods

    @Override
    public boolean hasContent() {
        // Requires an edition in addition to the superclass content checks.
        return super.hasContent() && mEdition != null;
    }

    /**
     * Checks whether the adapter must be reset, including when the edition has changed.
     *
     * @return true if the adapter should be reset, false otherwise.
     */
    @Override
    public boolean shouldResetAdapter() {
        // Returns true when the superclass demands a reset or the edition id has changed since the
        // previous accepted delivery. It returns false when there is no previous edition, when
        // there is no content, or when an exception is thrown.
        try {
            if (super.shouldResetAdapter()) {
                return true;
            } else {
                if (hasContent()) {
                    if (mPreviousEdition == null) {
                        return false;
                    }

                    return !mEdition.getId().equals(mPreviousEdition.getId());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * This method returns the number of pages in the currently loaded edition
     *
     * @return The number of pages in the edition. 0 if unknown.
     */
    @Override
    public int getPageCount() {
        // An edition that reports 0 pages takes the sum of its page groups, which is then cached
        // on the edition. Groups holding 1, 2 and 2 pages give 5.
        try {
            if (hasContent()) {
                //Quick check to find the size (and update on edition if necessary)
                if (mEdition.getPageCount() == 0 && mPageGroups != null && mPageGroups.size() > 0) {
                    int pageCount = 0;

                    for (PageGroup pageGroup : mPageGroups) {
                        pageCount += pageGroup.getPageCount();
                    }

                    mEdition.setPageCount(pageCount);
                }

                return mEdition.getPageCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;
    }

    @Override
    public boolean handleAction(Action action) {
        // Every case handled here returns true even when its parameters are missing or wrong.
        // Other actions, and any case that throws, fall through to super.handleAction.
        try {
            if (action != null) {
                ActionName actionName = action.getName();
                HashMap<ActionParam, Object> params = action.getParams();
                final boolean hasParams = params != null;

                switch (actionName) {
                    case OPEN_POPUP:
                        // Only a String POPUP_ID is acted on. The id is matched case-insensitively
                        // against the edition's articles, which SET_EDITION_POPUPS supplies.
                        if (hasParams && params.get(ActionParam.POPUP_ID) instanceof String) {
                            String popupId = (String) params.get(ActionParam.POPUP_ID);
                            // getArticles stays null or empty until the popup list for this
                            // edition has been delivered.
                            List<? extends BaseReaderPage> articles = getEdition().getArticles();

                            //Find our popup (if it has been downloaded already)
                            if (!TextUtils.isEmpty(popupId) && articles != null
                                    && articles.size() > 0) {
                                BaseReaderPage popup = null;

                                for (BaseReaderPage article : articles) {
                                    if (popupId.equalsIgnoreCase(article.getId())) {
                                        popup = article;
                                        break;
                                    }
                                }

                                //Did we find our article?
                                if (popup != null) {
                                    openPopupsList(popup);
                                } else {
                                    if (mLoadListener != null) {
                                        mLoadListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES,
                                                getString(R.string.reader_popups_unavailable), TAG));
                                    }
                                }
                            } else if (mReaderManager.getDownloadsManager().getActiveRequest(mContentOptions.additionalUrl) != null) {
                                displayToast(getString(R.string.reader_popups_downloading));
                            } else if (mLoadListener != null) {
                                mLoadListener.failed(new ContentException(ContentException.Reason.INVALID_ARTICLES,
                                        getString(R.string.reader_popups_unavailable), TAG));
                            }
                        }

                        return true;
                    case BLOCK_READER_TOUCH:
                        // Only a Boolean FLAG changes the blocker, and values of any other type
                        // are ignored.
                        if (hasParams) {
                            Object flagValue = params.get(ActionParam.FLAG);

                            if (flagValue instanceof Boolean) {
                                boolean shouldBlock = (boolean) flagValue;
                                if (shouldBlock) {
                                    showPageBlocker();
                                } else {
                                    hidePageBlocker();
                                }
                            }
                        }

                        return true;
                    case SET_EDITION_POPUPS:
                        // The popup list is accepted only when its EDITION_GUID equals the current
                        // edition's GUID, so a list for an earlier edition is dropped.
                        if (hasParams) {
                            Object articlesObject = params.get(ActionParam.POPUPS);
                            Object editionIdObject = params.get(ActionParam.EDITION_GUID);

                            if (articlesObject instanceof List
                                    && mEdition != null
                                    && mEdition.getEditionGuid().equals(editionIdObject)) {
                                mEdition.setArticles((List<? extends BaseReaderPage>) articlesObject);
                            }
                        }
                        return true;
                    case SHARE_PAGE:
                        // The page choice and the share itself are left to sharePageAction.
                        sharePageAction(action);
                        return true;
                    case SHARE_EDITION:
                        // Shares the edition with the image and link of page 1. The image height
                        // is taken from the share_image_height dimension, and the edition GUID is
                        // used as the cached file name.
                        if (usable()) {
                            //Find the content display name
                            String displayName = getEdition().getDisplayName();
                            String message = mEdition.getPublicationName() + ", " + displayName;

                            String size = Integer.toString(mReaderManager.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.share_image_height));
                            Uri link = mReaderManager.getEndpointManager().getShareLink(getEdition().getId(), 1);
                            Uri image = mReaderManager.getEndpointManager().getImageByPnumEndpoint(getEdition().getEditionGuid(), "1", size);
                            String fileName = getEdition() != null ? getEdition().getEditionGuid() : "image";

                            share(image, message, "", link.toString(), fileName);
                        }

                        Log.d(TAG, "Action: " + actionName);
                        return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.handleAction(action);
    }

    /**
     * For a two-page spread the user picks left or right in a dialog. The callbacks check
     * mCurrentPageGroup again because it can change before the user answers, while a single page
     * is shared at once.
     */
    protected void sharePageAction(Action action) {
        try {
            ActionName actionName = action.getName();

            if (mCurrentPageGroup.isDualPage()) {
                PageSelectedListener listener = new PageSelectedListener() {
                    @Override
                    public void leftPageSelected() {
                        if (mCurrentPageGroup != null) {
                            doSharePage(mCurrentPageGroup.getLeft());
                        }
                    }

                    @Override
                    public void rightPageSelected() {
                        if (mCurrentPageGroup != null) {
                            doSharePage(mCurrentPageGroup.getRight());
                        }
                    }
                };

                PSUtils.showSelectPageDialog(getActivity(), getString(R.string.reader_dialog_selectPage_message_share),
                        getString(R.string.left), getString(R.string.right), listener, (ViewGroup) getView());

            } else if (mCurrentPage instanceof BaseReaderPage) {
                doSharePage((BaseReaderPage) mCurrentPage);
            }

            Log.d(TAG, "Action: " + actionName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a message of the form publication, edition, then " - Page " and the page display
     * name, so "Daily", "Mon" and page "3" give "Daily, Mon - Page 3". The image comes from the
     * page JPG endpoint and the link from the share link for the page number.
     */
    public void doSharePage(BaseReaderPage page) {
        try {
            if (usable()) {
                String message = mEdition.getDisplayName();
                Uri imageLinkUri = null;
                String shareLink = "";

                String displayName = mEdition.getPublicationName();
                mEdition.getName();

                int pageNum = page.getPageNum();

                if (page != null) {
                    message = displayName + ", " + message + " - Page " + page.getDisplayName();
                    Uri link = mReaderManager.getEndpointManager().getShareLink(mEdition.getId(), page.getPageNum());
                    shareLink = link.toString();
                    imageLinkUri = mReaderManager.getEndpointManager().getPageJpgEndpoint(page.getIosPid());
                }
                // The page id names the cached image file, with "image" used when there is no id.
                String fileName = page.getPageId() != null ? page.getPageId() : "image";

                share(imageLinkUri, message, "", shareLink, fileName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With an image URI, the bytes are downloaded, decoded, written as a quality-100 JPEG named
     * after fileName in the external cache, and shared through a FileProvider URI. Without an
     * image URI, only the text and link are shared.
     */
    private void share(Uri image, final String title, final String description, final String link, final String fileName) {
        if (image != null) {
            final IContentManager.IContentListener contentListener = new IContentManager.IContentListener<ByteContent>() {
                @Override
                public void deliverContent(ByteContent byteContent) {
                    Log.e("Jordan", "deliverContent content");
                    if (byteContent != null) {
                        try {
                            Uri uri = null;
                            byte[] content = byteContent.getContent();
                            // When the download yields no bytes, uri stays null and the share goes
                            // ahead without an image.
                            if (content != null) {
                                File file;
                                Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);

                                file = new File(getActivity().getExternalCacheDir() + "/" + fileName + ".jpeg");
                                if (bitmap != null)
                                    try {

                                        FileOutputStream out = new FileOutputStream(String.valueOf(file));
                                        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                                        bitmap.compress(format, 100, out);
                                        out.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                // The authority is the package name plus ".shareProvider", and
                                // FileProvider requires a provider declared with that same
                                // authority.
                                uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".shareProvider", file);
                            }
                            mReaderManager.getSharingManager().share(getActivity(), title, description, link, uri);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }

                @Override
                public void failed(ContentException exception) {
                    // A failed download is only logged, so nothing is shared in that case.
                    Log.e(TAG, "failed content");
                }
            };
            // The image manager delivers the bytes to the listener above.
            mReaderManager.getImageManager().downloadImage(getContext(), image.toString(), contentListener);
        } else {
            mReaderManager.getSharingManager().share(getActivity(), title, description, link);
        }
    }

    @Override
    public ReaderEdition getReaderEdition() {
        // Returns the same edition as getEdition.
        return mEdition;
    }

    /**
     * Start the popup viewer to open the popup with the supplied unique ID.
     *
     * @param popup The BaseReaderPage popup article to open.
     */
    public void openPopupsList(BaseReaderPage popup) {
        // Builds options that open the popup reader at the popup's id and page number, using the
        // popup activity and fragment classes from the class manager. Any exception is passed to
        // onContentException rather than only logged.
        try {
            if (usable()) {
                ContentOptions options = new ContentOptions();
                options.pageId = popup.getId();
                options.pageNum = popup.getPageNum();
                options.pageType = "popup";
                options.activityClass = mReaderManager.getClassManager().getPopupClass();
                options.fragmentClass = mReaderManager.getClassManager().getPopupsClass();
                options.wasLoadedFromReader = true;

                AppCompatActivity activity = null;
                //Only host in the current activity when no popup activity class is set
                if (options.activityClass == null) {
                    activity = (AppCompatActivity) getActivity();
                }

                // The layout id is carried over only when this reader was itself opened with an
                // activity class.
                if (mContentOptions != null && mContentOptions.activityClass != null) {
                    options.layoutId = mContentOptions.layoutId;
                }

                // A null activity is passed when a popup activity class is configured.
                mReaderManager.loadReader(getActivity(), activity, getPopupFragmentManager(), mEdition, options, mLoadListener);
            }
        } catch (Exception ex) {
            onContentException(new ContentException(ContentException.Reason.EXCEPTION, TAG, ex));
        }
    }

    /**
     * This method shows the Page Blocker
     */
    public void showPageBlocker() {
        try {
            if (mPagerBlocker != null) {
                mPagerBlocker.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method hides the Page Blocker
     */
    public void hidePageBlocker() {
        try {
            if (mPagerBlocker != null) {
                mPagerBlocker.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion

    //region Support Methods

    @Override
    public void loadContent(boolean checkForUpdates) {
        // When there is no edition or content, the load listener receives INVALID_EDITION instead
        // of a load being attempted.
        try {
            //Check to see if we have valid content
            if (hasContent()) {
                super.loadContent(checkForUpdates);
            } else if (mLoadListener != null) {
                mLoadListener.failed(new ContentException(ContentException.Reason.INVALID_EDITION, TAG));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region IntialiseReader Methods

    @Override
    public void setupComponents() {
        // Resets the observed page list. For the normal page type, while PDFNet is still required,
        // it initialises PDFNet once per process and installs a link intercept that turns media
        // links in pages into overlay clicks.
        super.setupComponents();

        try {
            mObservedPages = new ArrayList<>();

            //If using PDFtron to load our page images, set their ActionInterceptCallback
            if (mRequirePDFTron && "normal".equals(mPageType)) {
                //Initialize the PDFNet module
                if (!PDFNet.hasBeenInitialized()) {
                    try {
                        // An initialisation failure is only printed, and the intercept callback is
                        // still installed.
                        PDFNet.initialize(mReaderManager.getApplicationContext(),
                                R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");
                    } catch (PDFNetException ex) {
                        ex.printStackTrace();
                    }
                }

                // mActionInProgress lets only one action through until the reset runnable fires.
                // That runnable is posted after ACTION_DELAY on every call, including ignored
                // ones, and every action is reported as handled by returning true.
                ActionUtils.ActionInterceptCallback actionInterceptCallback = (actionParameter, pdfViewCtrl) -> {
                    if (!mActionInProgress) {
                        mActionInProgress = true;

                        try {
                            com.pdftron.pdf.Action ourAction = actionParameter.getAction();

                            // Only URI actions are examined, and the URI is read from the action's
                            // "URI" entry.
                            if (ourAction.getType() == com.pdftron.pdf.Action.e_URI) {
                                Obj actionObj = ourAction.getSDFObj().findObj("URI");

                                if (actionObj != null) {
                                    //Locate the actions URI
                                    String uri = actionObj.getAsPDFText();

                                    if (!TextUtils.isEmpty(uri)) {
                                        if (uri.startsWith("http://{")) {
                                            uri = uri.replaceFirst("http://", "");
                                        }

                                        if (uri.startsWith("{")) {
                                            // A URI that MediaObject cannot parse gives null and
                                            // is ignored.
                                            MediaObject mediaObject = MediaObject.fromString(uri);

                                            if (mediaObject != null) {
                                                //Handle the overlay clicked
                                                handleOverlayClicked(mediaObject);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    mHandler.postDelayed(mResetActionInProgressRunnable, Consts.ACTION_DELAY);
                    return true;
                };

                ActionUtils.getInstance().setActionInterceptCallback(actionInterceptCallback);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Nothing is requested until the view has been created. The page list goes to a new
     * PageListListener each time this is called.
     */
    public void observePages() {
        if (mOnCreateViewCalled) {
            mReaderManager.getContentManager().getPageList(mEdition.getId(), mContentOptions, new PageListListener(this));
        }
    }


    @Override
    public void updateAdapter() {
        // After the superclass updates the adapter, it also receives the current edition.
        super.updateAdapter();

        try {
            if (mPagesAdapter != null) {
                mPagesAdapter.setEdition(mEdition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region IReaderViewPager Methods


    @Override
    public void updateDoublePaged(boolean isDoublePaged) {
        // Marks the opening as already tracked so the reload is not reported, then rebuilds the
        // groups from articles in popup mode and from pages otherwise.
        try {
            Log.d(TAG, "updateDoublePaged: ");
            alreadyTrackedOpening = true;
            super.updateDoublePaged(isDoublePaged);

            if (mEdition != null) {
                //Reload the pages to account for the new view type
                if ("popup".equals(mPageType)) {
                    loadPages((List<T>) (List) mEdition.getArticles(), isDoublePaged);
                } else {
                    loadPages((List<T>) (List) mEdition.getPages(), isDoublePaged);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addDefaultParams(Action action) {
        // Adds the edition and publication GUIDs and names to the action. Without an edition, the
        // action is left unchanged.
        try {
            //Add the editionGuid identifier
            if (mEdition != null) {
                action.addParam(ActionParam.EDITION_GUID, mEdition.getEditionGuid());
                action.addParam(ActionParam.EDITION_NAME, mEdition.getName());

                //Locate the publicationGuid identifier, and add it
                action.addParam(ActionParam.PUBLICATION_GUID, mEdition.getPublicationId());
                action.addParam(ActionParam.PUBLICATION_NAME, mEdition.getPublicationName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFitToWidth(boolean isFitToWidth, boolean forceReload) {
        try {
            Log.d(TAG, "setFitToWidth: ");
            alreadyTrackedOpening = true;
            super.setFitToWidth(isFitToWidth, forceReload);

            if (mEdition != null) {
                //Reload the pages to account for the new view type
                loadPages((List<T>) (List) mEdition.getPages(), forceReload);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void showPageBrowser(int containerId) {
        try {
            PageGroups groups = getPageGroups();
            if (groups != null) {
                PSPageBrowserFragment pagesheetPageBrowser;
                ArrayList<String> pageIds = new ArrayList<>();
                List<ReaderSection> sections = getEdition().getSections();
                ReaderEdition edition = getEdition();

                int addedInt = 0;
                boolean isPopup = false;

                for (BaseReaderPage p : groups.getPageList()) {
                    pageIds.add(p.getId());
                    if (p.getPageType().equals("popup")) {
                        // addedInt counts retargeted sections, and only parent pages above that
                        // count are looked up. For example, popups with parent pages 2 and 5 pass
                        // when the count is 0 and then 1.
                        if (p.getParentPage() > addedInt) {
                            for (int x = 0; x < sections.size(); x++) {
                                if (sections.get(x).target.equals(Integer.toString(p.getParentPage()))) {
                                    sections.get(x).startPage = p.getPageNum();
                                    sections.get(x).target = Integer.toString(p.getPageNum());
                                    addedInt++;
                                    break;

                                }
                            }
                        }
                        isPopup = true;
                    }
                }
                // Tells the browser whether the edition is downloaded, through setIsZipped.
                boolean isDownloaded = edition != null && edition.isDownloaded();

                Bundle bundle = new Bundle();
                bundle.putBoolean("arg_manual_load", true);
                pagesheetPageBrowser = new PSPageBrowserFragment();
                pagesheetPageBrowser.setArguments(bundle);
                // Selects the group at the current page index, so that index must be within the
                // page groups.
                pagesheetPageBrowser.setCurrentPageGroup(groups.get(getCurrentPageIndex()));
                pagesheetPageBrowser.setPageStrings(pageIds);
                pagesheetPageBrowser.setIsPopup(isPopup);
                pagesheetPageBrowser.setIsZipped(isDownloaded);
                pagesheetPageBrowser.setEnableSkipBtns(true);
                ArrayList<ReaderSection> list = new ArrayList<>(sections.size());
                list.addAll(sections);
                pagesheetPageBrowser.setSections(list);
                FragmentManager fm = getParentFragmentManager();

                //Check to see if we have a PageBrowser added
                Fragment browserFragment = fm.findFragmentById(containerId);

                //If not - add one.
                if (browserFragment == null) {
                    // When no browser is in the container, one is added with fade animations and
                    // placed on the back stack so back closes it.
                    browserFragment = (pagesheetPageBrowser);
                    fm.beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                    android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(containerId, browserFragment, null)
                            .addToBackStack(null)
                            .commit();
                } else {
                    // An existing browser is removed and its back stack entry popped immediately,
                    // then the new copy is added in the same way.
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.remove(browserFragment).commit();
                    fm.popBackStackImmediate();
                    //Otherwise, replace it a new copy
                    fm.beginTransaction()
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                    android.R.anim.fade_in, android.R.anim.fade_out)
                            .replace(containerId, pagesheetPageBrowser, null)
                            .addToBackStack(null)
                            .commit();
                }

                //Tell our action manager that we have made the pageBrowser visible
                Action visibilityAction = new Action(ActionName.PAGEBROWSER_VISBILITY_CHANGED, TAG);
                // Notifies the action manager with VISIBLE even when the browser was replaced
                // rather than newly added.
                visibilityAction.addParam(ActionParam.VISIBILITY, View.VISIBLE);
                mReaderManager.getActionManager().notify(visibilityAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Notify the ActionManager that the Edition has been closed.
     */
    protected void trackEditionClosed() {
        // Sends EDITION_CLOSED only when an edition is set. This is why callers invoke it before
        // resetContents.
        try {
            //If we have an edition, close it
            if (mEdition != null) {
                Action closedAction = new Action(ActionName.EDITION_CLOSED, TAG);
                addDefaultParams(closedAction);

                //Notify the ActionManager that our Edition has been closed
                mReaderManager.getActionManager().notify(closedAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getPostLoadPageJumpNum() {
        // When the superclass has no jump page (-1), the page reference saved in internal
        // preferences is used, which itself defaults to -1.
        int postLoadPageJumpNum = super.getPostLoadPageJumpNum();

        if (postLoadPageJumpNum == -1) {
            postLoadPageJumpNum = ReaderPreferences.getInternalPrefs().getInt(Consts.Internal.SAVED_PAGE_REF, -1);
        }

        return postLoadPageJumpNum;
    }

    @Override
    public void setPostLoadPageJumpNum(int pageNum) {
        super.setPostLoadPageJumpNum(pageNum);

        // Only pages after the first are stored, and a value of 1 or less leaves any stored
        // reference unchanged.
        if (pageNum > 1) {
            ReaderPreferences.addInternalPref(Consts.Internal.SAVED_PAGE_REF, pageNum);
        }
    }

    @Override
    public void clearPostLoadPageJumpNum() {
        super.clearPostLoadPageJumpNum();
        // Removing the preference as well means getPostLoadPageJumpNum returns -1 unless the
        // superclass still holds a value.
        ReaderPreferences.removeInternalPref(Consts.Internal.SAVED_PAGE_REF);
    }

    /**
     * Notify the ActionManager that the Edition has been opened.
     */
    protected void trackEditionOpened() {
        // The flag is reset after every call, so one suppression covers exactly one call.
        try {
            //If we have an edition whose opening isn't tracked yet, track it
            if (mEdition != null && !alreadyTrackedOpening) {
                Action openedAction = new Action(ActionName.EDITION_OPENED, TAG);
                addDefaultParams(openedAction);

                //Notify the ActionManager that our Edition has been opened
                mReaderManager.getActionManager().notify(openedAction);
            }
            alreadyTrackedOpening = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //endregion

    static class PopupsListListener implements IContentManager.IContentListener<ReaderEdition> {
        /**
         * Holds the reader explicitly and is static, so it reaches the reader only through this
         * field.
         */
        final PSEditionReader<?> reader;

        PopupsListListener(PSEditionReader<?> reader) {
            this.reader = reader;
        }

        /**
         * The edition's popups (articles) list: hands it to the reader (and whoever else listens) as SET_EDITION_POPUPS.
         */
        @Override
        public void deliverContent(ReaderEdition popupsEdition) {
            // Deliveries that are null or have no article list are dropped without notifying
            // anyone.
            if (popupsEdition != null && popupsEdition.getArticles() != null) {
                Action popupsAction = new Action(ActionName.SET_EDITION_POPUPS, TAG, ActionParam.POPUPS, popupsEdition.getArticles());
                popupsAction.addParam(ActionParam.EDITION_GUID, popupsEdition.getEditionGuid());
                reader.mReaderManager.getActionManager().notify(popupsAction);
            }
        }

        @Override
        public void failed(ContentException e) {
            // Failures go to the reader's content exception handling.
            reader.onContentException(e);
        }
    }

    /**
     * Receives the page list for observePages, builds the page groups straight away, and
     * subscribes to each page on the UI handler.
     */
    static class PageListListener implements IContentManager.IContentListListener<List<? extends BaseReaderPage>> {
       final PSEditionReader<?> reader;

        PageListListener(PSEditionReader reader) {
            this.reader = reader;
        }

        @Override
        public void deliverContent(final List<? extends BaseReaderPage> pages) {
            try {
                boolean isDualSet;
                // An empty or popup page type always gives single pages, and forceDualPageSpread
                // always gives spreads. Otherwise spreads are used only without fit-to-width, so
                // dual spread with fit-to-width on gives single pages.
                if (TextUtils.isEmpty(reader.mPageType) || reader.mPageType.equals("popup")) {
                    isDualSet = false;
                } else if (reader.forceDualPageSpread) {
                    isDualSet = reader.forceDualPageSpread;
                } else {
                    isDualSet = reader.isDualPageSpread && !reader.isFitToWidth;
                }

                // The right-to-left order from the config is passed to loadPageGroups.
                reader.loadPageGroups(pages, isDualSet, reader.mReaderManager.getConfigManager().isRightToLeft());

                // getViewLifecycleOwner throws IllegalStateException when the view no longer
                // exists, and that case lands in the catch below.
                final LifecycleOwner lifecycleOwner = reader.getViewLifecycleOwner();

                // LiveData observation must be set up on the main thread, so subscribing happens
                // on the UI handler after grouping.
                reader.mUIHandler.post(() -> {
                    // When contents were reset before this ran, the list is null and nothing is
                    // subscribed or loaded.
                    if (reader.mObservedPages != null) {

                        for (LiveData<ReaderPage> observedPage : reader.mObservedPages) {
                            observedPage.removeObservers(lifecycleOwner);
                        }

                        for (BaseReaderPage page : pages) {
                            ContentOptions pageOptions = new ContentOptions();
                            pageOptions.pageType = page.getPageType();
                            pageOptions.pageId = page.getId();
                            // Each page gets its own PageLiveData keyed by its page type and id.
                            LiveData<ReaderPage> observedPage = new PageLiveData(this,pageOptions).asLiveData();
                            reader.mObservedPages.add(observedPage);

                            observedPage.observe(lifecycleOwner, updatedPage -> {
                                if (updatedPage != null && reader.mPageGroups != null && reader.mPageGroups.size() > 0) {
                                    // setPage returns -1 when the page is not in the groups. Any
                                    // other result is compared with mCurrentPageIndex, and a match
                                    // redraws the visible page.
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
                        // Loads the content only after every page is subscribed, without checking
                        // for updates.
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

    /**
     * Per-page LiveData that, when loaded, fetches the live page for the reader's current edition
     * id from the content manager.
     */
    static class PageLiveData extends DistinctLiveData<ReaderPage> {
       final PageListListener listener;
        final ContentOptions pageOptions;

        PageLiveData(PageListListener listener, ContentOptions pageOptions) {
            this.listener = listener;
            this.pageOptions = pageOptions;
        }

        @Override
        protected LiveData<ReaderPage> load() {
            return listener.reader.mReaderManager.getContentManager().getLivePage(listener.reader.mEdition.getId(), pageOptions);
        }

        @Override
        protected boolean equals(ReaderPage oldT, ReaderPage newT) {
            // A null old value never counts as equal to the new one.
            return oldT != null && oldT.equals(newT);
        }
    }
}
