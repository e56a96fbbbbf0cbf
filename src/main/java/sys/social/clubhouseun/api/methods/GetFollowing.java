package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Club;
import sys.social.clubhouseun.api.model.FullUser;

/**
 * Whom the user follows, with the clubs they follow, a page at a time; pages count from 1 and
 * count is the total.
 */
public class GetFollowing extends ApiRequest<GetFollowing.Response> {
    private final int user_id;
    private final int page_size;
    private final int page;

    public GetFollowing(int userId, int pageSize, int page) {
        super(Response.class);
        this.user_id = userId;
        this.page_size = pageSize;
        this.page = page;
    }

    public static class Response {
        public List<FullUser> users;
        public int count;
        public List<Club> clubs;
    }
}
