/*
 * Storage operations for recorded-channel rows: insert, clear, and watch active rows or one
 * channel's row at a given time.
 */
package sys.social.clubhouseun.db;

import androidx.lifecycle.LiveData;

import java.util.List;

import sys.social.clubhouseun.db.entity.RoomEventRow;

public interface ChannelDao {

    void insert(RoomEventRow channel);

    LiveData<List<RoomEventRow>> getActiveChannels();

    LiveData<List<RoomEventRow>> getChannelAt(Integer channel, long time);

    void clear();

}
