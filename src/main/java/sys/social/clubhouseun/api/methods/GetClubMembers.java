/*
 * Posts club_id, page_size and page to get_club_members. Each answer is one page of users with a
 * count, so a caller raises page to read further.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.FullUser;

/** A club's members, a page at a time; pages count from 1. */
public class GetClubMembers extends ApiRequest<GetClubMembers.Response> {
    private final int club_id;
    private final int page_size;
    private final int page;

    public GetClubMembers(int clubId, int pageSize, int page) {
        super(Response.class);
        this.club_id = clubId;
        this.page_size = pageSize;
        this.page = page;
    }

    public static class Response {
        public List<FullUser> users;
        public int count;
    }
}
