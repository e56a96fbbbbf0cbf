package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Channel;

/** The live rooms whose topic or club name holds the query. */
public class SearchChannels extends ApiRequest<SearchChannels.Response> {
    private final String query;

    public SearchChannels(String query) {
        super(Response.class);
        this.query = query;
    }

    public static class Response {
        public List<Channel> channels;
    }
}
