package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import sys.social.clubhouseun.service.VoiceService;
import standin.Rooms;
import standin.StandInServer;

/** Live rooms: starting and joining one, who is there, speaking, hands, moderating, leaving. */
@Config(qualifiers = "h1000dp")
public class LiveRoomTest extends TestSupport {

    private Rooms.Room roomOf(String topic) {
        return server.rooms.rooms.values().stream().filter(r -> r.topic.equals(topic)).findFirst().get();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        collect(view(R.id.list), names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        if (view.getId() == R.id.name) {
            names.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    @Test
    public void startingARoomFromHomeMakesTheCreatorItsHostAndSpeaker() {
        signIn(server.people.get(3));
        launch();
        click(R.id.start_room);
        Dialog topic = ShadowDialog.getLatestDialog();
        ((TextView) topic.findViewById(R.id.edtTopicName)).setText("");
        click(topic.findViewById(R.id.txtConfirm));
        assertTrue(topic.isShowing());
        ((TextView) topic.findViewById(R.id.edtTopicName)).setText("Turing machines");
        click(topic.findViewById(R.id.txtConfirm));

        assertTrue(screen() instanceof ChannelFragment);
        Rooms.Member alan = roomOf("Turing machines").users.get(3);
        assertTrue(alan.isSpeaker && alan.isModerator);
        assertTrue(VoiceService.getInstance().isHost());
        assertEquals(View.VISIBLE, view(R.id.mute).getVisibility());
        assertEquals(List.of("Alan"), names());
    }

    @Test
    public void joiningFromHomeListsTheRoomsSectionsAndAFailedJoinStaysOut() {
        StandInServer.Person barbara = server.addPerson("+12025550105");
        barbara.name = "Barbara Liskov";
        barbara.username = "barbara";
        signIn(barbara);
        launch();
        Rooms.Room debugging = roomOf("Debugging stories");
        debugging.ended = true;
        click(((android.view.ViewGroup) view(R.id.list)).getChildAt(1));
        assertTrue(screen() instanceof HomeFragment);
        assertNull(VoiceService.getInstance());

        click(((android.view.ViewGroup) view(R.id.list)).getChildAt(0));
        assertTrue(screen() instanceof ChannelFragment);
        assertEquals("How engines think", ((ChannelFragment) screen()).getToolbar().getSubtitle());
        assertEquals("Analytical Engines", text(R.id.tv_clubname));
        assertEquals(List.of("Ada", "Alan", "Grace", "Barbara"), names());
        assertFalse(VoiceService.getInstance().isSpeaker());
        assertEquals(View.GONE, view(R.id.mute).getVisibility());
    }
}
