/*
 * Posts the event to create_event, with user_ids sent as a JSON array of ids and the start time as
 * a long. The answer is empty.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** Schedules an event; the start time is in epoch seconds. */
public class CreateEvent extends ApiRequest<EmptyResponse> {
    private final List<Integer> user_ids;
    private final String description;
    private final long time_start_epoch;
    private final String name;

    public CreateEvent(List<Integer> userIds, String description, long timeStartEpoch, String name) {
        super(EmptyResponse.class);
        this.user_ids = userIds;
        this.description = description;
        this.time_start_epoch = timeStartEpoch;
        this.name = name;
    }
}
