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

    void onMessageRead(Integer num);

    void onMessageDeleted(Integer num);

    void onTextReceived(String audioUrl, int duration);

    void onPinChanged(Integer num, boolean is_pinned);

    void onSyncStarted();

    void onSyncFinished();

    void onProgressUpdated(int playback_time, long current_time);

    void onMuteChanged(int status);

    void onDisconnected();

    void onError();

    void onStatusChanged(int previous_status, boolean is_visible);
    void onTimeUpdated(long time);
    void onDurationUpdated(long duration);

    void onRoleChanged(int role);

    void onKicked(int my_id);
    void onUserUpdated(ChannelUser user);
    void onUserLeft(int user_id);
    void onUserJoined(int user_id);
    void onChannelUpdated(Channel channel);
    void onUsersAdded(List<Integer> user_ids);
}
