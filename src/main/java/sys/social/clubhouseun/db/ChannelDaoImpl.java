/*
 * Implements ChannelDao over Room for recorded_channels_table. Writes go through a shared insert
 * statement and a shared delete statement, and each one runs in its own transaction on the calling
 * thread. The two readers return LiveData from the database's invalidation tracker. The tracker
 * re-runs the query callable whenever the table changes, so observers get fresh lists after an
 * insert or a clear without asking again. Both readers turn each cursor row into a RoomEventRow in
 * the same way.
 */
package sys.social.clubhouseun.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import sys.social.clubhouseun.db.entity.RoomEventRow;

/**
 * RoomEventRow fields map to differently named columns: channelJson to channel_object, filePath to
 * channel_file_path, recordStart to channel_record_start. Keep insert and both readers in step.
 */
public final class ChannelDaoImpl implements ChannelDao {
  private final RoomDatabase database;

  /**
   * Reuses one compiled INSERT OR IGNORE statement for every insert; bind fills its five
   * placeholders from a row.
   */
  private final EntityInsertionAdapter<RoomEventRow> insertionAdapter;

  /**
   * Shared DELETE statement; each use must acquire it and then release it, as clear does.
   */
  private final SharedSQLiteStatement clearStatement;

  public ChannelDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<RoomEventRow>(database) {
      @Override
      public String createQuery() {
        // channel_record_start is the table's primary key, so OR IGNORE skips a row whose start
        // time already exists, without an error, and the first row wins. Example: inserting two
        // rows that both start at 1000 keeps only the first.
        return "INSERT OR IGNORE INTO `recorded_channels_table` (`channel_id`,`channel_object`,`channel_file_path`,`channel_record_start`,`base_state`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomEventRow value) {
        // Placeholders 1 to 5 follow the column list in the query above. Reordering either side
        // alone writes values into the wrong columns.
        if (value.getChannelId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getChannelId());
        }
        // A null field is bound as SQL NULL. Every column is declared NOT NULL, so OR IGNORE then
        // drops the whole row instead of throwing.
        if (value.getChannelJson() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getChannelJson());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFilePath());
        }
        // recordStart is stored as epoch milliseconds through Converters, and a null Date becomes
        // a null binding.
        final Long _tmp;
        _tmp = Converters.dateToTimestamp(value.getRecordStart());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.getBaseState() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getBaseState());
        }
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM recorded_channels_table";
      }
    };
  }

  @Override
  public void insert(RoomEventRow channel) {
    // setTransactionSuccessful() is reached only if the insert does not throw. endTransaction() runs
    // in either case.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The adapter acquires and releases its own shared statement. A row skipped by OR IGNORE is
      // not a failure, so the transaction still commits.
      insertionAdapter.insert(channel);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clear() {
    database.assertNotSuspendingTransaction();
    // The statement is taken from clearStatement before beginTransaction() and handed back in finally
    // after endTransaction().
    // It therefore returns on success and on failure.
    final SupportSQLiteStatement _stmt = clearStatement.acquire();
    database.beginTransaction();
    try {
      // Removes every row. The invalidation tracker then makes both readers' LiveData re-query,
      // and they emit empty lists.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      clearStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<RoomEventRow>> getActiveChannels() {
    // Returns only rows with base_state 1, oldest start first. Example: starts 300 and 100 with
    // state 1 and 200 with state 0 give the rows at 100 and 300, in that order.
    final String _sql = "SELECT * FROM recorded_channels_table WHERE base_state = 1 ORDER BY channel_record_start ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs again each time recorded_channels_table is invalidated; the false flag
    // means the read is not wrapped in a transaction.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"recorded_channels_table"}, false, new Callable<List<RoomEventRow>>() {
      @Override
      public List<RoomEventRow> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Columns are found by name, so the column order of SELECT * does not matter, but a
          // renamed column throws here.
          final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
          final int _cursorIndexOfChannelObject = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_object");
          final int _cursorIndexOfChannelFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_file_path");
          final int _cursorIndexOfChannelRecordStart = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_record_start");
          final int _cursorIndexOfBaseState = CursorUtil.getColumnIndexOrThrow(_cursor, "base_state");
          // getCount only sizes the list; an empty table gives an empty list, never null.
          final List<RoomEventRow> _result = new ArrayList<RoomEventRow>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RoomEventRow _item;
            final Integer _tmpChannelId;
            if (_cursor.isNull(_cursorIndexOfChannelId)) {
              _tmpChannelId = null;
            } else {
              _tmpChannelId = _cursor.getInt(_cursorIndexOfChannelId);
            }
            final byte[] _tmpChannelJson;
            _tmpChannelJson = _cursor.getBlob(_cursorIndexOfChannelObject);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfChannelFilePath);
            final Date _tmpRecordStart;
            final Long _tmp;
            // The long value is turned back into a Date through Converters, the inverse of the
            // conversion in bind.
            if (_cursor.isNull(_cursorIndexOfChannelRecordStart)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfChannelRecordStart);
            }
            _tmpRecordStart = Converters.timestampToDate(_tmp);
            final Integer _tmpBaseState;
            if (_cursor.isNull(_cursorIndexOfBaseState)) {
              _tmpBaseState = null;
            } else {
              _tmpBaseState = _cursor.getInt(_cursorIndexOfBaseState);
            }
            // The constructor order is (filePath, channelJson, channelId, recordStart, baseState), which
            // matches the mapping used by insert.
            _item = new RoomEventRow(_tmpFilePath,_tmpChannelJson,_tmpChannelId,_tmpRecordStart,_tmpBaseState);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so that a failed read does not leave the cursor open; the query
          // statement itself stays acquired.
          _cursor.close();
        }
      }

      // release() runs only when the callable is collected, so the bound statement stays usable for
      // every re-run until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<RoomEventRow>> getChannelAt(Integer channel, long time) {
    // Returns the latest row of the channel that started at or before time, as a list of zero or
    // one rows. Example: channel 5 with starts 100, 200 and 300 and a time of 250 gives the row at
    // 200; a time of 50 gives an empty list.
    final String _sql = "SELECT * FROM recorded_channels_table WHERE channel_id = ? AND channel_record_start <= ? ORDER BY channel_record_start DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null channel binds NULL, and channel_id = NULL matches no row in SQL, so the result is
    // then always empty.
    if (channel == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, channel);
    }
    _argIndex = 2;
    // Both arguments are bound once, before the LiveData exists, and reused on every re-query;
    // time is compared in epoch milliseconds, as stored by insert.
    _statement.bindLong(_argIndex, time);
    return this.database.getInvalidationTracker().createLiveData(new String[]{"recorded_channels_table"}, false, new Callable<List<RoomEventRow>>() {
      @Override
      public List<RoomEventRow> call() {
        // Same row mapping as getActiveChannels; change both together when the columns change.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
          final int _cursorIndexOfChannelObject = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_object");
          final int _cursorIndexOfChannelFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_file_path");
          final int _cursorIndexOfChannelRecordStart = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_record_start");
          final int _cursorIndexOfBaseState = CursorUtil.getColumnIndexOrThrow(_cursor, "base_state");
          final List<RoomEventRow> _result = new ArrayList<RoomEventRow>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RoomEventRow _item;
            final Integer _tmpChannelId;
            if (_cursor.isNull(_cursorIndexOfChannelId)) {
              _tmpChannelId = null;
            } else {
              _tmpChannelId = _cursor.getInt(_cursorIndexOfChannelId);
            }
            final byte[] _tmpChannelJson;
            _tmpChannelJson = _cursor.getBlob(_cursorIndexOfChannelObject);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfChannelFilePath);
            final Date _tmpRecordStart;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfChannelRecordStart)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfChannelRecordStart);
            }
            _tmpRecordStart = Converters.timestampToDate(_tmp);
            final Integer _tmpBaseState;
            if (_cursor.isNull(_cursorIndexOfBaseState)) {
              _tmpBaseState = null;
            } else {
              _tmpBaseState = _cursor.getInt(_cursorIndexOfBaseState);
            }
            _item = new RoomEventRow(_tmpFilePath,_tmpChannelJson,_tmpChannelId,_tmpRecordStart,_tmpBaseState);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // release() runs only when the callable is collected, so the bound arguments stay in place for
      // every re-run until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
