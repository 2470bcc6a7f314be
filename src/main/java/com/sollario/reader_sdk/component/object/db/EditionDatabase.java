/*
 * Holds one database per Application, created on the first call to create. It exposes two DAOs
 * that it creates lazily. The schema is a DownloadEntry table keyed by edition guid, plus the
 * editions and pages tables that ContentDao_Impl defines.
 */
package com.sollario.reader_sdk.component.object.db;

import android.app.Application;

import androidx.room.RoomDatabase;

import com.sollario.reader_sdk.component.object.db.dao.ContentDao;
import com.sollario.reader_sdk.component.object.db.dao.ContentDao_Impl;
import com.sollario.reader_sdk.component.object.db.dao.EditionDao;
import com.sollario.reader_sdk.component.object.db.dao.EditionDao_Impl;

/**
 * The reader's database: the edition downloads (DownloadEntry) and the editions and pages it has seen.
 * One per application.
 */
public class EditionDatabase extends RoomDatabase {

    private static EditionDatabase sInstance;
    private static Application sApplication;

    private EditionDao mEditionDao;
    private ContentDao mContentDao;

    private EditionDatabase(Application application) {
        // Database version 1. The DownloadEntry table requires editionGuid and timestamp; state,
        // options and zipLocation may be null.
        super(application, "ps_editions.db", 1,
                "CREATE TABLE IF NOT EXISTS `DownloadEntry` (`editionGuid` TEXT NOT NULL, `state` TEXT, "
                        + "`timestamp` INTEGER NOT NULL, `options` TEXT, `zipLocation` TEXT, PRIMARY KEY(`editionGuid`))",
                ContentDao_Impl.CREATE_EDITIONS,
                ContentDao_Impl.CREATE_PAGES);
    }

    /**
     * Synchronized, so concurrent first calls share a single instance. A call with a different
     * Application replaces the stored instance, and later calls then return the new one.
     */
    public static synchronized EditionDatabase create(Application application) {
        if (sInstance == null || sApplication != application) {
            sInstance = new EditionDatabase(application);
            sApplication = application;
        }
        return sInstance;
    }

    /**
     * Synchronized lazy creation, so each database hands out only one EditionDao. The same holds
     * for contentDao below.
     */
    public synchronized EditionDao editionDao() {
        if (mEditionDao == null) {
            mEditionDao = new EditionDao_Impl(this);
        }
        return mEditionDao;
    }

    public synchronized ContentDao contentDao() {
        if (mContentDao == null) {
            mContentDao = new ContentDao_Impl(this);
        }
        return mContentDao;
    }
}
