/*
 * Follows every id in user_ids with one call to follow_multiple. The list is sent as a JSON array.
 */
package sys.social.clubhouseun.api.methods;

import java.util.List;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class FollowMultiple extends ApiRequest<EmptyResponse> {
    private final List<Integer> user_ids;

    public FollowMultiple(List<Integer> userIds) {
        super(EmptyResponse.class);
        this.user_ids = userIds;
    }
}
