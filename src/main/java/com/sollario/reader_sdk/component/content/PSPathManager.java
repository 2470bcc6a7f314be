/*
 * Builds folder paths for reader content in the app's internal storage. Saved editions (bookmarked
 * or downloaded) go under files/reader, and everything else goes under cache/reader, in a
 * publicationId/editionGuid subfolder. Every folder path ends in '/'.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.util.Consts;

import java.io.File;

public class PSPathManager implements IPathManager {

    // Saved content is kept in the app's files, the rest in its cache (which the system may clear)
    private final String mSavedDir;
    private final String mCacheDir;

    public PSPathManager(Application application) {
        mSavedDir = new File(application.getFilesDir(), "reader").getPath() + "/";
        mCacheDir = new File(application.getCacheDir(), "reader").getPath() + "/";
    }

    private String getPathFor(boolean saved, ReaderEdition edition) {
        return (saved ? mSavedDir : mCacheDir) + edition.getPublicationId() + "/" + edition.getEditionGuid() + "/";
    }

    private boolean isSaved(ReaderEdition edition) {
        return edition.isBookmarked() || edition.isDownloaded();
    }

    @Override
    public String getCurrentPathForContent(ReaderEdition edition) {
        return getPathFor(isSaved(edition), edition);
    }

    @Override
    public String getUpdatedPathForContent(ReaderEdition edition) {
        // Returns the folder on the other side of the saved/cache split. For an edition that is
        // neither bookmarked nor downloaded, this is the saved folder, where its files go once it
        // is saved.
        return getPathFor(!isSaved(edition), edition);
    }

    @Override
    public String getTempDirFor(String pubGuid, String editionGuid) {
        return mCacheDir + pubGuid + "/" + editionGuid + "/";
    }

    @Override
    public String getFeedsDir() {
        return mCacheDir + Consts.FEED_DIR + "/";
    }

    @Override
    public String getPersistentCacheDir() {
        // Drops the trailing '/' from the saved folder, so ".../files/reader/" becomes
        // ".../files/reader".
        return mSavedDir.substring(0, mSavedDir.length() - 1);
    }
}
