// Stands in for androidx.room.RoomDatabase (room-runtime): a SQLite database (Android's SQLiteOpenHelper) made from
// the schema its subclass gives, with transactions, compiled statements, queries and an invalidation tracker that
// refreshes the LiveData of the tables each committed write touched.
package androidx.room;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RoomDatabase {
    private static final Pattern WRITTEN_TABLE = Pattern.compile("(?i)\\b(?:INTO|UPDATE|FROM)\\s+`?(\\w+)`?");

    private final SQLiteOpenHelper mOpenHelper;
    private final InvalidationTracker mInvalidationTracker = new InvalidationTracker();
    private final ThreadLocal<Set<String>> mWrittenTables = ThreadLocal.withInitial(HashSet::new);

    /** @param schema the statements that create the tables of a new database */
    protected RoomDatabase(Context context, String name, int version, String... schema) {
        mOpenHelper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema) db.execSQL(statement);
            }

            // In this stub an upgrade keeps the old tables as they are, while Room runs the
            // migrations it was given or throws IllegalStateException when none is found.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * There is no main-thread check in this stub, while Room's query and compileStatement throw
     * IllegalStateException on the main thread unless main-thread queries were allowed.
     */
    private SQLiteDatabase db() {
        return mOpenHelper.getWritableDatabase();
    }

    public InvalidationTracker getInvalidationTracker() {
        return mInvalidationTracker;
    }

    public void assertNotSuspendingTransaction() {
    }

    public void beginTransaction() {
        db().beginTransaction();
    }

    public void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public void endTransaction() {
        SQLiteDatabase db = db();
        db.endTransaction();
        if (!db.inTransaction()) {
            Set<String> written = new HashSet<>(mWrittenTables.get());
            mWrittenTables.get().clear();
            mInvalidationTracker.notifyTablesChanged(written);
        }
    }

    public SupportSQLiteStatement compileStatement(String sql) {
        final SQLiteStatement statement = db().compileStatement(sql);
        Matcher table = WRITTEN_TABLE.matcher(sql);
        final String tableName = table.find() ? table.group(1) : null;
        return new SupportSQLiteStatement() {
            public void bindNull(int index) { statement.bindNull(index); }
            public void bindLong(int index, long value) { statement.bindLong(index, value); }
            public void bindString(int index, String value) { statement.bindString(index, value); }

            public long executeInsert() {
                try {
                    return statement.executeInsert();
                } finally {
                    written(tableName);
                }
            }

            public int executeUpdateDelete() {
                try {
                    return statement.executeUpdateDelete();
                } finally {
                    written(tableName);
                }
            }
        };
    }

    private void written(String table) {
        if (table == null) return;
        if (db().inTransaction()) {
            mWrittenTables.get().add(table);
        } else {
            Set<String> written = new HashSet<>();
            written.add(table);
            mInvalidationTracker.notifyTablesChanged(written);
        }
    }

    public Cursor query(final RoomSQLiteQuery query) {
        return db().rawQueryWithFactory((db, driver, editTable, sqliteQuery) -> {
            query.bindTo(sqliteQuery);
            return new SQLiteCursor(driver, editTable, sqliteQuery);
        }, query.getSql(), null, null);
    }
}
