// Stands in for androidx.sqlite.db.SupportSQLiteStatement (androidx sqlite): a compiled statement of a Room database.
package androidx.sqlite.db;

public interface SupportSQLiteStatement {

    void bindNull(int index);

    void bindLong(int index, long value);

    void bindString(int index, String value);

    long executeInsert();

    int executeUpdateDelete();
}
