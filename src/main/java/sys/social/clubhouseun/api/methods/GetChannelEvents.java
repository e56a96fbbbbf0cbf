package sys.social.clubhouseun.api.methods;

import com.google.gson.JsonObject;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;

/** The room's action messages after the one numbered after; each carries its number as "id". */
public class GetChannelEvents extends ApiRequest<GetChannelEvents.Response> {
    private final String channel;
    private final int after;

    public GetChannelEvents(String channel, int after) {
        super(Response.class);
        this.channel = channel;
        this.after = after;
    }

    public static class Response {
        public List<JsonObject> events;
    }
}
