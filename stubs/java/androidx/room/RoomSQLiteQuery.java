// Stands in for androidx.room.RoomSQLiteQuery (room-runtime): a query's SQL with its arguments bound by index.
package androidx.room;

import android.database.sqlite.SQLiteQuery;

public class RoomSQLiteQuery {
    private final String mSql;
    private final Object[] mArgs;

    private RoomSQLiteQuery(String sql, int argCount) {
        mSql = sql;
        mArgs = new Object[argCount + 1];
    }

    public static RoomSQLiteQuery acquire(String sql, int argumentCount) {
        return new RoomSQLiteQuery(sql, argumentCount);
    }

    public String getSql() {
        return mSql;
    }

    public void bindNull(int index) {
        mArgs[index] = null;
    }

    public void bindLong(int index, long value) {
        mArgs[index] = value;
    }

    public void bindString(int index, String value) {
        mArgs[index] = value;
    }

    void bindTo(SQLiteQuery query) {
        for (int i = 1; i < mArgs.length; i++) {
            if (mArgs[i] == null) query.bindNull(i);
            else if (mArgs[i] instanceof Long) query.bindLong(i, (Long) mArgs[i]);
            else query.bindString(i, (String) mArgs[i]);
        }
    }

    /**
     * Does nothing here; in Room, release puts the query back into a shared pool that acquire
     * reuses.
     */
    public void release() {
    }
}
