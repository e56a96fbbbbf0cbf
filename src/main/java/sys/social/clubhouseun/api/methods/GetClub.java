/*
 * Posts club_id to get_club. The answer wraps the club together with is_member and is_follower
 * flags for the account making the call.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Club;

public class GetClub extends ApiRequest<GetClub.Response> {
    private final int club_id;

    public GetClub(int clubId) {
        super(Response.class);
        this.club_id = clubId;
    }

    public static class Response {
        public Club club;
        public boolean is_member;
        public boolean is_follower;
    }
}
