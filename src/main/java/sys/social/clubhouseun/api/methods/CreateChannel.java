package sys.social.clubhouseun.api.methods;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Channel;

/** Starts a room with this topic; the answer is the new room. */
public class CreateChannel extends ApiRequest<Channel> {
    private final boolean is_social_mode;
    private final boolean is_private;
    private final String topic;

    public CreateChannel(boolean isSocialMode, boolean isPrivate, String topic) {
        super(Channel.class);
        this.is_social_mode = isSocialMode;
        this.is_private = isPrivate;
        this.topic = topic;
    }
}
