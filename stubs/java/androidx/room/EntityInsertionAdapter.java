// Stands in for androidx.room.EntityInsertionAdapter (room-runtime): inserts an entity with its INSERT statement.
package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityInsertionAdapter<T> {
    private final RoomDatabase mDatabase;

    public EntityInsertionAdapter(RoomDatabase database) {
        mDatabase = database;
    }

    public abstract String createQuery();

    public abstract void bind(SupportSQLiteStatement statement, T entity);

    public final long insertAndReturnId(T entity) {
        // This stub compiles a new statement each call; the library reuses one.
        SupportSQLiteStatement statement = mDatabase.compileStatement(createQuery());
        bind(statement, entity);
        return statement.executeInsert();
    }

    public final void insert(T entity) {
        insertAndReturnId(entity);
    }
}
