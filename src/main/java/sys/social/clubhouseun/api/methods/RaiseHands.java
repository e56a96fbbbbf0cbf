/*
 * Sends a channel code with the raise_hands flag as given, true or false; the reply carries no
 * data, only success or an error.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class RaiseHands extends ApiRequest<EmptyResponse> {
    private final String channel;
    private final boolean raise_hands;

    public RaiseHands(String channel, boolean raiseHands) {
        super(EmptyResponse.class);
        this.channel = channel;
        this.raise_hands = raiseHands;
    }
}
