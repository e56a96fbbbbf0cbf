package sys.social.clubhouseun.api.model;

import java.util.Objects;

/**
 * A contact already on the service, suggested to follow; equal when the user ids are.
 */
public class FollowSuggestion {
    public long user_id;
    public String name;
    public String photo_url;

    @Override
    public boolean equals(Object o) {
        return o instanceof FollowSuggestion && ((FollowSuggestion) o).user_id == user_id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(user_id);
    }
}
