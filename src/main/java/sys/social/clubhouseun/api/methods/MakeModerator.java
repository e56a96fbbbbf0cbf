/*
 * Asks to make the user with this id a moderator of the given room; the reply holds no data.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class MakeModerator extends ApiRequest<EmptyResponse> {
    private final int user_id;
    private final String channel;

    public MakeModerator(int userId, String channel) {
        super(EmptyResponse.class);
        this.user_id = userId;
        this.channel = channel;
    }
}
