/*
 * Joins the room named by its channel code; the answer is parsed as a Channel.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Channel;

public class JoinChannel extends ApiRequest<Channel> {
    private final String channel;

    public JoinChannel(String channel) {
        super(Channel.class);
        this.channel = channel;
    }
}
