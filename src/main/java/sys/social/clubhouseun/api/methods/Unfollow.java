/*
 * Sends only the user's id; nothing comes back but success or an error, hence EmptyResponse.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** Stops following the user. */
public class Unfollow extends ApiRequest<EmptyResponse> {
    private final int user_id;

    public Unfollow(int userId) {
        super(EmptyResponse.class);
        this.user_id = userId;
    }
}
