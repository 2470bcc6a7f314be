/*
 * Stores reader editions and pages in two SQLite tables through Room's database object. Each row
 * holds the whole object as Gson JSON in `content`, next to the columns used to filter it. Object
 * reads go through list(), which selects only `content`, binds the arguments by their Java type
 * and turns each row back into an object. Page reads are ordered by `pageNum`, and single-page
 * reads take the first row. Live variants wrap the same read in LiveData that reruns it when its
 * table is invalidated. Writes go through write(), one transaction per statement, and take the
 * column values and the JSON from the same object.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.google.gson.Gson;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;
import com.sollario.reader_sdk.component.object.content.ReaderPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * ContentDao on the reader's database: editions and pages are stored whole (as JSON) beside the columns they are
 * looked up by. "downloaded"/"bookmarked" arguments match the stored page's saved state; the "Bookmarked" queries
 * look pages up by their bookmark state.
 */
public final class ContentDao_Impl extends ContentDao {

    /**
     * Editions are keyed by `id` alone; `content` is NOT NULL, so every row must carry its JSON.
     */
    public static final String CREATE_EDITIONS = "CREATE TABLE IF NOT EXISTS `ReaderEdition` (`id` TEXT NOT NULL, "
            + "`pubGuid` TEXT, `bookmarked` INTEGER NOT NULL, `downloaded` INTEGER NOT NULL, `popupListUrl` TEXT, "
            + "`content` TEXT NOT NULL, PRIMARY KEY(`id`))";
    /**
     * Pages are keyed by edition, page type and id together, so the same page id can be stored
     * once under each edition and page type.
     */
    public static final String CREATE_PAGES = "CREATE TABLE IF NOT EXISTS `ReaderPage` (`id` TEXT NOT NULL, "
            + "`editionGuid` TEXT NOT NULL, `pageType` TEXT NOT NULL, `pageNum` INTEGER NOT NULL, "
            + "`bookmarked` INTEGER NOT NULL, `downloaded` INTEGER NOT NULL, `content` TEXT NOT NULL, "
            + "PRIMARY KEY(`editionGuid`, `pageType`, `id`))";

    /**
     * The column order here must match the order of the values built in pageValues().
     */
    private static final String PAGE_COLUMNS = "(`id`,`editionGuid`,`pageType`,`pageNum`,`bookmarked`,`downloaded`,`content`)";
    /**
     * The column order here must match the order of the values built in editionValues().
     */
    private static final String EDITION_COLUMNS = "(`id`,`pubGuid`,`bookmarked`,`downloaded`,`popupListUrl`,`content`)";

    private final RoomDatabase __db;
    /**
     * The same Gson instance writes the `content` JSON and reads it back, for pages and editions
     * alike.
     */
    private final Gson mGson = new Gson();

    public ContentDao_Impl(RoomDatabase __db) {
        this.__db = __db;
    }

    //region QUERIES

    private Cursor query(String sql, Object... args) {
        // Room's pooled query is sized to the argument count; each argument must fill exactly one
        // "?" in the SQL, in order.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // Bind indexes start at 1. Booleans are stored as 1/0 to match the INTEGER flag
            // columns, Integers are bound as longs, and any other type is bound as its toString()
            // text.
            if (arg == null) statement.bindNull(i + 1);
            else if (arg instanceof Boolean) statement.bindLong(i + 1, (Boolean) arg ? 1 : 0);
            else if (arg instanceof Integer) statement.bindLong(i + 1, (Integer) arg);
            else statement.bindString(i + 1, arg.toString());
        }
        // The cursor is not copied, so the caller must close it; list() and column() do that with
        // try-with-resources.
        return DBUtil.query(__db, statement, false, null);
    }

    private <T> List<T> list(String table, Class<T> type, String where, Object... args) {
        List<T> result = new ArrayList<>();
        // Only page lists get an order, so page() and the single-page getters return the row with
        // the lowest `pageNum` among the matches.
        String order = table.equals("ReaderPage") ? " ORDER BY `pageNum`" : "";
        // An empty where drops the WHERE clause. For example, pages("") runs "SELECT `content`
        // FROM `ReaderPage` ORDER BY `pageNum`".
        try (Cursor cursor = query("SELECT `content` FROM `" + table + "`" + (where.isEmpty() ? "" : " WHERE " + where) + order, args)) {
            while (cursor.moveToNext()) {
                // Objects are rebuilt only from the JSON; the filter columns are not read back.
                result.add(mGson.fromJson(cursor.getString(0), type));
            }
        }
        return result;
    }

    private List<ReaderPage> pages(String where, Object... args) {
        return list("ReaderPage", ReaderPage.class, where, args);
    }

    private ReaderPage page(String where, Object... args) {
        List<ReaderPage> pages = pages(where, args);
        // Returns null when no row matches.
        return pages.isEmpty() ? null : pages.get(0);
    }

    private List<ReaderEdition> editions(String where, Object... args) {
        return list("ReaderEdition", ReaderEdition.class, where, args);
    }

    /**
     * Reads one raw column of the edition row with this id. Returns null if there is no such row,
     * and also when the stored value is null.
     */
    private String column(String column, String editionGuid) {
        try (Cursor cursor = query("SELECT `" + column + "` FROM `ReaderEdition` WHERE `id`=?", editionGuid)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The edition guids come first because in() is always placed first in the where clause. For
     * example, ["e1","e2"] with "popup" gives the arguments e1, e2, popup.
     */
    private static Object[] args(List<String> editionGuids, Object... more) {
        List<Object> args = new ArrayList<Object>(editionGuids);
        args.addAll(Arrays.asList(more));
        return args.toArray();
    }

    /**
     * Builds one placeholder per guid. For example, two guids give "`editionGuid` IN (?,?)".
     */
    private static String in(List<String> editionGuids) {
        StringBuilder in = new StringBuilder("`editionGuid` IN (");
        for (int i = 0; i < editionGuids.size(); i++) in.append(i == 0 ? "?" : ",?");
        return in.append(")").toString();
    }

    private <T> LiveData<T> live(String table, Callable<T> query) {
        // The callable is rerun whenever the named table is invalidated, so a live page query does
        // not refresh on edition writes, and the reverse.
        return __db.getInvalidationTracker().createLiveData(new String[]{table}, false, query);
    }

    private <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    //endregion

    //region READER PAGE

    @Override
    public List<ReaderPage> getPages(String editionGuid) {
        return pages("`editionGuid`=?", editionGuid);
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePages(String editionGuid) {
        return live("ReaderPage", () -> getPages(editionGuid));
    }

    @Override
    public List<ReaderPage> getPages(boolean includeAds) {
        // Without ads, pages whose type is "advert" are left out; every other type is kept.
        return includeAds ? pages("") : pages("`pageType`<>?", "advert");
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePages(boolean includeAds) {
        return live("ReaderPage", () -> getPages(includeAds));
    }

    @Override
    public List<ReaderPage> getPages(List<String> editionGuids) {
        // The varargs array from args() is handed on as the whole argument list, so the guids and
        // any extra values line up with the placeholders.
        return pages(in(editionGuids), args(editionGuids));
    }

    @Override
    public List<ReaderPage> getPages(List<String> editionGuids, String pageType) {
        return pages(in(editionGuids) + " AND `pageType`=?", args(editionGuids, pageType));
    }

    @Override
    public List<ReaderPage> getPages(List<String> editionGuids, String pageType, int pageNumber) {
        return pages(in(editionGuids) + " AND `pageType`=? AND `pageNum`=?", args(editionGuids, pageType, pageNumber));
    }

    @Override
    public List<ReaderPage> getPages(String editionGuid, String pageType) {
        return pages("`editionGuid`=? AND `pageType`=?", editionGuid, pageType);
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePages(String editionGuid, String pageType) {
        return live("ReaderPage", () -> getPages(editionGuid, pageType));
    }

    @Override
    public List<ReaderPage> getPages(String editionGuid, boolean downloaded) {
        return pages("`editionGuid`=? AND `downloaded`=?", editionGuid, downloaded);
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePages(String editionGuid, boolean downloaded) {
        return live("ReaderPage", () -> getPages(editionGuid, downloaded));
    }

    @Override
    public List<ReaderPage> getBookmarkedPages(String editionGuid, boolean bookmarked) {
        return pages("`editionGuid`=? AND `bookmarked`=?", editionGuid, bookmarked);
    }

    @Override
    public List<ReaderPage> getPages(String editionGuid, String pageType, boolean downloaded) {
        return pages("`editionGuid`=? AND `pageType`=? AND `downloaded`=?", editionGuid, pageType, downloaded);
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePages(String editionGuid, String pageType, boolean downloaded) {
        return live("ReaderPage", () -> getPages(editionGuid, pageType, downloaded));
    }

    @Override
    public LiveData<List<ReaderPage>> getLiveBookmarkedPages(String editionGuid, boolean bookmarked) {
        return live("ReaderPage", () -> getBookmarkedPages(editionGuid, bookmarked));
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageInList(String pageId) {
        return live("ReaderPage", () -> pages("`id`=?", pageId));
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageInList(String editionGuid, int pageNumber) {
        return live("ReaderPage", () -> pages("`editionGuid`=? AND `pageNum`=?", editionGuid, pageNumber));
    }

    @Override
    public ReaderPage getPage(String pageId) {
        return page("`id`=?", pageId);
    }

    @Override
    public ReaderPage getPage(String editionGuid, int pageNumber) {
        return page("`editionGuid`=? AND `pageNum`=?", editionGuid, pageNumber);
    }

    @Override
    public ReaderPage getPage(String editionGuid, String pageType, String pageId) {
        return page("`editionGuid`=? AND `pageType`=? AND `id`=?", editionGuid, pageType, pageId);
    }

    @Override
    public ReaderPage getPage(String editionGuid, String pageType) {
        // With no page number given, this returns the matching page with the lowest `pageNum`.
        return page("`editionGuid`=? AND `pageType`=?", editionGuid, pageType);
    }

    @Override
    public ReaderPage getPage(String editionGuid, String pageType, int pageNumber) {
        return page("`editionGuid`=? AND `pageType`=? AND `pageNum`=?", editionGuid, pageType, pageNumber);
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String pageId) {
        return live("ReaderPage", () -> getPage(pageId));
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, String pageType, String pageId) {
        return live("ReaderPage", () -> getPage(editionGuid, pageType, pageId));
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, String pageType) {
        return live("ReaderPage", () -> getPage(editionGuid, pageType));
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, String pageType, int pageNumber) {
        return live("ReaderPage", () -> getPage(editionGuid, pageType, pageNumber));
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageInList(String editionGuid, String pageType) {
        return live("ReaderPage", () -> getPages(editionGuid, pageType));
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageInList(String editionGuid, String pageType, int pageNumber) {
        return live("ReaderPage", () -> pages("`editionGuid`=? AND `pageType`=? AND `pageNum`=?", editionGuid, pageType, pageNumber));
    }

    @Override
    public LiveData<List<ReaderPage>> getLivePageInList(String editionGuid, String pageType, String pageId) {
        return live("ReaderPage", () -> pages("`editionGuid`=? AND `pageType`=? AND `id`=?", editionGuid, pageType, pageId));
    }

    @Override
    public LiveData<ReaderPage> getLivePage(String editionGuid, int pageNumber) {
        return live("ReaderPage", () -> getPage(editionGuid, pageNumber));
    }

    @Override
    public List<ReaderPage> getDownloadedPages(boolean downloaded) {
        return pages("`downloaded`=?", downloaded);
    }

    @Override
    public List<ReaderPage> getDownloadedPages(String editionGuid, boolean downloaded) {
        // Same query as getPages(editionGuid, downloaded).
        return getPages(editionGuid, downloaded);
    }

    private long write(String sql, Object... args) {
        // Each write runs in its own transaction.
        __db.beginTransaction();
        try {
            SupportSQLiteStatement statement = __db.compileStatement(sql);
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) statement.bindNull(i + 1);
                else if (arg instanceof Boolean) statement.bindLong(i + 1, (Boolean) arg ? 1 : 0);
                else if (arg instanceof Integer) statement.bindLong(i + 1, (Integer) arg);
                else statement.bindString(i + 1, arg.toString());
            }
            // Statements starting with "INSERT", including INSERT OR REPLACE, return
            // executeInsert's row id; UPDATE and DELETE return the number of rows they changed.
            long result = sql.startsWith("INSERT") ? statement.executeInsert() : statement.executeUpdateDelete();
            // Marked successful only after the statement ran; an exception skips this line, so
            // endTransaction rolls the transaction back.
            __db.setTransactionSuccessful();
            return result;
        } finally {
            __db.endTransaction();
        }
    }

    private Object[] pageValues(ReaderPage page) {
        return new Object[]{page.getId(), page.getEditionGuid(), page.getPageType(), page.getPageNum(),
                page.isBookmarked(), page.isDownloaded(), mGson.toJson(page)};
    }

    @Override
    protected long insertReaderPage(ReaderPage page) {
        // OR IGNORE leaves an existing row with the same edition, type and id untouched.
        return write("INSERT OR IGNORE INTO `ReaderPage` " + PAGE_COLUMNS + " VALUES (?,?,?,?,?,?,?)", pageValues(page));
    }

    @Override
    protected void updateReaderPage(ReaderPage page) {
        // OR REPLACE overwrites the whole row with the same key, or inserts it when there is none;
        // the page's columns and JSON are always stored together.
        write("INSERT OR REPLACE INTO `ReaderPage` " + PAGE_COLUMNS + " VALUES (?,?,?,?,?,?,?)", pageValues(page));
    }

    @Override
    public void deleteReaderPage(ReaderPage page) {
        // Matches on the full primary key, so at most one row is removed.
        write("DELETE FROM `ReaderPage` WHERE `editionGuid`=? AND `pageType`=? AND `id`=?",
                page.getEditionGuid(), page.getPageType(), page.getId());
    }

    @Override
    public void deletePages(String editionGuid) {
        write("DELETE FROM `ReaderPage` WHERE `editionGuid`=?", editionGuid);
    }

    @Override
    public void deletePages(String editionGuid, boolean downloaded) {
        write("DELETE FROM `ReaderPage` WHERE `editionGuid`=? AND `downloaded`=?", editionGuid, downloaded);
    }

    //endregion

    //region READER EDITION

    @Override
    public ReaderEdition getEdition(String editionGuid) {
        return first(editions("`id`=?", editionGuid));
    }

    @Override
    public LiveData<ReaderEdition> getLiveEdition(String editionGuid) {
        return live("ReaderEdition", () -> getEdition(editionGuid));
    }

    @Override
    public List<ReaderEdition> getEditions() {
        return editions("");
    }

    @Override
    public LiveData<List<ReaderEdition>> getLiveAllEditions() {
        return live("ReaderEdition", this::getEditions);
    }

    @Override
    public List<ReaderEdition> getEditions(List<String> editionGuids) {
        // The edition table keys on `id`, so the guid filter is renamed. For example, two guids
        // give "`id` IN (?,?)".
        return editions(in(editionGuids).replace("editionGuid", "id"), args(editionGuids));
    }

    @Override
    public List<ReaderEdition> getEditions(boolean downloaded) {
        return editions("`downloaded`=?", downloaded);
    }

    @Override
    public List<ReaderEdition> getEditions(List<String> editionGuids, boolean downloaded) {
        return editions(in(editionGuids).replace("editionGuid", "id") + " AND `downloaded`=?", args(editionGuids, downloaded));
    }

    private Object[] editionValues(ReaderEdition edition) {
        // The pages are stored on their own
        ReaderEdition stored = new ReaderEdition(edition);
        // Pages and articles are cleared on the object built from the edition, not on the edition
        // passed in. The filter columns below are still read from the passed edition.
        stored.setPages(null);
        stored.setArticles(null);
        return new Object[]{edition.getId(), edition.getPublicationId(), edition.isBookmarked(), edition.isDownloaded(),
                edition.getPopupListUrl(), mGson.toJson(stored)};
    }

    @Override
    public void insertEdition(ReaderEdition edition) {
        write("INSERT OR IGNORE INTO `ReaderEdition` " + EDITION_COLUMNS + " VALUES (?,?,?,?,?,?)", editionValues(edition));
    }

    @Override
    public void updateEdition(ReaderEdition edition) {
        write("INSERT OR REPLACE INTO `ReaderEdition` " + EDITION_COLUMNS + " VALUES (?,?,?,?,?,?)", editionValues(edition));
    }

    @Override
    public void deleteReaderEdition(ReaderEdition edition) {
        // Removes only the edition row; its pages in ReaderPage are removed by deletePages.
        write("DELETE FROM `ReaderEdition` WHERE `id`=?", edition.getId());
    }

    @Override
    public String getPubGuidForEditionGuid(String editionGuid) {
        // Returns null if the edition is not stored.
        return column("pubGuid", editionGuid);
    }

    @Override
    public String getPopupListUrlForEditionGuid(String editionGuid) {
        return column("popupListUrl", editionGuid);
    }

    //endregion
}
