/*
 * Stores recorded rooms and room events through ChannelRepository and EventRepository on
 * Robolectric, then reads them back and checks them. Writes run on RoomEventDatabase.executor, so
 * each test calls drain before reading. Reads come back as LiveData, which await observes while it
 * idles the main looper. The last test round-trips a message through Converters, including the
 * null cases.
 */
package sys.social.clubhouseun.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import sys.social.clubhouseun.db.entity.RoomEvent;
import sys.social.clubhouseun.db.entity.RoomEventRow;

/** Recorded rooms and their events go through the two Room databases and come back. */
@RunWith(RobolectricTestRunner.class)
public class RecordingStoreTest {

    /**
     * Observes forever and polls up to 200 times at 10 ms each, about two seconds, idling the main
     * looper each time so that LiveData delivers there. It returns the latest value delivered and
     * fails if none arrived.
     */
    static <T> T await(LiveData<T> data) throws InterruptedException {
        List<T> got = new ArrayList<>();
        Observer<T> observer = got::add;
        data.observeForever(observer);
        for (int i = 0; i < 200 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removed so that later changes to the same LiveData don't pile into a list nobody reads.
        data.removeObserver(observer);
        assertTrue("no value arrived", !got.isEmpty());
        return got.get(got.size() - 1);
    }

    /** Waits until the repositories' write pool has run every task handed to it. */
    static void drain() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) RoomEventDatabase.executor;
        // Stops once completed tasks catch up with submitted tasks, or after about five seconds;
        // it returns quietly if the pool never caught up.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * The file path and channel JSON are built from the start time and channel, so each row can be
     * told apart in the assertions.
     */
    private static RoomEventRow row(int channelId, long start, int baseState) {
        return new RoomEventRow("/rec/" + start + ".m4a", ("{\"channelId\":" + channelId + "}").getBytes(),
                channelId, new Date(start), baseState);
    }

    @Test
    public void recordedRoomsAreListedAndFoundByTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChannelRepository repository = new ChannelRepository(app);
        // Inserted out of time order, with one row in base state 2 and one row for another
        // channel, so the sort and the filtering both show.
        repository.insert(row(7, 3000, 1));
        repository.insert(row(7, 1000, 1));
        repository.insert(row(7, 2000, 2));
        repository.insert(row(8, 1500, 1));
        drain();

        // Three rows are expected, oldest start first (1000, 1500, 3000), and the base-state-2 row
        // at 2000 is not among them.
        List<RoomEventRow> saved = await(repository.getActiveChannels());
        assertEquals(3, saved.size());
        assertEquals(1000, saved.get(0).getRecordStart().getTime());
        assertEquals(1500, saved.get(1).getRecordStart().getTime());
        assertEquals("/rec/3000.m4a", saved.get(2).getFilePath());
        assertEquals("{\"channelId\":7}", new String(saved.get(2).getChannelJson()));

        // At 2500, channel 7 has recordings starting at 1000 and 2000; the expected single row is
        // the 2000 one, the latest start not after the time, even with base state 2.
        List<RoomEventRow> at = await(repository.getChannelAt(7, 2500));
        assertEquals(1, at.size());
        assertEquals(2000, at.get(0).getRecordStart().getTime());
        assertEquals(2, (int) at.get(0).getBaseState());
        // 999 is earlier than any channel 7 recording, so nothing is expected.
        assertTrue(await(repository.getChannelAt(7, 999)).isEmpty());
    }

    @Test
    public void roomEventsAreReadByRangeAndFiveMinuteWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventRepository repository = new EventRepository(app);
        long t = 1_000_000;
        // Offsets of 0, one minute, exactly five minutes and five minutes plus 1 ms test the edges
        // of both the range read and the window read.
        for (long offset : new long[]{0, 60_000, 300_000, 300_001}) {
            JsonObject message = new JsonObject();
            message.addProperty("action", "join_channel");
            message.addProperty("at", t + offset);
            repository.addEvent(new RoomEvent("join_channel", message, "abc", 5, new Date(t + offset), 11));
        }
        JsonObject other = new JsonObject();
        other.addProperty("action", "leave_channel");
        // Channel 6's event shares the start time t and must not show up in channel 5's reads.
        repository.addEvent(new RoomEvent("leave_channel", other, "xyz", 6, new Date(t), 12));
        drain();

        // The range starts at t + 1, which drops the event at t. The upper bound of t + 300000 is
        // kept, so two events are expected.
        List<RoomEvent> range = await(repository.getEventsInRange(5, t + 1, t + 300_000));
        assertEquals(2, range.size());
        assertEquals(t + 60_000, range.get(0).getTimestamp().getTime());
        assertEquals(t + 60_000, range.get(0).getMessage().get("at").getAsLong());
        assertEquals("abc", range.get(0).getChannel());
        assertEquals(11, (int) range.get(1).getUserId());

        // From t, the events at 0, 60000 and 300000 are expected but not 300001, which shows a
        // window of 300000 ms with both ends included.
        List<RoomEvent> window = await(repository.getEventsInWindow(5, t));
        assertEquals(3, window.size());
        assertEquals(t + 300_000, window.get(2).getTimestamp().getTime());
        assertEquals("join_channel", window.get(2).getAction());
    }

    @Test
    public void messagesSurviveTheJsonConversion() {
        JsonObject message = new JsonObject();
        message.addProperty("action", "user_mute");
        message.addProperty("muted", true);
        // The message has to come back equal after the string round trip. A null string is
        // expected to give an empty object, and a null object a null string.
        JsonObject back = Converters.stringToJson(Converters.jsonToString(message));
        assertEquals(message, back);
        assertEquals(0, Converters.stringToJson(null).size());
        assertEquals(null, Converters.jsonToString(null));
    }
}
