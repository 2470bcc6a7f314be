package com.sollario.reader_sdk.component.content;

import com.sollario.reader_sdk.component.object.content.ReaderEdition;

/**
 * Where the reader keeps content on the device: saved (bookmarked or downloaded) content in the app's files,
 * the rest in its cache. Folder paths end in '/'.
 */
public interface IPathManager {

    /** The folder of the edition's content in its present saved state. */
    String getCurrentPathForContent(ReaderEdition edition);

    /** The folder the edition's content moves to when its saved state changes (saved ↔ not saved). */
    String getUpdatedPathForContent(ReaderEdition edition);

    /** The folder of an edition's content that is not saved. */
    String getTempDirFor(String pubGuid, String editionGuid);

    /** Where fetched feeds are cached. */
    String getFeedsDir();

    /** A folder kept across app starts. */
    String getPersistentCacheDir();
}
