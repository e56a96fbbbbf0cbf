/*
 * Implements the room event DAO by hand on Room's runtime classes. Inserts go through an
 * EntityInsertionAdapter inside a transaction, and the delete reuses one pooled
 * SharedSQLiteStatement. Every read is wrapped by query into LiveData that re-runs the SQL
 * whenever room_events_table is invalidated. Each cursor row is mapped back to a RoomEvent through
 * Converters.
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
import java.util.List;
import java.util.concurrent.Callable;

import sys.social.clubhouseun.db.entity.RoomEvent;

/**
 * room_events_table access with the SQL of RoomEventDao's annotations. The message JsonObject is
 * stored as its JSON text and the timestamp as epoch milliseconds.
 */
public final class RoomEventDaoImpl implements RoomEventDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<RoomEvent> insertionAdapter;

  private final SharedSQLiteStatement clearStatement;

  public RoomEventDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<RoomEvent>(database) {
      @Override
      public String createQuery() {
        // OR IGNORE skips a row that breaks a table constraint rather than failing. The
        // placeholders follow the column order used in bind.
        return "INSERT OR IGNORE INTO `room_events_table` (`event_message`,`event_channel`,`event_channel_id`,`event_time_stamp`,`action`,`user_id`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RoomEvent value) {
        bindString(stmt, 1, Converters.jsonToString(value.getMessage()));
        bindString(stmt, 2, value.getChannel());
        // A null id is bound as SQL NULL instead of being unboxed, which would throw.
        bindLong(stmt, 3, value.getChannelId() == null ? null : value.getChannelId().longValue());
        bindLong(stmt, 4, Converters.dateToTimestamp(value.getTimestamp()));
        bindString(stmt, 5, value.getAction());
        bindLong(stmt, 6, value.getUserId() == null ? null : value.getUserId().longValue());
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM room_events_table";
      }
    };
  }

  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  private static void bindLong(SupportSQLiteStatement stmt, int index, Long value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value);
    }
  }

  @Override
  public void insert(RoomEvent roomEvent) {
    // Fails fast if the thread is inside a suspending transaction, where this blocking call is not
    // allowed.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert(roomEvent);
      // Without setTransactionSuccessful, endTransaction rolls the insert back.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clear() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = clearStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // The statement goes back to the shared pool only after the transaction ends, even on
      // failure.
      clearStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<RoomEvent>> getAllEvents() {
    // Newest events come first.
    return query(RoomSQLiteQuery.acquire("SELECT * FROM room_events_table ORDER BY event_time_stamp DESC", 0));
  }

  @Override
  public LiveData<List<RoomEvent>> getEventsInRange(int roomId, long startTime, long endTime) {
    // BETWEEN includes both ends: startTime 1000 and endTime 2000 match stamps 1000 and 2000.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM room_events_table WHERE event_channel_id = ? AND event_time_stamp BETWEEN ? AND ? ORDER BY event_time_stamp ASC", 3);
    _statement.bindLong(1, roomId);
    _statement.bindLong(2, startTime);
    _statement.bindLong(3, endTime);
    return query(_statement);
  }

  @Override
  public LiveData<List<RoomEvent>> getEventsSince(int roomId, long startTime) {
    // startTime is bound twice, as the lower bound and as the base of the upper one. For example,
    // 1000 gives 1000 to 301000 ms, a five-minute window.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM room_events_table WHERE event_channel_id = ? AND event_time_stamp BETWEEN ? AND ? + ( 5000 * 60) ORDER BY event_time_stamp ASC", 3);
    _statement.bindLong(1, roomId);
    _statement.bindLong(2, startTime);
    _statement.bindLong(3, startTime);
    return query(_statement);
  }

  private LiveData<List<RoomEvent>> query(final RoomSQLiteQuery _statement) {
    // false means the callable runs outside a transaction. The LiveData recomputes each time the
    // table is invalidated while it is active.
    return database.getInvalidationTracker().createLiveData(new String[]{"room_events_table"}, false, new Callable<List<RoomEvent>>() {
      @Override
      public List<RoomEvent> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _message = CursorUtil.getColumnIndexOrThrow(_cursor, "event_message");
          final int _channel = CursorUtil.getColumnIndexOrThrow(_cursor, "event_channel");
          final int _channelId = CursorUtil.getColumnIndexOrThrow(_cursor, "event_channel_id");
          final int _timestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time_stamp");
          final int _action = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _userId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
          // Column indices are looked up on each run, so a changed column order still maps
          // correctly; a missing column throws.
          final List<RoomEvent> _result = new ArrayList<RoomEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new RoomEvent(_cursor.getString(_action),
                    Converters.stringToJson(_cursor.getString(_message)), _cursor.getString(_channel),
                    _cursor.getInt(_channelId), Converters.timestampToDate(_cursor.getLong(_timestamp)),
                    _cursor.getInt(_userId)));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is returned only when the callable is garbage-collected, because every
      // recompute reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
