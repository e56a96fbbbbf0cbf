/*
 * Sets the muted flag in the room with this channel code to the value passed; the reply carries no
 * data, only success or an error.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class SetMuted extends ApiRequest<EmptyResponse> {
    private final String channel;
    private final boolean muted;

    public SetMuted(String channel, boolean muted) {
        super(EmptyResponse.class);
        this.channel = channel;
        this.muted = muted;
    }
}
