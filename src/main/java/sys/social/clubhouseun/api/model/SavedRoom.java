package sys.social.clubhouseun.api.model;

/**
 * A recorded room: its audio file, the room as it was when recording started, and that start in
 * epoch milliseconds.
 */
public class SavedRoom {
    public final String channelFilePath;
    public final Channel channel;
    public final long recordStart;

    public SavedRoom(String channelFilePath, Channel channel, long recordStart) {
        this.channelFilePath = channelFilePath;
        this.channel = channel;
        this.recordStart = recordStart;
    }
}
