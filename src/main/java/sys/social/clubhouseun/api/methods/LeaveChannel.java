/*
 * Leaves the room named by its channel code; nothing comes back but success or an error.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.core.EmptyResponse;

public class LeaveChannel extends ApiRequest<EmptyResponse> {
    private final String channel;

    public LeaveChannel(String channel) {
        super(EmptyResponse.class);
        this.channel = channel;
    }
}
