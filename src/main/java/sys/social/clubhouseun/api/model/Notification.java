package sys.social.clubhouseun.api.model;

import java.util.Date;

/**
 * A notification the server made for the user. Types 3 and 9 are about a room (channel).
 */
public class Notification {
    public int notificationId;
    public int type;
    public String message;
    public String channel;
    public boolean inUnread;
    public Date timeCreated;
    public FullUser userProfile;
}
