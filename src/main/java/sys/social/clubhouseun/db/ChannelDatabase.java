/*
 * Lazily builds one process-wide Room database file, recorded_channels_database, and hands out its
 * ChannelDao, with a four-thread pool for background work.
 */
package sys.social.clubhouseun.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class ChannelDatabase extends RoomDatabase {

    abstract ChannelDao channelDao();

    private static volatile ChannelDatabase instance;

    static ChannelDatabase getInstance(final Context context) {
        // Double-checked locking: the volatile read skips the lock once the database is built, and
        // the second check stops two racing threads from each building one.
        if (instance == null) {
            synchronized (ChannelDatabase.class) {
                if (instance == null) {
                    // Uses the application context, so the singleton never holds the context the
                    // caller passed.
                    Builder<ChannelDatabase> builder = Room.databaseBuilder(
                            context.getApplicationContext(), ChannelDatabase.class,
                            "recorded_channels_database");
                   // A version change with no migration drops and recreates the table, and its
                   // rows are lost.
                   builder.fallbackToDestructiveMigration();
                   builder.addCallback(callback);
                    instance = builder.build();
                }
            }
        }
        return instance;
    }
    static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static Callback callback = new Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            super.onCreate(db);
            // Emptied on the opening connection itself: a clear queued on the pool would run after
            // the write that opened the database, and wipe it.
            db.execSQL("DELETE FROM recorded_channels_table");
        }
    };




}
