/*
 * Posts the changed event to edit_event. club_id and event_id are strings here, while user_ids are
 * integers. With Gson's default settings a null club_id is left out of the body rather than sent
 * as null.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** Changes an event; the start time is in epoch seconds, the club id is null for none. */
public class EditEvent extends ApiRequest<EmptyResponse> {
    private final List<Integer> user_ids;
    private final String description;
    private final long time_start_epoch;
    private final String name;
    private final String club_id;
    private final boolean is_member_only;
    private final String event_id;

    public EditEvent(List<Integer> userIds, String description, long timeStartEpoch, String name,
                     String clubId, boolean isMemberOnly, String eventId) {
        super(EmptyResponse.class);
        this.user_ids = userIds;
        this.description = description;
        this.time_start_epoch = timeStartEpoch;
        this.name = name;
        this.club_id = clubId;
        this.is_member_only = isMemberOnly;
        this.event_id = eventId;
    }
}
