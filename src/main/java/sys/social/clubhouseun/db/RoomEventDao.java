package sys.social.clubhouseun.db;

import androidx.lifecycle.LiveData;

import java.util.List;

import sys.social.clubhouseun.db.entity.RoomEvent;

/**
 * Queries are scoped by roomId and long time bounds.
 */
public interface RoomEventDao {

    void insert(RoomEvent roomEvent);

    LiveData<List<RoomEvent>> getAllEvents();

    LiveData<List<RoomEvent>> getEventsInRange(int roomId, long startTime, long endTime);

    /**
     * Like getEventsInRange but with only a lower time bound.
     */
    LiveData<List<RoomEvent>> getEventsSince(int roomId, long startTime);

    void clear();

}
