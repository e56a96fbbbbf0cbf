/*
 * Covers saved rooms end to end. record() hosts a room with a second person and records while that
 * person leaves, then stops and ends the room. It registers a length for the recording file with
 * Robolectric's media shadows and opens the saved-rooms list. The tests check the list row, then
 * replay through SavedRoomFragment and SavedVoiceService. They follow participant names as
 * replayed events come due, and move the position with seek, next, previous and play. A later
 * event is played and the end wraps to the start. Re-opening releases the first MediaPlayer, and
 * leaving stops the service and its scheduled work.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.db.ChannelRepository;
import sys.social.clubhouseun.db.EventRepository;
import sys.social.clubhouseun.db.entity.RoomEvent;
import sys.social.clubhouseun.db.entity.RoomEventRow;
import sys.social.clubhouseun.notification.NotificationHandlerBroadcastReceiver;
import sys.social.clubhouseun.service.SavedVoiceService;
import standin.Rooms;
import standin.StandInServer;

/** Saved rooms: the recordings listed, and one replayed with its events. */
public class SavedRoomsTest extends RoomTestSupport {

    /** Alan records his room while Barbara is there and leaves; the recording is this long. */
    private RoomEventRow record(int millis) throws Exception {
        // A new person is added to the server by phone number; hostWithBarbara gives this person a
        // name and username.
        StandInServer.Person barbara = server.addPerson("+12025550105");
        Rooms.Room room = hostWithBarbara(barbara);
        // Recording starts while the second person is still in the room, so the recording opens
        // with both present and the leave that follows falls inside it.
        click(R.id.ic_more);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.recording_state));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.start_record));
        Thread.sleep(50);
        as(barbara, "leave_channel", "channel", room.channel);
        advance(1000);
        click(R.id.ic_more);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.recording_state));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.stop_recording));
        // Leaving as host opens a dialog whose end_room button ends the room; the recording row is
        // read after that.
        click(R.id.leave);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.end_room));
        advance(1000);

        // rows() waits until the recordings query yields something, so get(0) fails only if
        // nothing shows up within its wait.
        RoomEventRow recording = rows(ChannelRepository.getInstance().getActiveChannels()).get(0);
        String path = recording.getFilePath();
        // The shadows know nothing about the real file. Its duration is registered under two keys:
        // a content Uri data source for the metadata retriever and the plain path for the player.
        // Both list and player then see the given millis. If the app opens the file another way,
        // these lookups miss.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        // The saved-rooms screen is opened only after the metadata is registered, so its rows can
        // read the duration.
        click(R.id.saved_rooms);
        return recording;
    }

    @Test
    public void recordingsAreListedWithTheirRoomAndLength() throws Exception {
        // 60000 ms is shown as "duration: 1m and 0s", with the one minute and zero seconds left
        // over.
        record(60000);
        assertEquals("Machines", text(R.id.topic));
        assertEquals("duration: 1m and 0s", text(R.id.duration));
        assertEquals("moments ago", text(R.id.date));
        assertEquals("Alan Turing \uD83D\uDCAC\nBarbara Liskov", text(R.id.speakers));
        // Two members took part, but only the host counts as a speaker; the host's name comes
        // first, with a marker appended.
        assertEquals("2", text(R.id.num_members));
        assertEquals("1", text(R.id.num_speakers));
        RecyclerView list = view(R.id.list);
        // The row is measured to the full width of the list.
        assertEquals(list.getWidth(), list.getLayoutManager().getDecoratedMeasuredWidth(list.getChildAt(0)));
    }

    @Test
    public void aRecordingIsReplayedWithItsEventsAndCanBeSeekedAndStopped() throws Exception {
        record(60000);
        // At the start of the replay both people are listed, as they were when recording began.
        click(((ViewGroup) view(R.id.list)).getChildAt(0));
        assertTrue(screen() instanceof SavedRoomFragment);
        assertEquals(List.of("Alan", "Barbara"), names());

        // Two seconds in, the recorded leave has been replayed, so only the host is listed and the
        // leave is announced. The time may read 00:01 or 00:02.
        advance(2000);
        assertEquals(List.of("Alan"), names());
        assertEquals("left: Barbara Liskov (@barbara)", text(R.id.tv_joined));
        assertTrue(text(R.id.current_time).matches("00:0[12]"));

        SeekBar seekBar = view(R.id.seek_bar);
        // The seek bar counts seconds: 60000 ms gives a maximum of 60.
        assertEquals(60, seekBar.getMax());
        // Seeking back to 0 restores the state at the start of the recording, and the loading
        // dialog is hidden again once things settle.
        seek(seekBar, 0);
        assertEquals(List.of("Alan", "Barbara"), names());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());

        // A second after next the time still reads 00:10, so playback is not running until play is
        // clicked. Two seconds of play give 00:11 or 00:12, and previous goes back ten seconds to
        // 00:01 or 00:02.
        click(R.id.next);
        advance(1000);
        assertEquals("00:10", text(R.id.current_time));
        click(R.id.play);
        advance(2000);
        assertTrue(text(R.id.current_time).matches("00:1[12]"));
        click(R.id.previous);
        advance(1000);
        assertTrue(text(R.id.current_time).matches("00:0[12]"));

        // The receiver is called directly with the leave action rather than through a broadcast;
        // it must stop the service and return to the list.
        new NotificationHandlerBroadcastReceiver().onReceive(activity, new Intent("ACTION_LEAVE_ROOM"));
        settle();
        assertNull(SavedVoiceService.getInstance());
        assertTrue(screen() instanceof SavedRoomsFragment);
    }

    private void seek(SeekBar seekBar, int seconds) {
        // SeekBar.setProgress reports fromUser as false, so the listener is also called with true,
        // as a drag by the user would be.
        seekBar.setProgress(seconds);
        org.robolectric.Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seconds, true);
        settle();
    }

    @Test
    public void laterWindowsOfEventsArePlayedAndTheEndGoesBackToTheStart() throws Exception {
        // The recording is 420000 ms long, seven minutes. A third person's join is stored directly
        // as an event 360000 ms after the recording start, six minutes in.
        RoomEventRow recording = record(420_000);
        JsonObject join = new JsonObject();
        join.addProperty("action", "join_channel");
        join.addProperty("channel", roomOf("Machines").channel);
        JsonObject carol = new JsonObject();
        carol.addProperty("userId", 7);
        carol.addProperty("name", "Carol Shaw");
        carol.addProperty("firstName", "Carol");
        join.add("user_profile", carol);
        EventRepository.getInstance().addEvent(new RoomEvent("join_channel", join, roomOf("Machines").channel,
                recording.getChannelId(), new Date(recording.getRecordStart().getTime() + 360_000), 7));
        click(((ViewGroup) view(R.id.list)).getChildAt(0));

        // At 370 s the stored join has been replayed; the second person already left near the
        // start, so the host and the new person are listed.
        advance(370_000);
        assertEquals(List.of("Alan", "Carol"), names());
        // Another 60 s reaches 430 s, past the 420 s end. The position goes back to 00:00 and the
        // list back to its starting state.
        advance(60_000);
        assertEquals("00:00", text(R.id.current_time));
        assertEquals(List.of("Alan", "Barbara"), names());
    }

    @Test
    public void aReplayOpenedAgainReleasesTheFirstPlayerAndLeavingStopsPolling() throws Exception {
        record(60000);
        click(((ViewGroup) view(R.id.list)).getChildAt(0));
        // The running service's private "player" field is read by reflection. Sending the last
        // started intent again then must leave that first player released, in the END state.
        MediaPlayer first = ReflectionHelpers.getField(SavedVoiceService.getInstance(), "player");
        activity.startService(startedServices.get(startedServices.size() - 1));
        settle();
        assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(first).getState());

        new NotificationHandlerBroadcastReceiver().onReceive(activity, new Intent("ACTION_LEAVE_ROOM"));
        // After leaving and ten more seconds, the main looper reports no scheduled task, which
        // Robolectric shows as Duration.ZERO, so nothing keeps polling.
        advance(10_000);
        assertEquals(Duration.ZERO, org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aRestartWithNoIntentEndsTheReplay() {
        // The service is only created, never started with an intent. A null intent, as the system
        // passes when it restarts a service, must give START_NOT_STICKY and make the service stop
        // itself.
        SavedVoiceService service = Robolectric.buildService(SavedVoiceService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
    }
}
