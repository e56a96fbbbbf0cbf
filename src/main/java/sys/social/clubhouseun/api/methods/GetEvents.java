/*
 * Posts no fields to get_events. The answer's events list stays null rather than empty if that key
 * is missing.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Event;

/** The upcoming events. */
public class GetEvents extends ApiRequest<GetEvents.Response> {

    public GetEvents() {
        super(Response.class);
    }

    public static class Response {
        public List<Event> events;
    }
}
