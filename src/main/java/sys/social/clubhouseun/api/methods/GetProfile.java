package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.FullUser;

/** A user's profile, and whether the signed-in user follows them. */
public class GetProfile extends ApiRequest<GetProfile.Response> {
    private final int user_id;

    public GetProfile(int userId) {
        super(Response.class);
        this.user_id = userId;
    }

    public static class Response {
        public FullUser userProfile;
        public boolean isFollowing;
    }
}
