// Stands in for androidx.room.EntityDeletionOrUpdateAdapter (room-runtime): deletes or updates an entity with its
// statement.
package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityDeletionOrUpdateAdapter<T> {
    private final RoomDatabase mDatabase;

    public EntityDeletionOrUpdateAdapter(RoomDatabase database) {
        mDatabase = database;
    }

    public abstract String createQuery();

    public abstract void bind(SupportSQLiteStatement statement, T entity);

    public final int handle(T entity) {
        // This stub compiles a new statement each call; the library reuses one.
        SupportSQLiteStatement statement = mDatabase.compileStatement(createQuery());
        bind(statement, entity);
        return statement.executeUpdateDelete();
    }
}
