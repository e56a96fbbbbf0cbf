/*
 * Posts an empty body to get_interests and reads back the topics list as RegTopic entries.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.RegTopic;

public class GetInterests extends ApiRequest<GetInterests.Response> {

    public GetInterests() {
        super(Response.class);
    }

    public static class Response {
        public List<RegTopic> topics;
    }
}
