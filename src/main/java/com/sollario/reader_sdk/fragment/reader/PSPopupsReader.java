/*
 * Reader fragment that pages through an edition's articles as popups, adding article-specific
 * config, sharing, font resizing and text-to-speech to the edition reader. Pages come from a
 * PSPopupsAdapter built over the flattened page groups. Several methods look up the fragment the
 * view pager is showing and act on it. Dispatcher actions pass through handleAction to the font
 * and speech handlers, and every other action goes to the parent. One CustomTTSTalker is created
 * at component setup and stopped on pause and on destroy, and a restored edition without articles
 * has them fetched before the parent's restore handling runs.
 */
package com.sollario.reader_sdk.fragment.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.adapter.popups.PSPopupsAdapter;
import com.sollario.reader_sdk.component.action.Action;
import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.config.PSConfigFloatingMenu;
import com.sollario.reader_sdk.component.object.config.PSConfigGenericReader;
import com.sollario.reader_sdk.component.object.config.PSConfigItemState;
import com.sollario.reader_sdk.component.object.content.BaseReaderPage;
import com.sollario.reader_sdk.component.object.content.ByteContent;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.component.object.content.PopupContentObject;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;
import com.sollario.reader_sdk.fragment.page.popup.PopupPageFragment;
import com.sollario.reader_sdk.util.Consts;
import com.sollario.reader_sdk.util.Consts.Internal;
import com.sollario.reader_sdk.widget.CustomTTSTalker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/*
* Fragment for popups
*/
public class PSPopupsReader<T extends BaseReaderPage> extends PSEditionReader<T> {
    /**
     * Log tag, used when a thumbnail download fails while sharing.
     */
    private static final String TAG = "PS_" + PSPopupsReader.class.getSimpleName();

    /**
     * Speech wrapper shared by onTTSAction, onPause and onDestroy; it stays null if construction
     * fails, so every use checks for null first.
     */
    private CustomTTSTalker customTTSTalker;

    @Override
    public void setupComponents() {
        super.setupComponents();

        // Construction errors are caught so the reader still sets up, just without speech.
        try {
            customTTSTalker = new CustomTTSTalker(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void loadAdapter(){
        // The adapter is built only while usable() holds; otherwise mPagesAdapter keeps whatever
        // value it had.
        if (usable()) {
            mPagesAdapter = new PSPopupsAdapter<>(getChildFragmentManager(), mPageGroups.groupsToList());
        }
    }

    @Override
    public PSConfigGenericReader getConfig(){
        // Popups read the articles section of the config manager rather than a generic reader
        // section.
        return mReaderManager.getConfigManager().getArticles();
    }

    @Override
    public PSConfigFloatingMenu getConfigFloatingMenu(){
        return mReaderManager.getConfigManager().getArticlesFloatingMenu();
    }

    @Override
    public int getPageCount(){
        // Page count is the number of articles once content is loaded; with no content or a null
        // article list it falls back to the parent's count.
        if (hasContent()) {
            List articleList = getEdition().getArticles();
            if (articleList != null)
                return articleList.size();
        }

        return super.getPageCount();
    }

    @Override
    public void doSharePage(final BaseReaderPage readerPage) {
        try {
            if (usable()) {
                mReaderManager.getEndpointManager().getShareLink(getEdition().getId(), readerPage.getPageNum()).toString();
                final String finalTitle = getEdition().getPublicationName();

                // Share link and headline come from the popup the view pager is showing, not from
                // readerPage; if that fragment is not a PopupPageFragment or has no content
                // object, nothing is shared.
                int curPage = mViewPager.getCurrentItem();
                Fragment curFrag = mPagesAdapter.getExistingFragment(curPage);
                if (curFrag instanceof PopupPageFragment) {
                    PopupPageFragment readerFrag = (PopupPageFragment) curFrag;
                    PopupContentObject contentObject = readerFrag.getPopupContentObject();
                    if (contentObject != null) {
                        final String finalShareLink = contentObject.getShareLink();
                        final String finalDescription = contentObject.getHeadline();

                        // Name of the cached thumbnail file; every page without an id writes to
                        // image.jpeg, so such pages reuse the same file.
                        final String imageName = readerPage.getPageId() != null ? readerPage.getPageId() : "image";

                        if (readerPage instanceof ReaderPage) {
                            String thumbnailUrl = ((ReaderPage) readerPage).getThumbnailUrl();

                            // With a thumbnail URL, sharing waits for the image delivery; without
                            // one, or for a page that is not a ReaderPage, text is shared at once.
                            if (thumbnailUrl != null && !TextUtils.isEmpty(thumbnailUrl)) {
                                IContentManager.IContentListener contentListener =
                                        new IContentManager.IContentListener<ByteContent>() {


                                            @Override
                                            public void deliverContent(ByteContent object) {
                                                // A null delivery shares nothing, while a null byte
                                                // array still shares, with a null image Uri.
                                                if (object != null) {
                                                    try {
                                                        byte[] byteArray = object.getContent();
                                                        Uri contentUri = null;

                                                        if (byteArray != null) {
                                                            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                                                            // Example: page id p12 gives the path <external
                                                            // cache dir>/p12.jpeg.
                                                            File file = new File(getActivity().getExternalCacheDir() + "/" + imageName + ".jpeg");

                                                            if (bmp != null) {
                                                                FileOutputStream out;
                                                                try {
                                                                    out = new FileOutputStream(file + "");
                                                                    // The bitmap is re-encoded as JPEG at quality 100,
                                                                    // whatever format the downloaded bytes were in.
                                                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                                                    out.close();
                                                                } catch (FileNotFoundException e) {
                                                                    e.printStackTrace();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                            // The Uri comes from the FileProvider whose
                                                            // authority is the package name plus .shareProvider;
                                                            // if no provider with that authority is declared,
                                                            // getUriForFile throws and the catch below skips the
                                                            // share.
                                                            contentUri = FileProvider.getUriForFile(getActivity(),
                                                                    getActivity().getApplicationContext().getPackageName() + ".shareProvider", file);
                                                        }

                                                        mReaderManager.getSharingManager().share(getActivity(), finalTitle, finalDescription, finalShareLink, contentUri);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void failed(ContentException cEx) {
                                                // A failed download only logs, so the page is not
                                                // shared at all, not even as text.
                                                Log.e(TAG, "failed content");
                                            }
                                        };

                                // The listener above does the actual share once the image content
                                // is delivered.
                                mReaderManager.getImageManager().downloadImage(getContext(), thumbnailUrl, contentListener);
                            } else {
                                mReaderManager.getSharingManager().share(getActivity(), finalTitle, finalDescription, finalShareLink);
                            }
                        } else {
                            mReaderManager.getSharingManager().share(getActivity(), finalTitle, finalDescription, finalShareLink);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected boolean savePSConfig() {
        return false;
    }

    /*
        Action Interface method - Handle actions from the application dispatcher
     */
    @Override
    public boolean handleAction(Action action) {
        // Null actions and unhandled names go to the parent; only FONT_RESIZE, TTS_SPEAK and
        // TTS_STOP are consumed here, each returning true.
        if (action != null) {
            Action.ActionName actionName = action.getName();
            HashMap<Action.ActionParam, Object> actionParams = action.getParams();
            boolean hasParams = actionParams != null;
            PSConfigItemState.ITEM_STATE iState = PSConfigItemState.ITEM_STATE.DEFAULT;
            if (hasParams) {
                iState = (PSConfigItemState.ITEM_STATE) actionParams.get(Action.ActionParam.STATE);
            }

            switch (actionName) {
                case FONT_RESIZE:
                    adjustFontTextSize(actionName, actionParams);
                    return true;
                case TTS_SPEAK:
                case TTS_STOP:
                    onTTSAction(action.getName(), actionParams);
                    return true;
            }
        }

        return super.handleAction(action);
    }

    /**
     * Passing no params means no explicit size, so the stored size steps up by 20 instead of being
     * set.
     */
    public void adjustFontTextSize() {
        adjustFontTextSize(Action.ActionName.FONT_RESIZE, null);
    }

    public void adjustFontTextSize(Action.ActionName actionName, HashMap<Action.ActionParam, Object> actionParams) {
        try {
            if (usable()) {
                SharedPreferences sharedPref = getContext().getSharedPreferences(Consts.USER_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // -1 marks that no explicit size was given; a FONT_SIZE value that is not an
                // Integer is treated the same way.
                int textSize = -1;

                if (actionParams != null) {
                    Object sizeObject = actionParams.get(Action.ActionParam.FONT_SIZE);

                    if (sizeObject instanceof Integer) {
                        textSize = (int) sizeObject;
                    }
                }
                // An explicit size is stored as given, with no range check. Otherwise the stored
                // size, default 100, steps by 20 and wraps past 160: 100 to 120, 140, 160, then
                // 180 exceeds 160 and resets to 100; with nothing stored the first step gives 120.
                // commit writes synchronously, so the fragment refreshed below reads the new
                // value.
                if (textSize != -1) {
                    editor.putInt(Internal.POPUP_FONT_SIZE, textSize).commit();
                } else {
                    int currentFontSize = sharedPref.getInt(Internal.POPUP_FONT_SIZE, 100);
                    currentFontSize += 20;

                    editor.putInt(Internal.POPUP_FONT_SIZE,
                            (currentFontSize <= 160) ? currentFontSize : 100).commit();
                }

                // Only the fragment on screen is refreshed here.
                if (mPagesAdapter != null) {
                    Fragment fragment = mPagesAdapter.getExistingFragment(mViewPager.getCurrentItem());
                    if (fragment instanceof PopupPageFragment) {
                        ((PopupPageFragment) fragment).adjustFontTextSize();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onTTSAction(Action.ActionName action, HashMap<Action.ActionParam, Object> params) {
        if (params != null) {
            try {
                Object idObj = params.get(Action.ActionParam.POPUP_ID);
                // A missing or non-String id becomes empty, which blocks both speaking and
                // stopping.
                String itemId = idObj instanceof String ? (String) idObj : "";

                switch (action) {
                    case TTS_SPEAK:
                        Object textObj = params.get(Action.ActionParam.TTS_SPEECH);
                        String speech = textObj instanceof String ? (String) textObj : "";
                        // Speaking needs a talker, non-empty text and a non-empty item id;
                        // otherwise the action is dropped without notice.
                        if (customTTSTalker != null && !TextUtils.isEmpty(speech) && !TextUtils.isEmpty(itemId)) {
                            customTTSTalker.speakTTS(itemId, speech);
                        }
                        break;
                    case TTS_STOP:
                        // TTS_BOOLEAN must be present for TTS_STOP: a missing value fails on
                        // unboxing, the catch below swallows it, and nothing is stopped.
                        boolean remove = (boolean) params.get(Action.ActionParam.TTS_BOOLEAN);

                        if (customTTSTalker != null && !TextUtils.isEmpty(itemId)) {
                            customTTSTalker.stopTTS(itemId, remove);
                        }
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onRestoredEditionObtained(final ReaderEdition edition) {
        try {
            // When the restored edition has no articles, the parent's handling is deferred until
            // an articles-only fetch fills them in; if articles are already present it runs at
            // once.
            if (edition.getArticles() == null) {
                IContentManager.IContentListener contentListener = new IContentManager.IContentListener<ReaderEdition>() {
                    @Override
                    public void deliverContent(ReaderEdition object) {
                        // Only the article list is copied into the restored edition; its other
                        // fields stay as restored.
                        edition.setArticles(object.getArticles());
                        PSPopupsReader.super.onRestoredEditionObtained(edition);
                    }

                    @Override
                    public void failed(ContentException cEx) {
                        // On failure the load listener is told, and the parent's restore handling
                        // never runs.
                        if (mLoadListener != null) {
                            mLoadListener.failed(cEx);
                        }
                    }
                };

                mReaderManager.getContentManager().getEditionArticlesOnly(edition, contentListener);
            } else {
                super.onRestoredEditionObtained(edition);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            if (customTTSTalker != null) {
                // Stops whichever item is speaking, passing false for the flag that onDestroy
                // passes as true.
                String id = customTTSTalker.getCurrentId();
                customTTSTalker.stopTTS(id, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Speech is stopped before the parent's pause handling runs.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            if (customTTSTalker != null) {
                String id = customTTSTalker.getCurrentId();
                customTTSTalker.stopTTS(id, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

}
