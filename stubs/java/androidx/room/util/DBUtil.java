// Stands in for androidx.room.util.DBUtil (room-runtime): runs a query on a Room database.
package androidx.room.util;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

public class DBUtil {
    /**
     * maybeCopy and signal are ignored here; Room can copy small results and cancel.
     */
    public static Cursor query(RoomDatabase db, RoomSQLiteQuery query, boolean maybeCopy, CancellationSignal signal) {
        return db.query(query);
    }
}
