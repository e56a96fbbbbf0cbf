package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

/** Accepts the speaker invite of the user with this id. */
public class AcceptSpeakerInvite extends ApiRequest<EmptyResponse> {
    private final String channel;
    private final int user_id;

    public AcceptSpeakerInvite(String channel, int userId) {
        super(EmptyResponse.class);
        this.channel = channel;
        this.user_id = userId;
    }
}
