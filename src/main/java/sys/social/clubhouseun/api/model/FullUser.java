package sys.social.clubhouseun.api.model;

/**
 * A user as profiles and user lists show one.
 */
public class FullUser extends User {
    public String bio;
    public String dsplayname;
    /** Minutes since the user was last active; null when unknown. */
    public Long last_active_minutes;
    public int numFollowers;
    public int numFollowing;
}
