package sys.social.clubhouseun.api.model;

import java.io.Serializable;

/**
 * The fields every kind of user shares: in rooms (ChannelUser) and in profiles and lists
 * (FullUser).
 */
public class User implements Serializable {
    public int userId;
    public String name;
    public String username;
    public String photoUrl;
}
