/*
 * Sends only the user id; the reply carries no data, just success or an error.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** Unblocks the user. */
public class UnBlock extends ApiRequest<EmptyResponse> {
    private final int user_id;

    public UnBlock(int userId) {
        super(EmptyResponse.class);
        this.user_id = userId;
    }
}
