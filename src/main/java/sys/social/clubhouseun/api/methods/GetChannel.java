/*
 * Fetches one room by its channel code from get_channel. The answer parses straight into Channel.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Channel;

public class GetChannel extends ApiRequest<Channel> {
    private final String channel;

    public GetChannel(String channel) {
        super(Channel.class);
        this.channel = channel;
    }
}
