package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.FullUser;

/**
 * The user's followers, a page at a time; pages count from 1 and count is the total.
 */
public class GetFollowers extends ApiRequest<GetFollowers.Response> {
    private final int user_id;
    private final int page_size;
    private final int page;

    public GetFollowers(int userId, int pageSize, int page) {
        super(Response.class);
        this.user_id = userId;
        this.page_size = pageSize;
        this.page = page;
    }

    public static class Response {
        public List<FullUser> users;
        public int count;
    }
}
