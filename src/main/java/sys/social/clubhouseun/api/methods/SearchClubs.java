/*
 * Sends the query as given, with no trimming or length check here, and returns the matching clubs,
 * each with its rules, as the clubs list of Response.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Club;

/** The clubs whose name or description holds the query. */
public class SearchClubs extends ApiRequest<SearchClubs.Response> {
    private final String query;

    public SearchClubs(String query) {
        super(Response.class);
        this.query = query;
    }

    public static class Response {
        public List<Club> clubs;
    }
}
