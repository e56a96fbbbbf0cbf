/*
 * Posts club_id to follow_club. As with Follow, only success or an ApiError comes back.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class FollowClub extends ApiRequest<EmptyResponse> {
    private final int club_id;

    public FollowClub(int clubId) {
        super(EmptyResponse.class);
        this.club_id = clubId;
    }
}
