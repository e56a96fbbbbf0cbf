/*
 * Asks to invite the user with this id into the room with this channel code; the reply carries no
 * data.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class InviteToRoom extends ApiRequest<EmptyResponse> {
    private final String channel;
    private final int user_id;

    public InviteToRoom(String channel, int userId) {
        super(EmptyResponse.class);
        this.channel = channel;
        this.user_id = userId;
    }
}
