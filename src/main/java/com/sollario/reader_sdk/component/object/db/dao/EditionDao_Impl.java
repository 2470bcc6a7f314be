/*
 * Backs EditionDao with Room over the DownloadEntry table, whose five columns are editionGuid,
 * state, timestamp, options and zipLocation. State and content options pass through Converters as
 * strings in both directions. The insertion and deletion adapters are built once in the
 * constructor and run inside explicit transactions; deleteDownloadEntry reads a row and then
 * reuses delete to remove it. Blocking reads map each cursor row to a new DownloadEntry and
 * release their statement in finally. getAllEntries instead hands a reusable query to the
 * invalidation tracker, so its LiveData reruns when the table changes.
 */
package com.sollario.reader_sdk.component.object.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sollario.reader_sdk.component.object.content.DownloadEntry;
import com.sollario.reader_sdk.component.object.db.Converters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EditionDao_Impl extends EditionDao {
  // Single database handle used by every query here; both adapters are bound to it in the
  // constructor.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DownloadEntry> __insertionAdapterOfDownloadEntry;

  private final EntityDeletionOrUpdateAdapter<DownloadEntry> __deletionAdapterOfDownloadEntry;

  public EditionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE makes an entry that conflicts with an existing row on a unique key replace
    // that row instead of failing. Placeholders 1 to 5 follow the column order in the query, so
    // the bind indexes below must change with it.
    this.__insertionAdapterOfDownloadEntry = new EntityInsertionAdapter<DownloadEntry>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DownloadEntry` (`editionGuid`,`state`,`timestamp`,`options`,`zipLocation`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadEntry value) {
        if (value.getEditionGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getEditionGuid());
        }
        final String _tmp;
        // State is stored as the string Converters produces; when the converter yields null, the
        // column gets SQL NULL.
        _tmp = Converters.fromPSDownloadStateToString(value.getState());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // Timestamp is a primitive long, so it is bound with no null check.
        stmt.bindLong(3, value.getTimestamp());
        final String _tmp_1;
        _tmp_1 = Converters.fromContentOptionsToString(value.getContentOptions());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        if (value.getZipLocation() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getZipLocation());
        }
      }
    };
    // Deletes by editionGuid alone; no other field of the passed entry is bound. A null guid binds
    // NULL, and because editionGuid = NULL is never true in SQL, no row is deleted.
    this.__deletionAdapterOfDownloadEntry = new EntityDeletionOrUpdateAdapter<DownloadEntry>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DownloadEntry` WHERE `editionGuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadEntry value) {
        if (value.getEditionGuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getEditionGuid());
        }
      }
    };
  }

  @Override
  public void insert(DownloadEntry downloadEntry) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in finally commits only when setTransactionSuccessful was reached, so an
    // exception from the adapter rolls the write back and then propagates to the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDownloadEntry.insert(downloadEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DownloadEntry downloadEntryToDelete) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, which is discarded here.
      __deletionAdapterOfDownloadEntry.handle(downloadEntryToDelete);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DownloadEntry deleteDownloadEntry(String localEditionId) {
    // Reads the row for this guid, deletes it through delete, and returns the copy read before
    // deletion; with no match it returns null and deletes nothing.
    final String _sql = "SELECT * FROM DownloadEntry WHERE editionGuid=?";
    // Takes a statement with one bind slot from Room's shared pool; the release in finally returns
    // it on every path, including exceptions.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (localEditionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localEditionId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if a column is absent, so a table missing any of these five
      // columns fails here before any row is read.
      final int _cursorIndexOfEditionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "editionGuid");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfContentOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
      final int _cursorIndexOfZipLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "zipLocation");
      final DownloadEntry _result;
      // Only the first matching row is read; any further matches are neither returned nor deleted.
      if(_cursor.moveToFirst()) {
        _result = new DownloadEntry();
        final String _tmpEditionGuid;
        _tmpEditionGuid = _cursor.getString(_cursorIndexOfEditionGuid);
        _result.setEditionGuid(_tmpEditionGuid);
        _result.setState(Converters.fromStringToPSDownloadState(_cursor.getString(_cursorIndexOfState)));
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        _result.setContentOptions(Converters.fromStringToContentOptions(_cursor.getString(_cursorIndexOfContentOptions)));
        final String _tmpZipLocation;
        _tmpZipLocation = _cursor.getString(_cursorIndexOfZipLocation);
        _result.setZipLocation(_tmpZipLocation);
      } else {
        _result = null;
      }
      if (_result != null) {
        // delete opens its own transaction while this cursor is still open; the cursor is closed
        // only in the finally below.
        delete(_result);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DownloadEntry> getDownloadEntries() {
    // Blocking read of every entry; an empty table gives an empty list, not null.
    final String _sql = "SELECT * from DownloadEntry";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEditionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "editionGuid");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfContentOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
      final int _cursorIndexOfZipLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "zipLocation");
      // getCount sizes the list once, so it does not grow as rows are added.
      final List<DownloadEntry> _result = new ArrayList<DownloadEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DownloadEntry _item;
        _item = new DownloadEntry();
        final String _tmpEditionGuid;
        _tmpEditionGuid = _cursor.getString(_cursorIndexOfEditionGuid);
        _item.setEditionGuid(_tmpEditionGuid);
        _item.setState(Converters.fromStringToPSDownloadState(_cursor.getString(_cursorIndexOfState)));
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        _item.setContentOptions(Converters.fromStringToContentOptions(_cursor.getString(_cursorIndexOfContentOptions)));
        final String _tmpZipLocation;
        _tmpZipLocation = _cursor.getString(_cursorIndexOfZipLocation);
        _item.setZipLocation(_tmpZipLocation);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<DownloadEntry>> getAllEntries() {
    final String _sql = "SELECT * from DownloadEntry";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker watches the DownloadEntry table and reruns the Callable whenever that table is
    // invalidated; false means each run is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"DownloadEntry"}, false, new Callable<List<DownloadEntry>>() {
      @Override
      public List<DownloadEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEditionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "editionGuid");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfContentOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
          final int _cursorIndexOfZipLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "zipLocation");
          final List<DownloadEntry> _result = new ArrayList<DownloadEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DownloadEntry _item;
            _item = new DownloadEntry();
            final String _tmpEditionGuid;
            _tmpEditionGuid = _cursor.getString(_cursorIndexOfEditionGuid);
            _item.setEditionGuid(_tmpEditionGuid);
            _item.setState(Converters.fromStringToPSDownloadState(_cursor.getString(_cursorIndexOfState)));
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item.setTimestamp(_tmpTimestamp);
            _item.setContentOptions(Converters.fromStringToContentOptions(_cursor.getString(_cursorIndexOfContentOptions)));
            final String _tmpZipLocation;
            _tmpZipLocation = _cursor.getString(_cursorIndexOfZipLocation);
            _item.setZipLocation(_tmpZipLocation);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement must survive for the next rerun.
          _cursor.close();
        }
      }

      // The statement is reused across reruns, so it is released only when the Callable itself is
      // finalized, not after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public DownloadEntry getDownloadEntry(String localEditionId) {
    final String _sql = "SELECT * FROM DownloadEntry WHERE editionGuid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (localEditionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, localEditionId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEditionGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "editionGuid");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfContentOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "options");
      final int _cursorIndexOfZipLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "zipLocation");
      final DownloadEntry _result;
      if(_cursor.moveToFirst()) {
        _result = new DownloadEntry();
        final String _tmpEditionGuid;
        _tmpEditionGuid = _cursor.getString(_cursorIndexOfEditionGuid);
        _result.setEditionGuid(_tmpEditionGuid);
        _result.setState(Converters.fromStringToPSDownloadState(_cursor.getString(_cursorIndexOfState)));
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.setTimestamp(_tmpTimestamp);
        _result.setContentOptions(Converters.fromStringToContentOptions(_cursor.getString(_cursorIndexOfContentOptions)));
        final String _tmpZipLocation;
        _tmpZipLocation = _cursor.getString(_cursorIndexOfZipLocation);
        _result.setZipLocation(_tmpZipLocation);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
