package sys.social.clubhouseun.api.model;

/**
 * A user in a room, with the user's place in it.
 */
public class ChannelUser extends User {
    public String firstName;
    public boolean isSpeaker;
    public boolean isModerator;
    public boolean isMuted;
    public boolean isNew;
    public boolean isFollowedBySpeaker;
}
