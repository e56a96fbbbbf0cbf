/*
 * Replays a saved room recording as a started foreground service, pairing audio from a MediaPlayer
 * with the room's recorded events. onStartCommand reads the channel id, media path and start time
 * from the intent, loads the channel, starts the five-minute progress tick, shows the notification
 * and calls load(), which prepares the player. Queued events are released by eventTask once the
 * playback time reaches their timestamps, and the handle methods update channel.users on the main
 * thread and notify every registered listener. restore() instead applies events silently and then
 * resyncs listeners in one pass. Seek, rewind and fast-forward clear the queue, stop both tasks
 * and leave playback paused.
 */
package sys.social.clubhouseun.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.ChannelLoader;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.api.model.ChannelUser;
import sys.social.clubhouseun.core.AppComponent;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.db.entity.RoomEvent;
import sys.social.clubhouseun.notification.NotificationHandlerBroadcastReceiver;

public class SavedVoiceService extends PlaybackController {
    /**
     * Static so listeners can register before the service exists and stay registered across
     * service instances.
     */
    private static final ArrayList<ChannelEventListener> listeners = new ArrayList<ChannelEventListener>();

    /**
     * Duplicates are ignored. If a service is running, the new listener at once receives the
     * current channel through syncListener.
     */
    public static void addListener(ChannelEventListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);

        if (getInstance()!=null) getInstance().syncListener(listener);
    }

    /**
     * Sends only the channel; channel is null until onStartCommand has loaded it.
     */
    @Override
    public void syncListener(ChannelEventListener listener) {
        listener.onChannelUpdated(channel);
    }
    private String path;
    private Channel channel;
    private boolean moderator, speaker;
    private MediaPlayer player;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance() returns null whenever no service
     * is alive.
     */
    private static SavedVoiceService instance = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishing the instance here lets addListener sync new listeners while the service runs.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // stop() runs while instance is still set and releases the player before the service goes
        // away.
        stop();
        super.onDestroy();
        instance = null;
    }


    /**
     * Pending recorded events, consumed from the head by eventTask. Only the first entry is
     * checked each time, so entries must be in ascending timestamp order.
     */
    List<RoomEvent> events = new ArrayList<>();

    @Override
    public List<RoomEvent> getEvents() {
        return null;
    }

    @Override
    public void addEvents(List<RoomEvent> events) {
        // Only an empty list starts the scheduler, because a non-empty list means an eventTask is
        // already posted.
        if (this.events.size() == 0) {
            this.events.addAll(events);
            startEventScheduler();
        } else {
            this.events.addAll(events);
        }
    }

    /**
     * Removes any pending tick first so two chains of periodicTask never run at once, then fires
     * one tick immediately.
     */
    void startPeriodicTask() {
        stopPeriodicTask();
        periodicTask.run();
    }

    /**
     * Clears any posted eventTask before running it, so a single chain of event checks exists.
     */
    void startEventScheduler() {
        stopEventScheduler();
        eventTask.run();
    }

    void stopPeriodicTask() {
        timerHandler.removeCallbacks(periodicTask);
    }

    void stopEventScheduler() {
        eventHandler.removeCallbacks(eventTask);
    }

    private boolean paused = false;

    public static PlaybackController getInstance() {
        return instance;
    }

    /**
     * Created without a looper argument, so it uses the looper of the thread that builds the
     * service.
     */
    Handler timerHandler = new Handler();
    /**
     * Player position in milliseconds, refreshed once a second by the poller set up in prepare().
     * startOffset plus elapsed gives the time compared against event timestamps.
     */
    private long elapsed;

    @Override
    public boolean isHost() {
        return moderator;
    }

    @Override
    public boolean isSpeaker() {
        return speaker;
    }

    /**
     * Makes the first tick after a start, pause or seek come 30 seconds early; it is reset by
     * every call that stops the tick.
     */
    private boolean firstInterval = true;

    /**
     * Reports progress and reschedules itself. The first delay is 300000 − 30000 = 270000 ms, and
     * each later delay is 300000 ms.
     */
    Runnable periodicTask = new Runnable() {

        @Override
        public void run() {
            notifyTick(channel.channelId);
            timerHandler.postDelayed(periodicTask, firstInterval ? TimeUnit.MINUTES.toMillis(5) - TimeUnit.SECONDS.toMillis(30) : TimeUnit.MINUTES.toMillis(5));
            firstInterval = false;
        }
    };
    /**
     * The room time at which playback starts, taken from the intent's "time" extra; it defaults to
     * 0.
     */
    private long startOffset = 0;

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public boolean isBuffering() {
        return false;
    }

    @Override
    public void onSeekStart() {

    }

    @Override
    public void onSeekEnd() {

    }

    @Override
    public void onEventsChanged() {

    }

    /**
     * Progress value sent with each tick. It starts at startOffset and grows by 300000 ms per
     * tick.
     */
    private long checkpoint = 0;

    /**
     * Bound to the main looper, so every listener callback posted here runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void stop() {
        // Release the player and null it so the one-second poller stops reading a released
        // instance. A second stop, before the service is gone, finds it null and does nothing.
        if (player == null) {
            return;
        }
        // Ends the service before the player is torn down. Listener notification is posted, so
        // onPlaybackStopped arrives after any callbacks already queued on the main thread.
        stopSelf();
        player.stop();
        player.release();
        player = null;
        stopPeriodicTask();
        stopEventScheduler();
        mainHandler.post(() -> {
            for (ChannelEventListener listener : listeners) {
                listener.onPlaybackStopped();
            }
        });
    }

    /**
     * Reads player without a null check, so this is only reached while a player exists.
     */
    @Override
    public void pausePlayback() {
        paused = true;
        // The next tick after a resume then comes 270000 ms later instead of 300000.
        firstInterval = true;
        stopPeriodicTask();
        stopEventScheduler();
        player.pause();
    }

    /**
     * Pushes the full current state to every listener, then restarts or keeps the player stopped
     * according to paused.
     */
    public void notifyAllState() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelEventListener listener : listeners) {
                    listener.onChannelUpdated(channel);
                    listener.onConnected();
                    listener.onReconnecting();
                }
                // Moves the tick counter to the current room time, so the next onProgressUpdated
                // reports where playback actually is.
                checkpoint = startOffset + elapsed;
                if (paused)
                    pausePlayback();
                else
                    resumePlayback();
            }
        });
    }

    /**
     * Recomputes this user's roles from the new channel. Both flags stay false when the session
     * user is not in the user list.
     */
    @Override
    public void setChannel(Channel channel) {
        this.channel = channel;
        moderator = false;
        speaker = false;
        List<ChannelUser> users = channel.users;
        // Integer.parseInt throws NumberFormatException if the session id is not numeric.
        int id = Integer.parseInt(Session.getInstance().getUserID());
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).userId == id) {
                moderator = users.get(i).isModerator;
                speaker = users.get(i).isSpeaker;
                break;
            }
        }
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public void resetState() {

    }

    @Override
    public void onChannelEnded() {

    }

    @Override
    public void setMuted(boolean value) {

    }

    /**
     * Replays every given event into the channel without callbacks, then sends one full state
     * sync. notifyAllState also resumes playback unless paused is set.
     */
    @Override
    public void restore(Channel channel, List<RoomEvent> events) {
        setChannel(channel);
        for (int i = 0; i < events.size(); i++) {
            applyAction(events.get(i).getMessage());
        }
        notifyAllState();
    }

    /**
     * Like timerHandler, tied to the constructing thread's looper.
     */
    Handler eventHandler = new Handler();

    /**
     * Releases events whose time has come. With startOffset 1000000, elapsed 20000 and the next
     * event at 1050000, it waits 1050000 − 1020000 = 30000 ms. Each due event is dispatched and
     * removed, and the task reposts with no delay, so several events at the same time are released
     * one after another.
     */
    Runnable eventTask = new Runnable() {

        @Override
        public void run() {
            if (events.size() == 0) {
                stopEventScheduler();
            } else {
                if ((elapsed + startOffset) >= events.get(0).getTimestamp().getTime()) {
                    dispatchAction(events.get(0).getMessage());
                    events.remove(0);
                    // The zero delay runs the next check after other queued work rather than
                    // recursing.
                    eventHandler.postDelayed(eventTask, 0);
                } else {
                    eventHandler.postDelayed(eventTask, events.get(0).getTimestamp().getTime() - (elapsed + startOffset));
                }
            }
        }
    };

    /**
     * Routes a recorded event to its handler by its "action" string; actions not listed are
     * ignored. Most handlers drop events whose "channel" field differs from the current channel.
     */
    private void dispatchAction(JsonObject object) {
        switch (object.get("action").getAsString()) {
            case "make_moderator":
                handleModeratorChange(object, true);
                break;
            case "remove_speaker":
            case "uninvite_speaker":
                handleRemoveSpeaker(object);
                break;
            case "speaking_users":
                handleSpeakingUsers(object);
                break;
            case "add_speaker":
                handleAddSpeaker(object);
                break;
            case "leave_channel":
                handleLeaveChannel(object);
                break;
            case "user_mute":
                handleUserMute(object);
                break;
            case "end_channel":
                handleEndChannel(object);
                break;
            case "join_channel":
                handleJoinChannel(object);
                break;
            case "reject_new_channel_invite":
            case "mute_speaker":
            case "invite_to_new_channel":
            case "cancel_new_channel_invite":
            case "make_channel_public":
            case "reject_speaker_invite":
            case "make_channel_social":
            case "accept_new_channel_invite":
            case "reject_welcome_channel":
            case "remove_from_channel":
                handleChannelNotice(object);
                break;
        }
    }

    /**
     * Mirrors dispatchAction but changes channel.users directly, so a batch can be replayed before
     * a single sync. A user id that is not in the list leaves the channel unchanged.
     */
    private void applyAction(JsonObject object) {
        //Do not dispatch any notification here, we'll manually sync later
        switch (object.get("action").getAsString()) {
            case "make_moderator":
                int id = object.get("user_id").getAsInt();
                for (int i = 0; i < channel.users.size(); i++) {
                    ChannelUser user = channel.users.get(i);
                    if (user.userId == id) {
                        user.isModerator = true;
                        break;
                    }
                }
                break;
            case "remove_speaker":
            case "uninvite_speaker":
                // When the event has no user_id, it refers to the session user.
                id = object.has("user_id") ? object.get("user_id").getAsInt() : Integer.parseInt(Session.getInstance().getUserID());
                for (int i = 0; i < channel.users.size(); i++) {
                    ChannelUser user = channel.users.get(i);
                    if (user.userId == id) {
                        user.isSpeaker = false;
                        user.isModerator = false;
                        break;
                    }
                }
                break;
            case "add_speaker":
                JsonObject o = object.getAsJsonObject("user_profile");
                //Here, we simulate adding a user and then, find what we were originally looking for
                ChannelUser newSpeaker = AppComponent.getInstance().getGson().fromJson(o, ChannelUser.class);
                for (int i = 0; i < channel.users.size(); i++) {
                    ChannelUser user = channel.users.get(i);
                    if (user.userId == newSpeaker.userId) {
                        user.isSpeaker = true;
                        break;
                    }
                }
                break;
            case "leave_channel":
                id = object.get("user_id").getAsInt();
                for (int i = 0; i < channel.users.size(); i++) {
                    ChannelUser user = channel.users.get(i);
                    if (user.userId == id) {
                        // Breaking right after the removal keeps the index loop from reading past
                        // the shifted list.
                        channel.users.remove(user);
                        break;
                    }
                }
                break;
            case "user_mute":
                id = object.get("uid").getAsInt();
                boolean muted = object.get("muted").getAsBoolean();
                for (int i = 0; i < channel.users.size(); i++) {
                    ChannelUser user = channel.users.get(i);
                    if (user.userId == id) {
                        user.isMuted = muted;
                        break;
                    }
                }
                break;
            case "join_channel":
                o = object.getAsJsonObject("user_profile");
                //Here, we simulate adding a user and then, add it to the channel
                ChannelUser newUser = AppComponent.getInstance().getGson().fromJson(o, ChannelUser.class);
                channel.users.add(newUser);
                break;
        }
    }

    /**
     * Listeners first get the channel, then the player is prepared.
     */
    private void load() {
        for (ChannelEventListener listener : listeners) {
            listener.onChannelUpdated(channel);
        }
        try {
            // If preparing fails with IOException, the error is printed and stop() releases the
            // player that prepare() created and ends the service.
            prepare(path);
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Listeners receive the checkpoint before it advances. With startOffset 60000, the first tick
     * reports 60000 and the next reports 360000.
     */
    private void notifyTick(int channelId) {
        for (ChannelEventListener listener : listeners) {
            listener.onProgressUpdated(channelId, checkpoint);
        }
        checkpoint += TimeUnit.MINUTES.toMillis(5);
    }

    /**
     * Moves back by seconds × 1000 ms and leaves playback paused with the event queue emptied.
     * Elapsed 20000 and rewind 10 give elapsed 10000, which seeks to the current position minus
     * 10000. Elapsed 8000 and rewind 10 give −2000, so the else branch seeks to 0.
     */
    @Override
    public void rewind(int seconds) {
        firstInterval = true;
        elapsed -= seconds * 1000;
        events.clear();
        stopPeriodicTask();
        stopEventScheduler();
        int position = player.getCurrentPosition();
        // The branch is chosen on the adjusted elapsed, but the seek target comes from the
        // player's live position.
        if (elapsed > 0) {
            player.seekTo(position - (seconds * 1000));
            player.pause();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ChannelEventListener listener : listeners) {
                        listener.onError();
                        listener.onTimeUpdated(startOffset + elapsed);
                    }
                }
            });
        } else {
            // Clamps at the start of the recording so elapsed never stays negative.
            player.seekTo(0);
            player.pause();
            elapsed = 0;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ChannelEventListener listener : listeners) {
                        listener.onError();
                        listener.onTimeUpdated(startOffset);
                    }
                }
            });
        }

    }

    /**
     * Starts playback and sends each listener the channel and the media duration in ms.
     */
    private void onPrepared(MediaPlayer mp) {
        mp.start();
        for (ChannelEventListener listener : listeners) {
            listener.onChannelUpdated(channel);
            listener.onUserJoined(player.getDuration());
        }
    }

    /**
     * Resets the tick counter to the start time and rewinds to the beginning. seekTo leaves the
     * player paused there.
     */
    private void onCompletion(MediaPlayer mp) {
        checkpoint = startOffset;
        for (ChannelEventListener listener : listeners) {
            listener.onConnected();
        }
        seekTo(0);
    }

    /**
     * Replaces any existing player and starts a one-second position poller bound to the new
     * instance. The blocking prepare() call comes last, after the listeners are set.
     */
    public void prepare(String path) throws IOException {
        Uri uri = Uri.parse(path);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getApplicationContext(), uri);
        retriever.release();
        // The old player is released before the reference is reassigned, so its poller sees a
        // different player and stops.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setDataSource(path);
        player.setLooping(false);
        player.setVolume(100f, 100f);
        player.setOnPreparedListener(mp -> onPrepared(mp));
        player.setOnCompletionListener(mp -> onCompletion(mp));
        // Polls the player position on the main thread every second and publishes it as elapsed.
        // The task reschedules itself until this player is stopped or replaced.
        MediaPlayer polled = player;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (player == polled) {
                    elapsed = player.getCurrentPosition();
                    for (ChannelEventListener listener : listeners) {
                        listener.onPositionUpdated(elapsed);
                    }
                    handler.postDelayed(this, TimeUnit.SECONDS.toMillis(1));
                }
            }
        });
        // Synchronous prepare; errors reach the caller as IOException.
        player.prepare();
    }

    /**
     * Sets the flag first so a later notifyAllState keeps playing, then restarts the tick and the
     * event check before starting audio.
     */
    @Override
    public void resumePlayback() {
        paused = false;
        startPeriodicTask();
        startEventScheduler();
        player.start();
    }

    /**
     * Ignores events for other channels. Parsing happens on the calling thread, while the list
     * change and the onSpeakerAdded callbacks run on the main thread.
     */
    private void handleAddSpeaker(JsonObject object) {
        if (!object.get("channel").getAsString().equals(channel.channel)) return;
        JsonObject o = object.getAsJsonObject("user_profile");
        ChannelUser newSpeaker = AppComponent.getInstance().getGson().fromJson(o, ChannelUser.class);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelUser user : channel.users) {
                    if (user.userId == newSpeaker.userId) {
                        user.isSpeaker = true;
                        break;
                    }
                }
                for (ChannelEventListener listener : listeners) {
                    listener.onSpeakerAdded(newSpeaker.userId);
                }
            }
        });

    }

    /**
     * Takes a position in seconds, converted to milliseconds for both elapsed and the player.
     * Listeners get the new room time, startOffset plus the seek position.
     */
    @Override
    public void seekTo(int seconds) {
        firstInterval = true;
        elapsed = seconds * 1000;
        events.clear();
        stopPeriodicTask();
        stopEventScheduler();
        player.seekTo(seconds * 1000);
        player.pause();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelEventListener listener : listeners) {
                    listener.onError();
                    listener.onTimeUpdated(startOffset + seconds * 1000);
                }
            }
        });
    }

    /**
     * Moves forward by seconds × 1000 ms and leaves playback paused with the event queue emptied.
     */
    @Override
    public void fastForward(int seconds) {
        firstInterval = true;
        elapsed += seconds * 1000;
        events.clear();
        stopPeriodicTask();
        stopEventScheduler();
        int position = player.getCurrentPosition();
        // Clamps to the end. With position 55000, duration 60000 and 10 seconds, 65000 exceeds
        // 60000, so it seeks to 60000, while elapsed still grew by the full 10000 until the poller
        // next reads the player.
        if (position + (seconds * 1000) <= player.getDuration()) {
            player.seekTo(position + (seconds * 1000));
        } else {
            player.seekTo(player.getDuration());
        }
        player.pause();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelEventListener listener : listeners) {
                    listener.onError();
                    listener.onTimeUpdated(startOffset + elapsed);
                }
            }
        });
    }

    /**
     * The local moderator flag changes at once, and the matching user entry changes inside the
     * main-thread post before listeners are told.
     */
    private void handleModeratorChange(JsonObject object, boolean newState) {
        if (!object.get("channel").getAsString().equals(channel.channel)) return;
        int userId = object.get("user_id").getAsInt();
        // Compared as strings, since the session stores its id as text.
        if (Session.getInstance().getUserID().equals(String.valueOf(userId))) {
            moderator = newState;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelUser user : channel.users) {
                    if (user.userId == userId) {
                        user.isModerator = newState;
                        break;
                    }
                }
                for (ChannelEventListener listener : listeners) {
                    listener.onModeratorChanged(userId, newState);
                }
            }
        });
    }

    /**
     * onChannelEnded is posted before stop() posts onPlaybackStopped, and the main handler runs
     * them in that order.
     */
    private void handleEndChannel(JsonObject object) {
        if (!object.get("channel").getAsString().equals(channel.channel)) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelEventListener listener : listeners) {
                    listener.onChannelEnded();
                }
            }
        });
        stop();
    }

    /**
     * The channel check only applies when the field is present. A missing user_id means the
     * session user.
     */
    private void handleRemoveSpeaker(JsonObject object) {
        if (object.has("channel") && !object.get("channel").getAsString().equals(channel.channel)) return;
        int userId = object.has("user_id") ? object.get("user_id").getAsInt() : Integer.parseInt(Session.getInstance().getUserID());
        // Only the local moderator flag is cleared; the local speaker flag is not changed here.
        if (Session.getInstance().getUserID().equals(String.valueOf(userId)) && moderator) {
            moderator = false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelUser user : channel.users) {
                    if (user.userId == userId) {
                        user.isSpeaker = false;
                        user.isModerator = false;
                        break;
                    }
                }
                for (ChannelEventListener listener : listeners) {
                    listener.onSpeakerRemoved(userId);
                }
            }
        });
    }

    /**
     * Covers the actions that need no list change; listeners just get onChannelNotice for this
     * channel.
     */
    private void handleChannelNotice(JsonObject object) {
        if (!object.get("channel").getAsString().equals(channel.channel)) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelEventListener listener : listeners) {
                    listener.onChannelNotice();
                }
            }
        });
    }

    /**
     * Has no channel check. An empty uids string sends an empty list.
     */
    private void handleSpeakingUsers(JsonObject object) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Integer> speakingIds = new ArrayList<>();
                if (!object.get("uids").getAsString().equals("")) {
                    // Drops the first and last characters and splits on commas. "[12, 34]" gives
                    // "12" and " 34", trimmed to 12 and 34. Entries that fail to parse are
                    // skipped.
                    List<String> ids = Arrays.asList(object.get("uids").getAsString().substring(1, object.get("uids").getAsString().length() - 1).split(","));
                    for (int i = 0; i < ids.size(); i++) {
                        try {
                            speakingIds.add(Integer.parseInt(ids.get(i).trim()));
                        } catch (Exception ignored) {
                        }
                    }
                }
                for (ChannelEventListener listener : listeners) {
                    listener.onSpeakingUsersChanged(speakingIds);
                }
            }
        });
    }

    /**
     * The profile is parsed off the main thread and appended to the user list on it, with no check
     * for an existing entry.
     */
    private void handleJoinChannel(JsonObject object) {
        if (!object.get("channel").getAsString().equals(channel.channel)) return;
        JsonObject o = object.getAsJsonObject("user_profile");
        //Here, we simulate adding a user and then, add it to the channel
        ChannelUser newUser = AppComponent.getInstance().getGson().fromJson(o, ChannelUser.class);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                channel.users.add(newUser);
                for (ChannelEventListener listener : listeners) {
                    listener.onUserUpdated(newUser);
                }
            }
        });
    }

    /**
     * Removes the first entry with the matching id; the break ends the for-each right after
     * removal, before its iterator advances again.
     */
    private void handleLeaveChannel(JsonObject object) {
        if (!object.get("channel").getAsString().equals(channel.channel)) return;
        int userId = object.get("user_id").getAsInt();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelUser user : channel.users) {
                    if (user.userId == userId) {
                        channel.users.remove(user);
                        break;
                    }
                }
                for (ChannelEventListener listener : listeners) {
                    listener.onUserLeft(userId);
                }
            }
        });
    }

    /**
     * No channel check; uid and muted are read inside the post and sent unchanged to
     * onStatusChanged.
     */
    private void handleUserMute(final JsonObject object) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelEventListener listener : listeners) {
                    listener.onStatusChanged(object.get("uid").getAsInt(), object.get("muted").getAsBoolean());
                }
            }
        });
    }


    /**
     * Static like addListener, so it works whether or not a service is running.
     */
    public static void removeListener(ChannelEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the system ended the service brings no intent, and so no recording.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The "channel" extra holds the id passed to ChannelLoader; the "path" extra is the media
        // location.
        String id = intent.getStringExtra("channel");
        this.path = intent.getStringExtra("path");
        // checkpoint and startOffset start equal, so the first tick reports the start time.
        this.checkpoint = this.startOffset = intent.getLongExtra("time", 0);
        this.channel = ChannelLoader.loadChannel(id);
        setChannel(this.channel);

        // Starting the tick before load() makes the first onProgressUpdated fire before the player
        // is prepared.
        startPeriodicTask();
        Intent resultIntent = new Intent(this, NotificationHandlerBroadcastReceiver.class);
        resultIntent.setAction("ACTION_LEAVE_ROOM");
        PendingIntent leaveIntent = PendingIntent.getBroadcast(this, 0, resultIntent, 0);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_phone_in_talk)
                .setContentTitle(getString(R.string.ongoing_call))
                .setContentText(intent.getStringExtra("topic"))
                .setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class).putExtra("openCurrentChannel", true), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(
                        new Notification.Action(
                                R.drawable.ic_leave,
                                getString(R.string.leave_room),
                                leaveIntent));
        // On API 26 and above a notification needs a channel; "ongoing" is created once and
        // reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel("ongoing") == null)
                manager.createNotificationChannel(new NotificationChannel("ongoing", "Saved Room Replay", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("ongoing");
        }
        // The service becomes foreground before the blocking prepare in load().
        startForeground(10, builder.build());
        load();
        // After a restart the system may deliver a null intent, which the check at the top
        // handles.
        return START_STICKY;
    }
}
