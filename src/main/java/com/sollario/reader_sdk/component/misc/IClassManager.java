package com.sollario.reader_sdk.component.misc;

/**
 * The screen classes the reader opens for its views (archive, downloads, popups, search, page browser ...),
 * as the app chose them.
 */
public interface IClassManager {

    /**
     * Raw Class types; each getter goes with the setter of the same name.
     */
    Class getArchiveClass();

    void setArchiveClass(Class pArchiveClass);

    Class getDownloadsClass();

    void setDownloadsClass(Class pDownloadsClass);

    Class getPopupClass();

    void setPopupClass(Class pPopupClass);

    Class getSavedPopupsClass();

    void setSavedPopupsClass(Class pSavedPopupsClass);

    Class getSearchClass();

    void setSearchClass(Class pSearchClass);

    Class getPageBrowserClass();

    void setPageBrowserClass(Class pPageBrowserClass);

    /**
     * Kept apart from getPopupClass and getSavedPopupsClass.
     */
    Class getPopupsClass();

    void setPopupsClass(Class pPopupsClass);
}
