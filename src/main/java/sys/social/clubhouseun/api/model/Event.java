package sys.social.clubhouseun.api.model;

import java.util.Date;
import java.util.List;

/**
 * A scheduled room with its hosts and, if it belongs to one, its club.
 */
public class Event {
    public int eventId;
    public String name;
    public String description;
    public Date timeStart;
    public Club club;
    public boolean clubIsFollower;
    public List<FullUser> hosts;
    public boolean isMemberOnly;
    public boolean isExpired;
    /** The room's code once the event's room has started, else null or "". */
    public String channel;
    public String url;
    /** Ids of the hosts the signed-in user follows. */
    public List<Integer> followedHosts;

    public boolean isMyEvent(String userId) {
        if (hosts != null) {
            for (FullUser host : hosts) {
                if (String.valueOf(host.userId).equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasFollowAnyOfHosts() {
        return followedHosts != null && !followedHosts.isEmpty();
    }
}
