package sys.social.clubhouseun.service;

import java.util.List;

import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.api.model.ChannelUser;

/**
 * Callbacks for channel connection, sync, playback and member events. Every method is abstract, so
 * each implementer must supply all of them, even ones it ignores.
 */
public interface ChannelEventListener {
    void onConnected();

    void onReconnecting();

    void onMessageRead(Integer userId);

    void onMessageDeleted(Integer userId);

    void onTextReceived(String fromName, int fromUserId);

    void onPinChanged(Integer userId, boolean isModerator);

    void onSyncStarted();

    void onSyncFinished();

    void onProgressUpdated(int channelId, long time);

    void onMuteChanged(int userId);

    void onDisconnected();

    void onError();

    void onStatusChanged(int userId, boolean isMuted);
    void onTimeUpdated(long time);
    void onDurationUpdated(long duration);

    void onRoleChanged(int userId);

    void onKicked(int my_id);
    void onUserUpdated(ChannelUser user);
    void onUserLeft(int user_id);
    void onUserJoined(int user_id);
    void onChannelUpdated(Channel channel);
    void onUsersAdded(List<Integer> user_ids);
}
