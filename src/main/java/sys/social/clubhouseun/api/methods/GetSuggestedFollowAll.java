/*
 * Builds a request for one page of suggested users to follow; the constructor values are stored
 * unchanged, with no range checks, and the answer comes back as Response.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.FullUser;

/** Suggested people to follow, a page at a time; pages count from 0. */
public class GetSuggestedFollowAll extends ApiRequest<GetSuggestedFollowAll.Response> {
    private final boolean in_onboarding;
    private final int page_size;
    private final int page;

    public GetSuggestedFollowAll(boolean inOnboarding, int pageSize, int page) {
        super(Response.class);
        this.in_onboarding = inOnboarding;
        this.page_size = pageSize;
        this.page = page;
    }

    public static class Response {
        public List<FullUser> users;
    }
}
