/*
 * Tests the options sheet of a live room that the signed-in person hosts with one other person,
 * set up by hostWithBarbara from RoomTestSupport. Each test opens the sheet through settings() and
 * follows one path. The paths are starting and stopping a recording and checking what the channel
 * and event repositories saved, the microphone permission flow, the history list and its search,
 * ending the room on the server, and the saved-audio prompt with the cancel row. Other people act
 * in the room through as(...). advance is called before assertions that depend on elapsed time or
 * on those actions.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.core.AppComponent;
import sys.social.clubhouseun.db.ChannelRepository;
import sys.social.clubhouseun.db.EventRepository;
import sys.social.clubhouseun.db.entity.RoomEvent;
import sys.social.clubhouseun.db.entity.RoomEventRow;
import sys.social.clubhouseun.service.VoiceService;
import standin.Rooms;
import standin.StandInServer;

/** A live room's settings sheet: recording, history, ending the room, the saved-audio prompt. */
public class RoomSettingsTest extends RoomTestSupport {

    /**
     * Returns the dialog shown by the click. Callers that keep the reference can still read that
     * sheet after later dialogs open over it, as the recording test does with its duration view.
     */
    private Dialog settings() {
        click(R.id.ic_more);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void recordingSavesTheRoomAndItsEventsWhileTheSheetCountsTheTime() throws Exception {
        StandInServer.Person barbara = server.addPerson("+12025550105");
        Rooms.Room room = hostWithBarbara(barbara);
        // Taken before recording starts, so the saved record start and the event query range both
        // begin no earlier than this time.
        long before = System.currentTimeMillis();
        click(settings().findViewById(R.id.recording_state));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.start_record));
        assertEquals("Recording started", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());

        Dialog sheet = settings();
        assertEquals("Stop recording", ((TextView) sheet.findViewById(R.id.recording_state_txt)).getText().toString());
        advance(2000);
        // After advancing 2000 ms the duration must read between 00:02 and 00:09.
        assertTrue(((TextView) sheet.findViewById(R.id.recording_duration)).getText().toString().matches("00:0[2-9]"));

        // One person leaves while recording and another joins only after it stops. Exactly one
        // saved event, the leave, shows that events are kept only between start and stop.
        as(barbara, "leave_channel", "channel", room.channel);
        advance(1000);
        click(sheet.findViewById(R.id.recording_state));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.stop_recording));
        as(server.addPerson("+12025550106"), "join_channel", "channel", room.channel);
        advance(1000);

        // One channel row is saved, with an .m4a file, a start at or after before, and channel
        // JSON that Gson parses back to the room's topic.
        List<RoomEventRow> saved = rows(ChannelRepository.getInstance().getActiveChannels());
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getFilePath().endsWith(".m4a"));
        assertTrue(saved.get(0).getRecordStart().getTime() >= before);
        Channel recorded = AppComponent.getInstance().getGson().fromJson(new String(saved.get(0).getChannelJson()), Channel.class);
        assertEquals("Machines", recorded.topic);
        List<RoomEvent> events = rows(EventRepository.getInstance().getEventsInRange(room.channelId, before, Long.MAX_VALUE));
        assertEquals(1, events.size());
        assertEquals("leave_channel", events.get(0).getAction());
    }

    @Test
    public void recordingAsksForTheMicrophoneAndRecordsOnceGranted() throws Exception {
        // With RECORD_AUDIO denied, starting a recording requests that permission alone. A denied
        // result toasts and leaves the sheet on Start recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        hostWithBarbara(server.addPerson("+12025550105"));
        click(settings().findViewById(R.id.recording_state));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.start_record));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Recording needs the microphone: nothing was recorded", ShadowToast.getTextOfLatestToast());
        assertEquals("Start recording", ((TextView) settings().findViewById(R.id.recording_state_txt)).getText().toString());

        // Granting and replaying the same request code with PERMISSION_GRANTED starts the
        // recording, so a request denied once is still honoured later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Stop recording", ((TextView) settings().findViewById(R.id.recording_state_txt)).getText().toString());
    }

    @Test
    public void historyListsTheRoomsEventsNewestFirstAndSearchesThem() throws Exception {
        StandInServer.Person barbara = server.addPerson("+12025550105");
        Rooms.Room room = hostWithBarbara(barbara);
        // The other person raises a hand and then leaves. Together with the join, the history
        // lists three events, newest first.
        as(barbara, "raise_hands", "channel", room.channel, "raise_hands", true);
        as(barbara, "leave_channel", "channel", room.channel);
        advance(1000);
        click(settings().findViewById(R.id.history));
        Dialog history = ShadowDialog.getLatestDialog();
        RecyclerView list = history.findViewById(R.id.history_list);
        assertEquals(List.of("Barbara Liskov leave_channel", "Barbara Liskov raise_hands", "Barbara Liskov join_channel"), events(list));

        ((android.widget.SearchView) history.findViewById(R.id.searchView)).setQuery("RAISE", false);
        advance(500);
        assertEquals(List.of("Barbara Liskov raise_hands"), events(list));
        click(history.findViewById(R.id.close));
        assertFalse(history.isShowing());
    }

    private static List<String> events(RecyclerView list) {
        // Measures and lays out the list at 1000 by 2000 pixels so the RecyclerView creates child
        // views without a window. Only laid-out children are read, so every row must fit in that
        // height.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> events = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            events.add(((TextView) list.getChildAt(i).findViewById(R.id.event)).getText().toString());
        }
        return events;
    }

    @Test
    public void theHostEndsTheRoomForEveryoneInIt() throws Exception {
        StandInServer.Person barbara = server.addPerson("+12025550105");
        Rooms.Room room = hostWithBarbara(barbara);
        // Both clicks use the id end_room: first the row in the sheet, then the confirm button in
        // the latest dialog.
        click(settings().findViewById(R.id.end_room));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.end_room));
        assertTrue(room.ended);
        // The server marks the room ended, and an end_channel event is visible to the other
        // person. After 1000 ms VoiceService has no instance and the home screen shows.
        assertTrue(actions(as(barbara, "get_channel_events", "channel", room.channel, "after", 0)).contains("end_channel"));
        advance(1000);
        assertNull(VoiceService.getInstance());
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void theSavedAudioPromptAndTheCancelRow() throws Exception {
        hostWithBarbara(server.addPerson("+12025550105"));
        // The search_room row opens a prompt whose allow_access button toasts Audio saved. Opening
        // it again, do_not_allow_access just closes the prompt, and the sheet's cancel row closes
        // the sheet.
        click(settings().findViewById(R.id.search_room));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.allow_access));
        assertEquals("Audio saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        click(settings().findViewById(R.id.search_room));
        Dialog prompt = ShadowDialog.getLatestDialog();
        click(prompt.findViewById(R.id.do_not_allow_access));
        assertFalse(prompt.isShowing());
        Dialog sheet = settings();
        click(sheet.findViewById(R.id.cancel));
        assertFalse(sheet.isShowing());
    }
}
