/*
 * Supplies the Room machinery for the recorded-channels database. Its parts are the open helper
 * that creates, drops and validates recorded_channels_table, the invalidation tracker that watches
 * that table, a full wipe, and a lazily made ChannelDaoImpl. Room calls createOpenHelper and
 * createInvalidationTracker while it builds the database. The helper's delegate then acts on the
 * first connection: it creates the schema or checks it against the expected columns, and it passes
 * onCreate, onOpen and destructive migration on to the callbacks that ChannelDatabase registered.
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

public final class ChannelDatabase_Impl extends ChannelDatabase {
  private volatile ChannelDao dao;

  @Override
  public void clearAllTables() {
    // This is blocking work, so it refuses to run on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `recorded_channels_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete, a WAL checkpoint and VACUUM shrink the file. VACUUM is skipped while an
      // outer transaction is still open, because SQLite cannot vacuum inside one. Both steps run
      // in finally, even when the delete failed.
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
    // Tracks only recorded_channels_table, with no shadow tables or views; the LiveData from
    // ChannelDaoImpl refreshes on changes to this table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "recorded_channels_table");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL and channel_record_start is the primary key, so no two rows can
        // share a start time. onValidateSchema below must describe the same table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `recorded_channels_table` (`channel_id` INTEGER NOT NULL, `channel_object` BLOB NOT NULL, `channel_file_path` TEXT NOT NULL, `channel_record_start` INTEGER NOT NULL, `base_state` INTEGER NOT NULL, PRIMARY KEY(`channel_record_start`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same string that is passed to RoomOpenHelper below as the identity hash; keep
        // the two equal.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '61c445e85ef12d13e55157c6a06d5f88')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // The table is dropped first, so each callback sees it already gone.
        _db.execSQL("DROP TABLE IF EXISTS `recorded_channels_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs only when the file is first created, after createAllTables; the callback from
        // ChannelDatabase is one of mCallbacks.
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
        // Each expected column gives its name, type, not-null flag, primary key position (1 only
        // for channel_record_start) and no default. TableInfo.read describes the live table, and
        // any difference fails validation, with both descriptions in the message.
        final HashMap<String, TableInfo.Column> _columnsRecordedChannelsTable = new HashMap<String, TableInfo.Column>(5);
        _columnsRecordedChannelsTable.put("channel_id", new TableInfo.Column("channel_id", "INTEGER", true, 0, null, 1));
        _columnsRecordedChannelsTable.put("channel_object", new TableInfo.Column("channel_object", "BLOB", true, 0, null, 1));
        _columnsRecordedChannelsTable.put("channel_file_path", new TableInfo.Column("channel_file_path", "TEXT", true, 0, null, 1));
        _columnsRecordedChannelsTable.put("channel_record_start", new TableInfo.Column("channel_record_start", "INTEGER", true, 1, null, 1));
        _columnsRecordedChannelsTable.put("base_state", new TableInfo.Column("base_state", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecordedChannelsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecordedChannelsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecordedChannelsTable = new TableInfo("recorded_channels_table", _columnsRecordedChannelsTable, _foreignKeysRecordedChannelsTable, _indicesRecordedChannelsTable);
        final TableInfo _existingRecordedChannelsTable = TableInfo.read(_db, "recorded_channels_table");
        if (! _infoRecordedChannelsTable.equals(_existingRecordedChannelsTable)) {
          return new RoomOpenHelper.ValidationResult(false, "recorded_channels_table(sys.social.clubhouseun.db.models.Channels).\n"
                  + " Expected:\n" + _infoRecordedChannelsTable + "\n"
                  + " Found:\n" + _existingRecordedChannelsTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "61c445e85ef12d13e55157c6a06d5f88", "e18d19a6e8a9c63a599f104480f4aaf9");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The helper comes from Room's configured factory, with the file name and the callback above;
    // no connection opens until one is first requested.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  ChannelDao channelDao() {
    // One ChannelDaoImpl per database: later calls take the lock-free read, and the second check
    // inside the lock stops two first callers from each creating one.
    if (dao != null) {
      return dao;
    } else {
      synchronized(this) {
        if (dao == null) {
          dao = new ChannelDaoImpl(this);
        }
        return dao;
      }
    }
  }
}
