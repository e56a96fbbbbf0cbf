package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;

/** The signed-in user's own state: how many invites to the app are left. */
public class Me extends ApiRequest<Me.Response> {

    public Me() {
        super(Response.class);
    }

    public static class Response {
        public int num_invites;
    }
}
