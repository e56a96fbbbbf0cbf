package sys.social.clubhouseun.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.db.ChannelRepository;
import sys.social.clubhouseun.db.EventRepository;
import sys.social.clubhouseun.TestSupport;
import standin.Rooms;
import standin.StandInServer;

/** What the live-room tests share: rooms by topic, the room screen's names, joining and hosting. */
@Config(qualifiers = "h1000dp")
public abstract class RoomTestSupport extends TestSupport {

    /** The saved-room databases are app-wide singletons: each test starts them empty. */
    @Before
    public void emptySavedRooms() throws Exception {
        // The private static "instance" field is found by name through reflection, so renaming
        // either class or its field makes this throw and fails every test in the subclasses.
        for (String name : new String[]{"ChannelDatabase", "RoomEventDatabase"}) {
            Field instance = Class.forName("sys.social.clubhouseun.db." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Both repositories are built again against the application right after the reset, so the
        // fresh databases exist before any screen asks for them.
        new ChannelRepository(RuntimeEnvironment.getApplication());
        new EventRepository(RuntimeEnvironment.getApplication());
        // The permission is granted on Robolectric's application shadow, so any check for it in
        // the app finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    protected Rooms.Room roomOf(String topic) {
        // The first room whose topic matches exactly is returned, and get() throws
        // NoSuchElementException when none does, which fails the calling test.
        return server.rooms.rooms.values().stream().filter(r -> r.topic.equals(topic)).findFirst().get();
    }

    protected List<String> names() {
        List<String> names = new ArrayList<>();
        // The search starts at the screen's list and walks it depth-first, so names come back in
        // child order.
        collect(view(R.id.list), names);
        return names;
    }

    protected static void collect(View view, List<String> names) {
        // A view with the name id is not searched further and must be a TextView, or the cast
        // throws; views that are neither a match nor a group are skipped.
        if (view.getId() == R.id.name) {
            names.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    /** Grace, a listener, joins the seeded room that Ada moderates. */
    protected Rooms.Room joinAsGrace() {
        // The index is a position in the server's people list, not a user id.
        signIn(server.people.get(2));
        launch();
        // The first row the list shows is clicked, which must be the seeded room for the returned
        // room to match.
        click(((ViewGroup) view(R.id.list)).getChildAt(0));
        return roomOf("How engines think");
    }

    /** Alan starts a room of his own and Barbara, acting from the test, joins it. */
    protected Rooms.Room hostWithBarbara(StandInServer.Person barbara) throws Exception {
        // Name and username are set on the server before the host signs in, so whatever the app
        // later reads about this person already carries them.
        barbara.name = "Barbara Liskov";
        barbara.username = "barbara";
        signIn(server.people.get(3));
        launch();
        click(R.id.start_room);
        // The latest dialog is the topic prompt that start_room opened; typing a topic and
        // confirming creates the room the next line looks up.
        Dialog topic = ShadowDialog.getLatestDialog();
        ((TextView) topic.findViewById(R.id.edtTopicName)).setText("Machines");
        click(topic.findViewById(R.id.txtConfirm));
        Rooms.Room room = roomOf("Machines");
        // The join is sent to the server as the other person, not through the app, and the advance
        // that follows gives the app time to see it before the room is returned.
        as(barbara, "join_channel", "channel", room.channel);
        advance(1000);
        return room;
    }

    protected static List<String> actions(JsonObject events) {
        List<String> actions = new ArrayList<>();
        // Each item of the "events" array must hold an "action" string, or Gson throws; the order
        // of the array is kept.
        events.getAsJsonArray("events").forEach(e -> actions.add(e.getAsJsonObject().get("action").getAsString()));
        return actions;
    }

    protected View cell(String name) {
        RecyclerView list = view(R.id.list);
        // Only the rows the RecyclerView has laid out as children are searched, so a row scrolled
        // out of view is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView cellName = list.getChildAt(i).findViewById(R.id.name);
            if (cellName != null && cellName.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no cell for " + name);
    }

    /** The rows a query gives once there are any, as the screens that observe it see them. */
    protected static <T> List<T> rows(LiveData<List<T>> query) {
        List<T> rows = new ArrayList<>();
        // Each delivery replaces the list, so after the loop it holds the latest value delivered.
        Observer<List<T>> observer = list -> {
            rows.clear();
            rows.addAll(list);
        };
        query.observeForever(observer);
        // The loop waits at most 300 rounds of 10 ms, about three seconds. An empty list does not
        // end the wait, so a query that stays empty returns an empty list only after the full
        // wait.
        for (int i = 0; i < 300 && rows.isEmpty(); i++) {
            // Idling runs the tasks posted to the main looper, where LiveData delivers to
            // observers; the sleep gives work on other threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The method declares no checked exceptions, so an interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
        // Removing the observer stops later deliveries from changing the list the caller holds.
        query.removeObserver(observer);
        return rows;
    }
}
