/*
 * Describes one recorded-channel entry: a file path, the channel's JSON as raw bytes, the channel
 * id, a base state and the recording start time. There are no setters.
 */
package sys.social.clubhouseun.db.entity;

import java.util.Date;

public class RoomEventRow {

    private String filePath;
    private Integer channelId;
    private byte[] channelJson;
    private Integer baseState;
    private Date recordStart;

    /**
     * The argument order (path, JSON bytes, id, start, base state) is not the same as the field
     * order, so check positions when calling.
     */
    public RoomEventRow(String filePath, byte[] channelJson, Integer channelId, Date recordStart, Integer baseState) {
        this.channelJson = channelJson;
        this.channelId = channelId;
        this.recordStart = recordStart;
        this.filePath = filePath;
        this.baseState = baseState;
    }

    public Integer getBaseState() {
        return baseState;
    }

    public String getFilePath() {
        return filePath;
    }

    public Integer getChannelId() {
        return channelId;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public byte[] getChannelJson() {
        return channelJson;
    }

    public Date getRecordStart() {
        return recordStart;
    }
}
