package sys.social.clubhouseun.service;

import java.util.List;

import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.api.model.ChannelUser;

/**
 * Callbacks for channel connection, playback and member events. Every method is abstract, so
 * each implementer must supply all of them, even ones it ignores.
 */
public interface ChannelEventListener {
    void onConnected();

    void onReconnecting();

    void onSpeakerAdded(Integer userId);

    void onSpeakerRemoved(Integer userId);

    void onSpeakerInvited(String fromName, int fromUserId);

    void onModeratorChanged(Integer userId, boolean isModerator);

    void onPlaybackStopped();

    void onChannelEnded();

    void onProgressUpdated(int channelId, long time);

    void onUserLeft(int userId);

    void onChannelNotice();

    void onError();

    void onStatusChanged(int userId, boolean isMuted);
    void onTimeUpdated(long time);
    void onPositionUpdated(long position);

    void onHandRaised(int userId);

    void onKicked(int my_id);
    void onUserUpdated(ChannelUser user);
    void onHandraiseSettingChanged(int user_id);
    void onUserJoined(int user_id);
    void onChannelUpdated(Channel channel);
    void onSpeakingUsersChanged(List<Integer> user_ids);
}
