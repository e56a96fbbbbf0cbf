/*
 * Stops following the club with this id; the reply carries no data, only success or an error.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class UnfollowClub extends ApiRequest<EmptyResponse> {
    private final int club_id;

    public UnfollowClub(int clubId) {
        super(EmptyResponse.class);
        this.club_id = clubId;
    }
}
