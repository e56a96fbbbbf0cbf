/*
 * Wraps the channel DAO for the app. Reads pass straight through, inserts run on a background
 * pool, and the most recently constructed instance can be reached statically.
 */
package sys.social.clubhouseun.db;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;

import sys.social.clubhouseun.db.entity.RoomEventRow;

public class ChannelRepository {


    private ChannelDao dao;

    private static ChannelRepository instance;

    public ChannelRepository(Application application) {
        dao = ChannelDatabase.getInstance(application).channelDao();
        // getInstance returns null until a repository has been constructed, and the latest one
        // after that.
        instance = this;
    }

    public static ChannelRepository getInstance() {
        return instance;
    }

    private void insertChannel(RoomEventRow model) {

        dao.insert(model);

    }


    public LiveData<List<RoomEventRow>> getActiveChannels() {
        return dao.getActiveChannels();
    }

    public LiveData<List<RoomEventRow>> getChannelAt(int channel, long time) {
        return dao.getChannelAt(channel, time);
    }



    public void insert(RoomEventRow model) {
        // Returns at once; the row is written later on a pool thread.
        RoomEventDatabase.executor.execute(() -> insertChannel(model));
    }



}
