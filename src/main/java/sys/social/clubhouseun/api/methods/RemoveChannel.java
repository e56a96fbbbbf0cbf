/*
 * Sends both the room's code and its numeric id, each as given, and parses the answer as a
 * Channel; nothing here checks that they name the same room.
 */
package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Channel;

/** Ends the room for everyone in it. */
public class RemoveChannel extends ApiRequest<Channel> {
    private final String channel;
    private final int channel_id;

    public RemoveChannel(String channel, int channelId) {
        super(Channel.class);
        this.channel = channel;
        this.channel_id = channelId;
    }
}
