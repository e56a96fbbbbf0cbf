package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Notification;

/**
 * The user's notifications, newest first, a page at a time; pages count from 1 and count is the
 * total.
 */
public class GetNotifications extends ApiRequest<GetNotifications.Response> {
    private final int user_id;
    private final int page_size;
    private final int page;

    public GetNotifications(int userId, int pageSize, int page) {
        super(Response.class);
        this.user_id = userId;
        this.page_size = pageSize;
        this.page = page;
    }

    public static class Response {
        public List<Notification> notifications;
        public int count;
    }
}
