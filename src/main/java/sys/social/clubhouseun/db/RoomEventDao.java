/*
 * Room-generated access to room_events_table: an insert that ignores conflicts, a full clear, and
 * LiveData queries over one channel's events by time.
 */
package sys.social.clubhouseun.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import sys.social.clubhouseun.db.entity.RoomEvent;

@Dao
public interface RoomEventDao {

    /**
     * event_message is the table's primary key, so a second event with the same message text is
     * dropped silently.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(RoomEvent roomEvent);

    @Query("SELECT * FROM room_events_table ORDER BY event_time_stamp DESC")
    LiveData<List<RoomEvent>> getAllEvents();

    /**
     * BETWEEN includes both ends; a startTime later than endTime matches nothing.
     */
    @Query("SELECT * FROM room_events_table WHERE event_channel_id = :roomId AND event_time_stamp BETWEEN :startTime AND :endTime ORDER BY event_time_stamp ASC")
    LiveData<List<RoomEvent>> getEventsInRange(int roomId, long startTime, long endTime);

    // Events of a channel within five minutes after startTime
    @Query("SELECT * FROM room_events_table WHERE event_channel_id = :roomId AND event_time_stamp BETWEEN :startTime AND :startTime + ( 5000 * 60) ORDER BY event_time_stamp ASC")
    LiveData<List<RoomEvent>> getEventsSince(int roomId, long startTime);

    @Query("DELETE FROM room_events_table")
    void clear();

}
