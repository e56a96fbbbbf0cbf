package sys.social.clubhouseun;

import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.core.AppComponent;

/**
 * Reads back the room a saved room was recorded in: the Channel JSON that openSavedRoom hands to
 * the replay service.
 */
public class ChannelLoader {

    public static Channel loadChannel(String channelJson) {
        return AppComponent.getInstance().getGson().fromJson(channelJson, Channel.class);
    }
}
