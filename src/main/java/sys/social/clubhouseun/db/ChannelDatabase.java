package sys.social.clubhouseun.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton Room database stored in the file "recorded_channels_database". Obtain it only through
 * getInstance.
 */
abstract class ChannelDatabase extends RoomDatabase {

    abstract ChannelDao channelDao();

    private static volatile ChannelDatabase instance;

    /**
     * Double-checked locking: the volatile field and the second null check ensure one database is
     * built even when threads race. The application context is kept so a passed-in Activity is not
     * retained.
     */
    static ChannelDatabase getInstance(final Context context) {
        if (instance == null) {
            synchronized (ChannelDatabase.class) {
                if (instance == null) {
                    Builder<ChannelDatabase> buildder = Room.databaseBuilder(
                            context.getApplicationContext(), ChannelDatabase.class,
                            "recorded_channels_database");
                   buildder.c();
                   buildder.addCallback(callback);
                    instance = buildder.b();
                }
            }
        }
        return instance;
    }
    static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static Callback callback = new Callback() {
        @Override
        public void a(SupportSQLiteDatabase db) {
            super.a(db);
            // instance is read when the task runs, not when it is queued. clear() empties
            // recorded_channels_table on the pool instead of the calling thread.
            executor.execute(() -> instance.channelDao().clear());
        }
    };




}
