/*
 * Sends the query unchanged and returns the matching users as FullUser entries, with bio and
 * follower counts, in the users list of Response.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.FullUser;

/** The users whose name or username holds the query. */
public class SearchPeople extends ApiRequest<SearchPeople.Response> {
    private final String query;

    public SearchPeople(String query) {
        super(Response.class);
        this.query = query;
    }

    public static class Response {
        public List<FullUser> users;
    }
}
