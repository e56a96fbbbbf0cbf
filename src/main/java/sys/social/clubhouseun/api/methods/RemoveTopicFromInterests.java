/*
 * Removes a topic by its id from the set of interests that clubId picks out; the reply carries no
 * data, only success or an error.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** The club id 0 means the user's own interests. */
public class RemoveTopicFromInterests extends ApiRequest<EmptyResponse> {
    private final int club_id;
    private final int topic_id;

    public RemoveTopicFromInterests(int clubId, int topicId) {
        super(EmptyResponse.class);
        this.club_id = clubId;
        this.topic_id = topicId;
    }
}
