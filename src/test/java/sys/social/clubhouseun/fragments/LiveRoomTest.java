/*
 * Drives whole live-room flows through the app's screens against the server, using the room
 * helpers from RoomTestSupport to sign in, join, act as other people and read the room's sections.
 * Each test checks the server's room state (members, speaker, moderator and mute flags, invites,
 * raised hands, ended) alongside the screen, the VoiceService singleton, dialogs and toasts.
 * Actions by other people are sent with as(person, method, key and value pairs...) and are
 * followed by advance(1000), so the app can pick up the room's events before anything is checked.
 * Tests that start on Home open a room by clicking a row of the shared list; the rows are in the
 * server's room order.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.notification.NotificationHandlerBroadcastReceiver;
import sys.social.clubhouseun.service.VoiceService;
import standin.Events;
import standin.Notifications;
import standin.Rooms;
import standin.StandInServer;

/** Live rooms: starting and joining one, who is there, speaking, hands, moderating, leaving. */
public class LiveRoomTest extends RoomTestSupport {

    @Test
    public void startingARoomFromHomeMakesTheCreatorItsHostAndSpeaker() {
        signIn(server.people.get(3));
        launch();
        // Person 3 starts a room from Home through the topic dialog.
        click(R.id.start_room);
        Dialog topic = ShadowDialog.getLatestDialog();
        ((TextView) topic.findViewById(R.id.edtTopicName)).setText("");
        click(topic.findViewById(R.id.txtConfirm));
        assertTrue(topic.isShowing());
        ((TextView) topic.findViewById(R.id.edtTopicName)).setText("Turing machines");
        click(topic.findViewById(R.id.txtConfirm));

        assertTrue(screen() instanceof ChannelFragment);
        Rooms.Member alan = roomOf("Turing machines").users.get(3);
        // The creator is both speaker and moderator in the server's room, and the voice service
        // treats the user as host.
        assertTrue(alan.isSpeaker && alan.isModerator);
        assertTrue(VoiceService.getInstance().isHost());
        assertTrue(view(R.id.mute).isShown());
        // The new room lists only its creator.
        assertEquals(List.of("Alan"), names());
    }

    @Test
    public void joiningFromHomeListsTheRoomsSectionsAndAFailedJoinStaysOut() {
        // A new person who belongs to no room yet, so joining is the only way in.
        StandInServer.Person barbara = server.addPerson("+12025550105");
        barbara.name = "Barbara Liskov";
        barbara.username = "barbara";
        signIn(barbara);
        launch();
        Rooms.Room debugging = roomOf("Debugging stories");
        // The second row's room is ended before the click, so that join fails: the user stays on
        // Home and no voice service is created.
        debugging.ended = true;
        click(((android.view.ViewGroup) view(R.id.list)).getChildAt(1));
        assertTrue(screen() instanceof HomeFragment);
        assertNull(VoiceService.getInstance());

        // The first row's room joins; the new member is listed last, as a listener, and cannot see
        // the mute button.
        click(((android.view.ViewGroup) view(R.id.list)).getChildAt(0));
        assertTrue(screen() instanceof ChannelFragment);
        assertEquals("How engines think", ((ChannelFragment) screen()).getToolbar().getSubtitle());
        assertEquals("Analytical Engines", text(R.id.tv_clubname));
        assertEquals(List.of("Ada", "Alan", "Grace", "Barbara"), names());
        assertFalse(VoiceService.getInstance().isSpeaker());
        assertFalse(view(R.id.mute).isShown());
    }

    @Test
    public void aFailedJoinKeepsTheUserInTheRoomTheyAreIn() {
        Rooms.Room room = joinAsGrace();
        activity.onBackPressed();
        // Back leaves the room screen but not the room: the server still lists person 2 in it
        // afterwards.
        settle();
        roomOf("Debugging stories").ended = true;
        // The second room has ended, so this join fails with a toast and the voice service stays
        // on the first room's channel.
        click(((android.view.ViewGroup) view(R.id.list)).getChildAt(1));
        assertEquals("This room has ended", ShadowToast.getTextOfLatestToast());
        assertTrue(room.users.containsKey(2));
        assertEquals(room.channel, VoiceService.getInstance().getChannel().channel);
    }

    @Test
    public void othersJoiningMovingAndLeavingShowInTheSectionsAndTheMessageLine() throws Exception {
        Rooms.Room room = joinAsGrace();
        StandInServer.Person ada = server.people.get(1);
        StandInServer.Person barbara = server.addPerson("+12025550105");
        barbara.name = "Barbara Liskov";
        barbara.username = "barbara";

        // Barbara joins through her own account and is added to the end of the sections.
        as(barbara, "join_channel", "channel", room.channel);
        advance(1000);
        assertEquals(List.of("Ada", "Alan", "Grace", "Barbara"), names());
        assertEquals("joined: Barbara Liskov (@barbara)", text(R.id.tv_joined));

        // Once Alan is moved to the audience he is listed after Grace, so the speaker section
        // comes before the audience.
        as(ada, "move_to_audience", "user_id", 3, "channel", room.channel);
        advance(1000);
        assertEquals(List.of("Ada", "Grace", "Alan", "Barbara"), names());
        assertEquals("became audience: Alan Turing (@alan)", text(R.id.tv_joined));

        // Barbara becomes a speaker only after accepting Ada's invite, and is then listed right
        // after Ada.
        as(ada, "move_to_speaker", "user_id", barbara.id, "channel", room.channel);
        as(barbara, "accept_speaker_invite", "user_id", ada.id, "channel", room.channel);
        advance(1000);
        assertEquals(List.of("Ada", "Barbara", "Grace", "Alan"), names());
        assertEquals("bacame speaker: Barbara Liskov (@barbara)", text(R.id.tv_joined));

        as(ada, "make_moderator", "user_id", barbara.id, "channel", room.channel);
        advance(1000);
        assertEquals("became moderator: Barbara Liskov (@barbara)", text(R.id.tv_joined));

        // Leaving removes Barbara from the sections and shows a leave message.
        as(barbara, "leave_channel", "channel", room.channel);
        advance(1000);
        assertEquals(List.of("Ada", "Grace", "Alan"), names());
        assertEquals("left: Barbara Liskov (@barbara)", text(R.id.tv_joined));
        // Within a further second the message line is emptied.
        advance(1000);
        assertEquals("", text(R.id.tv_joined));
    }

    @Test
    public void aSpeakersMicButtonTogglesMuteForEveryone() throws Exception {
        StandInServer.Person barbara = server.addPerson("+12025550105");
        // Alan, person 3, hosts a room with Barbara in it, and starts muted.
        Rooms.Room room = hostWithBarbara(barbara);
        assertTrue(room.users.get(3).isMuted);
        click(R.id.mute);
        assertFalse(room.users.get(3).isMuted);
        assertEquals(R.drawable.ic_mic, shadowOf(((ImageButton) view(R.id.mute)).getDrawable()).getCreatedFromResId());
        click(R.id.mute);
        assertTrue(room.users.get(3).isMuted);
        // Each click sends a mute change and then a speaking update, so two clicks give four
        // events in that order, read through Barbara's account from the start.
        assertEquals(List.of("user_mute", "speaking_users", "user_mute", "speaking_users"),
                actions(as(barbara, "get_channel_events", "channel", room.channel, "after", 0)));
    }

    @Test
    public void aRaisedHandReachesTheHostWhoInvitesAndTheListenerAccepts() throws Exception {
        StandInServer.Person barbara = server.addPerson("+12025550105");
        Rooms.Room room = hostWithBarbara(barbara);
        // Barbara raises her hand, and the host's count shows 1.
        as(barbara, "raise_hands", "channel", room.channel, "raise_hands", true);
        advance(1000);
        assertEquals("1", text(R.id.tv_count));
        Rect mic = new Rect();
        // The visible part of the mic button is as wide as the button, so nothing clips it while
        // the count is shown.
        assertTrue(view(R.id.mute).getGlobalVisibleRect(mic) && mic.width() == view(R.id.mute).getWidth());

        click(R.id.handraise_setting);
        Dialog hands = ShadowDialog.getLatestDialog();
        click(hands.findViewById(R.id.tv_edit));
        // Switching hand raising off is saved on the server as mode 1 and shown as "Off" in the
        // dialog.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.off));
        assertEquals(1, room.handraiseMode);
        assertEquals("Off", ((TextView) hands.findViewById(R.id.tv_type)).getText().toString());

        RecyclerView list = hands.findViewById(R.id.recycler);
        // The list is measured and laid out by hand so its rows exist and the first one can be
        // clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        click(list.getChildAt(0).findViewById(R.id.access));
        // The invite is stored under Barbara's id with the inviting host's id, 3.
        assertEquals(Integer.valueOf(3), room.invites.get(barbara.id));
        as(barbara, "accept_speaker_invite", "user_id", 3, "channel", room.channel);
        advance(1000);
        assertTrue(room.users.get(barbara.id).isSpeaker);
        // After Barbara accepts and becomes a speaker, no raised hands are left and the count is
        // hidden.
        assertEquals(View.GONE, view(R.id.tv_count).getVisibility());
    }

    @Test
    public void anInvitedListenerAcceptsThroughTheDialogAndSpeaks() throws Exception {
        Rooms.Room room = joinAsGrace();
        click(R.id.raise);
        // Raising a hand adds the user's id, 2, to the room's raised hands on the server.
        assertTrue(room.raisedHands.contains(2));
        as(server.people.get(1), "move_to_speaker", "user_id", 2, "channel", room.channel);
        advance(1000);
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ada Byron invited you to speak. Join as speaker?",
                ((TextView) invite.findViewById(android.R.id.message)).getText().toString());
        // Accepting through the dialog makes the user a speaker on the server and in the voice
        // service, and shows the mute button.
        click(invite.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(room.users.get(2).isSpeaker);
        assertTrue(VoiceService.getInstance().isSpeaker());
        assertTrue(view(R.id.mute).isShown());
    }

    @Test
    public void aSpeakerInviteDismissedWithBackLetsTheNextInviteAsk() throws Exception {
        Rooms.Room room = joinAsGrace();
        as(server.people.get(1), "move_to_speaker", "user_id", 2, "channel", room.channel);
        advance(1000);
        Dialog first = ShadowDialog.getLatestDialog();
        // Back dismisses the first invite without answering it.
        first.onBackPressed();
        as(server.people.get(1), "move_to_speaker", "user_id", 2, "channel", room.channel);
        advance(1000);
        // A second invite must open a new dialog, so dismissing the first one does not block later
        // invites.
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aModeratorManagesUsersFromTheirProfileSheets() {
        signIn(server.people.get(1));
        launch();
        click(((android.view.ViewGroup) view(R.id.list)).getChildAt(0));
        Rooms.Room room = roomOf("How engines think");

        click(cell("Alan"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Alan is already a speaker, so his sheet hides moving him to the stage.
        assertEquals(View.GONE, sheet.findViewById(R.id.move_speaker).getVisibility());
        click(sheet.findViewById(R.id.make_moderator));
        assertTrue(room.users.get(3).isModerator);
        // Making him a moderator closes the sheet.
        assertFalse(sheet.isShowing());

        click(cell("Grace"));
        sheet = ShadowDialog.getLatestDialog();
        // Grace is a listener, so her sheet hides moving her to the audience; moving her up
        // records an invite from person 1.
        assertEquals(View.GONE, sheet.findViewById(R.id.move_to_audience).getVisibility());
        click(sheet.findViewById(R.id.move_speaker));
        assertEquals(Integer.valueOf(1), room.invites.get(2));

        click(cell("Alan"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.move_to_audience));
        assertFalse(room.users.get(3).isSpeaker);
        click(cell("Grace"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.profile));
        assertTrue(screen() instanceof ProfileFragment);
        // The profile screen receives Grace's id, 2, in its arguments.
        assertEquals(2, screen().getArguments().getInt("id"));
    }

    @Test
    public void followersAreInvitedFromTheRoomsInviteDialog() {
        signIn(server.people.get(1));
        launch();
        click(((android.view.ViewGroup) view(R.id.list)).getChildAt(0));
        click(R.id.invite_to_room);
        // The invite dialog is found by the tag "dialog" in the activity's fragment manager.
        InviteToRoomDialogFragment invite = (InviteToRoomDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        RecyclerView grid = invite.getDialog().findViewById(R.id.list);
        List<String> followers = new ArrayList<>();
        collect(grid, followers);
        assertEquals(List.of("Grace Hopper", "Alan Turing"), followers);

        ((SearchView) invite.getDialog().findViewById(R.id.searchView)).setQuery("alan", false);
        // The search needs 300 ms before the filtered followers are shown.
        advance(300);
        followers.clear();
        collect(grid, followers);
        assertEquals(List.of("Alan Turing"), followers);
        click(grid.getChildAt(0));
        assertEquals("User Pinged", ShadowToast.getTextOfLatestToast());
        // The ping is the latest notification, sent to person 3 with the room's channel.
        Notifications.Note ping = Notifications.of(server).notes.get(Notifications.of(server).notes.size() - 1);
        assertEquals(3, ping.to.id);
        assertEquals(roomOf("How engines think").channel, ping.channel);

        click(invite.getDialog().findViewById(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped intent's text ends with the room's path.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("/room/" + roomOf("How engines think").channel));
    }

    /** Ada searches her followers in the invite dialog of the room she moderates. */
    private RecyclerView searchFollowers(String... queries) {
        signIn(server.people.get(1));
        launch();
        click(((android.view.ViewGroup) view(R.id.list)).getChildAt(0));
        click(R.id.invite_to_room);
        Dialog invite = ((InviteToRoomDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        for (String query : queries) {
            ((SearchView) invite.findViewById(R.id.searchView)).setQuery(query, false);
            // Each query is given 300 ms so its filtered list is shown before the next query is
            // set.
            advance(300);
        }
        return invite.findViewById(R.id.list);
    }

    @Test
    public void theInviteSearchWorksBeforeAnyFollowersCame() {
        // Every followers request fails with a 503, so the search runs on an empty list and finds
        // nothing.
        server.on("get_followers", (caller, body) -> {
            throw new StandInServer.Refusal(503, "Try again later");
        });
        assertEquals(0, searchFollowers("alan").getAdapter().getItemCount());
    }

    @Test
    public void aFollowersPageLoadedWhileSearchingIsKeptForTheClearedSearch() {
        // Adds 105 followers of Ada; with Grace and Alan that makes 107, the count expected once
        // the search is cleared.
        for (int i = 0; i < 105; i++) {
            StandInServer.Person fan = server.addPerson("+1303555" + (1000 + i));
            fan.name = "Fan " + i;
            fan.following.add(1);
        }
        // The one row found is the list's end, so the next page loads while the search is on.
        assertEquals(107, searchFollowers("alan", "").getAdapter().getItemCount());
    }

    @Test
    public void leavingLeavesTheRoomAndTheLastOneLeavingEndsIt() throws Exception {
        Rooms.Room room = joinAsGrace();
        click(R.id.leave);
        // Leaving removes person 2 from the room, returns to Home and stops the voice service.
        assertFalse(room.users.containsKey(2));
        assertTrue(screen() instanceof HomeFragment);
        assertNull(VoiceService.getInstance());

        StandInServer.Person barbara = server.addPerson("+12025550105");
        Rooms.Room machines = hostWithBarbara(barbara);
        // With Barbara gone the host is alone, so leaving offers to end the room.
        as(barbara, "leave_channel", "channel", machines.channel);
        advance(1000);
        click(R.id.leave);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.end_room));
        assertTrue(machines.ended);
        // A second after the room ends, the app is back on Home with no voice service.
        advance(1000);
        assertTrue(screen() instanceof HomeFragment);
        assertNull(VoiceService.getInstance());
    }

    @Test
    public void theOngoingNotificationLeavesAndReopensTheRoom() {
        Rooms.Room room = joinAsGrace();
        activity.onBackPressed();
        settle();
        assertTrue(screen() instanceof HomeFragment);
        // The extra asks the activity to reopen the current room's screen.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("openCurrentChannel", true));
        settle();
        assertTrue(screen() instanceof ChannelFragment);

        // The notification's leave action leaves the room and returns to Home.
        new NotificationHandlerBroadcastReceiver().onReceive(activity, new Intent("ACTION_LEAVE_ROOM"));
        settle();
        assertFalse(room.users.containsKey(2));
        assertNull(VoiceService.getInstance());
        assertTrue(screen() instanceof HomeFragment);
    }

    /** The event "Engines, a history", hosted by Ada, begins now; its sheet is opened from the list. */
    private Dialog startedEventSheet(StandInServer.Person viewer) {
        // Moving the start a minute into the past makes the event count as begun, so its sheet
        // lets people join.
        Events.of(server).events.values().stream().filter(e -> e.name.equals("Engines, a history"))
                .findFirst().get().start = new Date(System.currentTimeMillis() - 60_000);
        signIn(viewer);
        launch();
        click(R.id.events);
        RecyclerView list = view(R.id.list);
        // Clicks the row with the event's topic; if none matches, the latest dialog is whatever
        // was shown before.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.topic)).getText().toString().equals("Engines, a history")) {
                click(list.getChildAt(i));
            }
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anEventsHostStartsItsRoomFromTheSheetAndOthersJoinIt() throws Exception {
        // The host joining creates the event's room, with the host as moderator.
        click(startedEventSheet(server.people.get(1)).findViewById(R.id.join));
        assertTrue(screen() instanceof ChannelFragment);
        Rooms.Room room = roomOf("Engines, a history");
        assertTrue(room.users.get(1).isModerator);

        // Tears the first activity down so that signing in as person 2 and launching start on a
        // new screen, while the room stays on the server.
        controller.pause().stop().destroy();
        click(startedEventSheet(server.people.get(2)).findViewById(R.id.join));
        assertTrue(screen() instanceof ChannelFragment);
        // Person 2 joins the room the host started.
        assertTrue(room.users.containsKey(2));
    }
}
