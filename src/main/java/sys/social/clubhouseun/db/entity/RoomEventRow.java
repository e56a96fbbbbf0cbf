package sys.social.clubhouseun.db.entity;

import java.util.Date;

public class RoomEventRow {

    private String channel;
    private Integer channelId;
    private byte[] message;
    private Integer userId;
    private Date timestamp;

    /**
     * Stores the array and Date as given, without copying. The getters return the same objects, so
     * changes made by the caller show through.
     */
    public RoomEventRow(String channel, byte[] message, Integer channelId, Date timestamp, Integer userId) {
        this.message = message;
        this.channelId = channelId;
        this.timestamp = timestamp;
        this.channel = channel;
        this.userId = userId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getChannel() {
        return channel;
    }

    public Integer getChannelId() {
        return channelId;
    }

    public byte[] getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
