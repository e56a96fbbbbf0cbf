/*
 * Holds one event from a voice channel: the action name, the raw JSON message, the channel name
 * and id, when it happened, and the user id. Nothing can be changed after construction, because
 * only getters exist.
 */
package sys.social.clubhouseun.db.entity;

import com.google.gson.JsonObject;

import java.util.Date;

public class RoomEvent {

    // Fields corresponding to columns in the room_events_table
    private Date timestamp = new Date();
    private JsonObject message;
    private String channel;
    private Integer channelId;
    private String action;
    private Integer userId;

    /**
     * Parameter order differs from field order. Action comes first and the user id comes last.
     */
    public RoomEvent(String action, JsonObject message, String channel, Integer channelId, Date timestamp, Integer userId) {
        this.message = message;
        this.channel = channel;
        this.channelId = channelId;
        this.timestamp = timestamp;
        this.action = action;
        this.userId = userId;
    }

    // Getters

    public String getAction() {
        return action;
    }

    public String getChannel() {
        return channel;
    }

    public Integer getChannelId() {
        return channelId;
    }

    /**
     * Returns the stored JsonObject itself, so any changes a caller makes to it are visible to
     * every other holder of this event.
     */
    public JsonObject getMessage() {
        return message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Integer getUserId() {
        return userId;
    }
}
