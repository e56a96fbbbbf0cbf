/*
 * Gives shared access to stored room events through the DAO of the RoomEventDatabase singleton.
 * Queries return LiveData that is scoped to one channel. Inserts run on the database's executor,
 * not on the calling thread. The constructor records the new object in a static field, so
 * getInstance returns null until one has been built, and after that returns the most recently
 * built one.
 */
package sys.social.clubhouseun.db;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;

import sys.social.clubhouseun.db.entity.RoomEvent;

public class EventRepository {
    private RoomEventDao dao;
    private static EventRepository instance;

    public EventRepository(Application application) {
        RoomEventDatabase db = RoomEventDatabase.getInstance(application);
        dao = db.roomEventDao();
        dao.getAllEvents();
        instance = this;
    }

    private void insertEvent(RoomEvent event) {
        dao.insert(event);
    }

    public static EventRepository getInstance() {
        return instance;
    }

    /**
     * Both bounds are passed to the DAO unchanged. Whether they are inclusive depends on the DAO
     * query.
     */
    public LiveData<List<RoomEvent>> getEventsInRange(int channelId, long startTime, long endtime) {
        return dao.getEventsInRange(channelId, startTime, endtime);
    }

    public LiveData<List<RoomEvent>> getEventsInWindow(int channelId, long startTime) {
        return dao.getEventsSince(channelId, startTime);
    }

    /**
     * Returns at once. The insert runs later on RoomEventDatabase.executor, so callers must not
     * expect the row to be readable right after this call.
     */
    public void addEvent(final RoomEvent event) {
        RoomEventDatabase.executor.execute(() -> {
            insertEvent(event);
        });

    }
}
