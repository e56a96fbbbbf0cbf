package sys.social.clubhouseun.service;

import android.app.Service;

import java.util.List;

import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.db.entity.RoomEvent;

/**
 * The room service the screens drive: the live room (VoiceService) or the replay of a recorded one
 * (SavedVoiceService). Each keeps the room and the user's place in it, and tells its listeners of
 * what happens there. What only one kind of room does has a plain default here.
 */
public abstract class PlaybackController extends Service {
    private static PlaybackController active;

    /** The room service that runs now, if any. */
    public static PlaybackController getInstance() {
        return active;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (active == this) {
            active = null;
        }
    }

    public abstract void syncListener(ChannelEventListener listener);

    public abstract List<RoomEvent> getEvents();

    public void addEvents(List<RoomEvent> events) {
    }

    public abstract boolean isHost();

    public abstract boolean isSpeaker();

    public abstract boolean isFinished();

    public boolean isBuffering() {
        return false;
    }

    public void onSeekStart() {
    }

    public void onSeekEnd() {
    }

    public void onEventsChanged() {
    }

    /** Leaves the room and ends the service. */
    public abstract void stop();

    public void pausePlayback() {
    }

    public void resumePlayback() {
    }

    public abstract void setChannel(Channel channel);

    public abstract Channel getChannel();

    public void resetState() {
    }

    public void onChannelEnded() {
    }

    public abstract void setMuted(boolean muted);

    public void restore(Channel channel, List<RoomEvent> events) {
    }

    public void rewind(int seconds) {
    }

    public void seekTo(int seconds) {
    }

    public void fastForward(int seconds) {
    }

    public boolean isMuted() {
        return false;
    }

    public boolean isHandRaised() {
        return false;
    }

    public void raiseHand() {
    }

    public void lowerHand() {
    }

    /** Starts recording the room. */
    public void startRecording() {
    }

    /** Stops recording the room. */
    public void stopRecording() {
    }
}
