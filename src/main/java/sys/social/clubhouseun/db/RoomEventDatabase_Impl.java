/*
 * Provides the Room machinery behind the room-events database: creating, dropping and checking
 * room_events_table through the open helper, tracking that table for LiveData refresh, wiping it,
 * and lazily making the RoomEventDaoImpl. Room builds the open helper and the tracker while it
 * constructs the database. The delegate acts on the first connection: it creates the table or
 * validates it against the six expected columns, and it relays onCreate, onOpen and destructive
 * migration to the callbacks that RoomEventDatabase registered.
 */
package sys.social.clubhouseun.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class RoomEventDatabase_Impl extends RoomEventDatabase {
  private volatile RoomEventDao dao;

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread, because the wipe blocks on disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `room_events_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM reclaim space after the delete, and they run even if the delete
      // threw. VACUUM is left out while an enclosing transaction is open, since SQLite does not
      // allow it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // room_events_table is the only observed table; any write to it wakes the LiveData queries
    // from RoomEventDao.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "room_events_table");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // event_message alone is the primary key, so two events with the same message text cannot
        // both be stored, even on different channels or at different times. All six columns are
        // NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `room_events_table` (`event_message` TEXT NOT NULL, `event_channel` TEXT NOT NULL, `event_channel_id` INTEGER NOT NULL, `event_time_stamp` INTEGER NOT NULL, `action` TEXT NOT NULL, `user_id` INTEGER NOT NULL, PRIMARY KEY(`event_message`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here must stay equal to the identity hash given to RoomOpenHelper
        // below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a209043e0414c6c099e0ad3e0065265b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // The table is dropped first, so each callback sees it already gone.
        _db.execSQL("DROP TABLE IF EXISTS `room_events_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Fires only on first creation of the file, once the table exists; RoomEventDatabase's
        // callback is among mCallbacks.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before internalInitInvalidationTracker(_db) and before the callbacks, so all of them see this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Lists each column's name, type, not-null flag and primary key position (1 only for
        // event_message). The result is compared with the live table from TableInfo.read, and a
        // mismatch returns false with the expected and found descriptions.
        final HashMap<String, TableInfo.Column> _columnsRoomEventsTable = new HashMap<String, TableInfo.Column>(6);
        _columnsRoomEventsTable.put("event_message", new TableInfo.Column("event_message", "TEXT", true, 1, null, 1));
        _columnsRoomEventsTable.put("event_channel", new TableInfo.Column("event_channel", "TEXT", true, 0, null, 1));
        _columnsRoomEventsTable.put("event_channel_id", new TableInfo.Column("event_channel_id", "INTEGER", true, 0, null, 1));
        _columnsRoomEventsTable.put("event_time_stamp", new TableInfo.Column("event_time_stamp", "INTEGER", true, 0, null, 1));
        _columnsRoomEventsTable.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, 1));
        _columnsRoomEventsTable.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomEventsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomEventsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomEventsTable = new TableInfo("room_events_table", _columnsRoomEventsTable, _foreignKeysRoomEventsTable, _indicesRoomEventsTable);
        final TableInfo _existingRoomEventsTable = TableInfo.read(_db, "room_events_table");
        if (! _infoRoomEventsTable.equals(_existingRoomEventsTable)) {
          return new RoomOpenHelper.ValidationResult(false, "room_events_table(sys.social.clubhouseun.db.models.RoomEvent).\n"
                  + " Expected:\n" + _infoRoomEventsTable + "\n"
                  + " Found:\n" + _existingRoomEventsTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a209043e0414c6c099e0ad3e0065265b", "6f574de0113047d53c3c5a64de8b9c68");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // Builds the helper through Room's configured factory, with the database name and the callback
    // above.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  RoomEventDao roomEventDao() {
    // Double-checked lazy creation. The volatile field lets the unsynchronized first read see a
    // fully built RoomEventDaoImpl.
    if (dao != null) {
      return dao;
    } else {
      synchronized(this) {
        if (dao == null) {
          dao = new RoomEventDaoImpl(this);
        }
        return dao;
      }
    }
  }
}
