/*
 * Posts user_id to follow. The answer carries nothing, so callers act on onSuccess alone.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** Follows the user. */
public class Follow extends ApiRequest<EmptyResponse> {
    private final int user_id;

    public Follow(int userId) {
        super(EmptyResponse.class);
        this.user_id = userId;
    }
}
