/*
 * Runs the live room. onStartCommand hands the room code to join. On JoinChannel success, join
 * resets the per-room state, takes the room through updateChannel, shows the foreground
 * notification, broadcasts the result and starts poll. Each poll asks GetChannelEvents for
 * messages from lastEvent on and schedules the next one a second after every answer. dispatch
 * applies each message to channel and to the host, speaker and muted flags, then tells the static
 * listeners. The user's own changes set a flag first and then send the request, with refusal
 * showing errors; stop ends polling, recording and the room, then the service.
 */
package sys.social.clubhouseun.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetChannel;
import sys.social.clubhouseun.api.methods.GetChannelEvents;
import sys.social.clubhouseun.api.methods.JoinChannel;
import sys.social.clubhouseun.api.methods.LeaveChannel;
import sys.social.clubhouseun.api.methods.RaiseHands;
import sys.social.clubhouseun.api.methods.SetMuted;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.api.model.ChannelUser;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.core.AppComponent;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.db.ChannelRepository;
import sys.social.clubhouseun.db.EventRepository;
import sys.social.clubhouseun.db.entity.RoomEvent;
import sys.social.clubhouseun.db.entity.RoomEventRow;
import sys.social.clubhouseun.notification.NotificationHandlerBroadcastReceiver;

/**
 * The live room the user is in. Started with the room's code in the "channel" extra, it joins,
 * then reads the room's action messages from the server once a second, keeps the room and the
 * user's place in it up to date, tells its listeners, and keeps every message for the history.
 * While recording, it writes the audio and each message to the saved rooms. The voice itself
 * belongs to a voice server this app has no SDK for.
 */
public class VoiceService extends PlaybackController {
    /**
     * Static, so screens can register before the service exists and stay registered across service
     * instances.
     */
    private static final ArrayList<ChannelEventListener> listeners = new ArrayList<>();
    /**
     * Set in onCreate and cleared in onDestroy, alongside the base class's own active instance.
     */
    private static VoiceService instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every message of the current room, in arrival order; join clears it.
     */
    private final List<RoomEvent> events = new ArrayList<>();
    private Channel channel;
    /**
     * muted starts true, and only a speaker's server entry changes it (see setChannel).
     */
    private boolean host, speaker, muted = true, handRaised, finished;
    /**
     * The highest message id seen, sent with each GetChannelEvents request and reset to 0 on join.
     */
    private int lastEvent;
    /**
     * Non-null exactly while recording, which is how dispatch decides whether to store messages.
     */
    private MediaRecorder recorder;
    /**
     * One Runnable object, so removeCallbacks(poll) finds the copies queued by postDelayed.
     */
    private final Runnable poll = this::poll;
    /** Shows the server's refusal of a change the user asked for. */
    private final ApiCallback<EmptyResponse> refusal = new ApiCallback<EmptyResponse>() {
        @Override
        public void onSuccess(EmptyResponse result) {
        }

        @Override
        public void onError(ApiError error) {
            error.showError(VoiceService.this);
        }
    };

    public static VoiceService getInstance() {
        return instance;
    }

    public static void addListener(ChannelEventListener listener) {
        // A listener registered twice still receives each message once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // A listener added while in a room receives the current room at once.
        if (instance != null && instance.channel != null) {
            instance.syncListener(listener);
        }
    }

    public static void removeListener(ChannelEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A queued poll is dropped so it does not run after the service is gone.
        handler.removeCallbacks(poll);
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without a "channel" extra, including a null intent, joins nothing.
        if (intent != null && intent.getStringExtra("channel") != null) {
            join(intent.getStringExtra("channel"));
        }
        return START_NOT_STICKY;
    }

    private void join(String code) {
        new JoinChannel(code).setCallback(new ApiCallback<Channel>() {
            @Override
            public void onSuccess(Channel joined) {
                // When switching rooms, recording of the old room stops and the server is told to
                // leave it; rejoining the same code skips the leave.
                if (channel != null && !channel.channel.equals(code)) {
                    stopRecording();
                    new LeaveChannel(channel.channel).exec();
                }
                // The reset comes before updateChannel so that setChannel starts from muted true
                // and no raised hand; the old room's queued poll is removed and a fresh poll
                // starts at the end.
                handler.removeCallbacks(poll);
                events.clear();
                lastEvent = 0;
                finished = false;
                muted = true;
                handRaised = false;
                updateChannel(joined);
                showNotification();
                sendJoinResult(code, true);
                poll();
            }

            @Override
            public void onError(ApiError error) {
                error.showError(VoiceService.this);
                sendJoinResult(code, false);
                // If the user is already in a room, the service stays for it; otherwise nothing
                // keeps it running.
                if (channel == null) {
                    stopSelf();
                }
            }
        }).exec();
    }

    private void sendJoinResult(String code, boolean successful) {
        // A local broadcast keyed by the room code lets screens waiting on this join learn the
        // outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("join_channel_broadcast")
                .putExtra("channel_id", code).putExtra("is_successful", successful));
    }

    private void showNotification() {
        // The Leave button sends ACTION_LEAVE_ROOM to the receiver; tapping the notification opens
        // MainActivity with openCurrentChannel.
        Intent leave = new Intent(this, NotificationHandlerBroadcastReceiver.class).setAction("ACTION_LEAVE_ROOM");
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_phone_in_talk)
                .setContentTitle(getString(R.string.ongoing_call))
                .setContentText(channel.topic)
                .setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class)
                        .putExtra("openCurrentChannel", true), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(new Notification.Action(R.drawable.ic_leave, getString(R.string.leave_room),
                        PendingIntent.getBroadcast(this, 0, leave, 0)));
        // Android O and later need a notification channel, which is created once with low
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("ongoing") == null) {
                manager.createNotificationChannel(new NotificationChannel("ongoing", getString(R.string.ongoing_call), NotificationManager.IMPORTANCE_LOW));
            }
            builder.setChannelId("ongoing");
        }
        // Keeps the service in the foreground while in a room; the same id means a rejoin replaces
        // the notification.
        startForeground(11, builder.build());
    }

    private void poll() {
        // Without a room or after the room ended, polling stops and is not rescheduled.
        if (channel == null || finished) {
            return;
        }
        // The code is captured so an answer for a room the user has since left is dropped below.
        String code = channel.channel;
        new GetChannelEvents(code, lastEvent).setCallback(new ApiCallback<GetChannelEvents.Response>() {
            @Override
            public void onSuccess(GetChannelEvents.Response response) {
                if (channel == null || !channel.channel.equals(code)) {
                    return;
                }
                for (JsonObject action : response.events) {
                    // lastEvent only grows, so ids arriving as 7 then 5 leave it at 7.
                    lastEvent = Math.max(lastEvent, action.get("id").getAsInt());
                    dispatch(action);
                }
                // The next poll is timed a second after this answer; if a message ended the room,
                // that poll returns at once because finished is set.
                handler.postDelayed(poll, 1000);
            }

            @Override
            public void onError(ApiError error) {
                // Errors also retry after a second, so a failed request does not stop the room.
                handler.postDelayed(poll, 1000);
            }
        }).exec();
    }

    private ChannelUser user(int userId) {
        // A linear search of the room's users; returns null for anyone not listed, and callers
        // check for that.
        for (ChannelUser user : channel.users) {
            if (user.userId == userId) {
                return user;
            }
        }
        return null;
    }

    private static boolean isMe(int userId) {
        // Session stores the id as a string, so the message's number is turned into one.
        return Session.getInstance().getUserID().equals(String.valueOf(userId));
    }

    private static int userIdOf(JsonObject action) {
        // Messages name the user in different fields, tried in the order user_id, uid, then
        // user_profile.userId; 0 when none is present.
        if (action.has("user_id")) {
            return action.get("user_id").getAsInt();
        }
        if (action.has("uid")) {
            return action.get("uid").getAsInt();
        }
        return action.has("user_profile") ? action.getAsJsonObject("user_profile").get("userId").getAsInt() : 0;
    }

    /** Applies one of the room's action messages and tells the listeners. */
    private void dispatch(JsonObject action) {
        String name = action.get("action").getAsString();
        int userId = userIdOf(action);
        // Every message is kept with its arrival time, including action names the switch does not
        // handle.
        RoomEvent event = new RoomEvent(name, action, channel.channel, channel.channelId, new Date(), userId);
        events.add(event);
        // Only while recording is a message also written to EventRepository for the saved room.
        if (recorder != null) {
            EventRepository.getInstance().addEvent(event);
        }
        ChannelUser user = user(userId);
        switch (name) {
            case "join_channel":
                // The new user's profile is read from the message with the app's Gson and added to
                // the room's list.
                ChannelUser joined = AppComponent.getInstance().getGson().fromJson(action.getAsJsonObject("user_profile"), ChannelUser.class);
                channel.users.add(joined);
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onUserUpdated(joined);
                }
                break;
            case "leave_channel":
                channel.users.remove(user);
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onUserLeft(userId);
                }
                break;
            case "add_speaker":
                if (user != null) {
                    user.isSpeaker = true;
                }
                // Being made a speaker ends one's own raised hand.
                if (isMe(userId)) {
                    speaker = true;
                    handRaised = false;
                }
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onSpeakerAdded(userId);
                }
                break;
            case "remove_speaker":
            case "uninvite_speaker":
                if (user != null) {
                    user.isSpeaker = false;
                    user.isModerator = false;
                }
                // Losing the speaker role also drops host and sets the local mute flag, without a
                // request to the server.
                if (isMe(userId)) {
                    speaker = false;
                    host = false;
                    muted = true;
                }
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onSpeakerRemoved(userId);
                }
                break;
            case "make_moderator":
                if (user != null) {
                    user.isModerator = true;
                }
                if (isMe(userId)) {
                    host = true;
                }
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onModeratorChanged(userId, true);
                }
                break;
            case "user_mute":
                // The mute applies only to that user's entry and the listeners; the service's own
                // muted flag is not touched here.
                boolean userMuted = action.get("muted").getAsBoolean();
                if (user != null) {
                    user.isMuted = userMuted;
                }
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onStatusChanged(userId, userMuted);
                }
                break;
            case "speaking_users":
                List<Integer> speaking = new ArrayList<>();
                String uids = action.get("uids").getAsString();
                // uids arrives as bracketed text: "[3, 12]" becomes "3, 12", which splits into 3
                // and 12; "[]" or anything shorter gives an empty list.
                if (uids.length() > 2) {
                    for (String id : Arrays.asList(uids.substring(1, uids.length() - 1).split(","))) {
                        speaking.add(Integer.parseInt(id.trim()));
                    }
                }
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onSpeakingUsersChanged(speaking);
                }
                break;
            case "raise_hands":
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onHandRaised(userId);
                }
                break;
            case "unraise_hands":
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    // A lowered hand is passed on to listeners through onUserJoined.
                    listener.onUserJoined(userId);
                }
                break;
            case "invite_speaker":
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onSpeakerInvited(action.get("from_name").getAsString(), action.get("from_user_id").getAsInt());
                }
                break;
            case "change_handraise_settings":
                channel.isHandraiseEnabled = action.get("is_enabled").getAsBoolean();
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onHandraiseSettingChanged(userId);
                }
                break;
            case "end_channel":
                // finished is set before stop so stop sends no LeaveChannel for a room the server
                // already ended, and polling halts.
                finished = true;
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onChannelEnded();
                }
                stop();
                break;
            case "mute_speaker":
            case "remove_from_channel":
                for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                    listener.onChannelNotice();
                }
                break;
        }
        // Both counts are rebuilt from channel.users after every message, whatever its action.
        channel.numAll = channel.users.size();
        channel.numSpeakers = 0;
        for (ChannelUser each : channel.users) {
            channel.numSpeakers += each.isSpeaker ? 1 : 0;
        }
    }

    /** Takes the room as the server has it now and tells the listeners. */
    public void updateChannel(Channel channel) {
        // setChannel derives the user's flags first, so listeners see them already updated.
        setChannel(channel);
        for (ChannelEventListener listener : new ArrayList<>(listeners)) {
            listener.onChannelUpdated(channel);
        }
    }

    @Override
    public void setChannel(Channel channel) {
        this.channel = channel;
        // The user's own entry is found by the session id, parsed from its string form.
        ChannelUser me = user(Integer.parseInt(Session.getInstance().getUserID()));
        host = me != null && me.isModerator;
        speaker = me != null && me.isSpeaker;
        // Mute state comes from the server only for a speaker; a listener keeps the current flag,
        // which is true after a join.
        if (me != null && me.isSpeaker) {
            muted = me.isMuted;
        }
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public void syncListener(ChannelEventListener listener) {
        listener.onChannelUpdated(channel);
    }

    @Override
    public List<RoomEvent> getEvents() {
        return events;
    }

    @Override
    public boolean isHost() {
        return host;
    }

    @Override
    public boolean isSpeaker() {
        return speaker;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void setMuted(boolean muted) {
        // Nothing is sent when the state is unchanged or there is no room; the flag changes before
        // the server answers, and a refusal only shows the error.
        if (this.muted != muted && channel != null) {
            this.muted = muted;
            new SetMuted(channel.channel, muted).setCallback(refusal).exec();
        }
    }

    @Override
    public boolean isHandRaised() {
        return handRaised;
    }

    @Override
    public void raiseHand() {
        // The flag changes before the server answers; a refusal shows the error without resetting
        // it.
        handRaised = true;
        new RaiseHands(channel.channel, true).setCallback(refusal).exec();
    }

    @Override
    public void lowerHand() {
        handRaised = false;
        new RaiseHands(channel.channel, false).setCallback(refusal).exec();
    }

    /** Called once the user accepted an invite to speak: the room is read again as a speaker. */
    public void acceptInvite() {
        // Both flags are set at once; updateChannel then takes the speaker flag again from the
        // refreshed room.
        speaker = true;
        handRaised = false;
        new GetChannel(channel.channel).setCallback(new ApiCallback<Channel>() {
            @Override
            public void onSuccess(Channel result) {
                updateChannel(result);
            }

            @Override
            public void onError(ApiError error) {
                error.showError(VoiceService.this);
            }
        }).exec();
    }

    /** Records the room: the audio into a file, the room as it is now, and each message after. */
    @Override
    public void startRecording() {
        long start = System.currentTimeMillis();
        // The file is named after the room code and the start time in milliseconds, under
        // "recordings" in the app's files directory, which mkdirs creates on first use.
        File file = new File(getFilesDir(), "recordings/" + channel.channel + "-" + start + ".m4a");
        file.getParentFile().mkdirs();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e("VoiceService", "recording failed", e);
            recorder.release();
            recorder = null;
            return;
        }
        // The row holds the audio path, the room as JSON bytes at the start, the room id and the
        // start time.
        ChannelRepository.getInstance().insert(new RoomEventRow(file.getAbsolutePath(),
                AppComponent.getInstance().getGson().toJson(channel).getBytes(), channel.channelId, new Date(start), 1));
    }

    @Override
    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void stop() {
        // Polling stops first so no message is handled after leaving, and the recording is stopped
        // so the file is finished.
        handler.removeCallbacks(poll);
        stopRecording();
        // LeaveChannel is sent only when the server has not already ended the room.
        if (channel != null && !finished) {
            new LeaveChannel(channel.channel).exec();
        }
        finished = true;
        // Listeners learn of the end through onError, posted to the main thread so it runs after
        // stop returns.
        handler.post(() -> {
            for (ChannelEventListener listener : new ArrayList<>(listeners)) {
                listener.onError();
            }
        });
        // The ongoing notification is removed together with the foreground state.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }
}
