package sys.social.clubhouseun.api.model;

import java.util.Date;
import java.util.List;

/**
 * A room: its code (channel), its users with their places, and its club, if any.
 */
public class Channel {
    public String channel;
    public int channelId;
    public String topic;
    public String url;
    public List<ChannelUser> users;
    public Club club;
    /** 0 when the club is given only through club. */
    public int club_id;
    public String club_name;
    public boolean isHandraiseEnabled;
    public boolean isSocialMode;
    public int numAll;
    public int numSpeakers;
    public Date created_at;
    public Date update_at;
}
