/*
 * Checks the home screen's list of live rooms and the search screen opened from it, with each test
 * starting signed in as the server's person 1. The helpers read one text view from each on-screen
 * row of the shared list, type a query into the search view, and drag the refresh layout down by
 * hand. Tests compare row text with the rooms, people and clubs the server was seeded with. They
 * also cover the minimum length and typing pause of room search, a query carried across tabs, and
 * a room whose failed join leaves the results.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import standin.Rooms;

/** Home's live rooms, and the search for people, clubs and rooms it opens. */
public class HomeSearchTest extends TestSupport {

    /**
     * Runs before every test, so each one begins on Home with person 1 signed in and the live
     * rooms already requested.
     */
    @Before
    public void openHome() {
        signIn(server.people.get(1));
        launch();
    }

    /** The text of each shown row's view with this id. */
    private List<String> rows(int id) {
        // Advances 20 ms first so a just-changed adapter is laid out before its children are read;
        // only attached children are read, so the result is in screen order and leaves out rows
        // scrolled off.
        advance(20);
        RecyclerView list = view(R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must hold a TextView with this id, or findViewById returns null and the
            // cast and getText throw.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private void search(String text) {
        ((SearchView) view(R.id.searchView)).setQuery(text, false);
        settle();
    }

    /** Drags the list down as far as a finger would to reload it. */
    private void pullDown() throws Exception {
        SwipeRefreshLayout refresh = view(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        // Down at y 100, a short move to 140 that starts the drag, a move to 700 that pulls 560 px
        // past the start, then release at the same height.
        int[] ys = {100, 140, 700, 700};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            // All events share down time t and are 20 ms apart, at x 100 with no meta state, so
            // the layout reads them as one continuous gesture.
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100, ys[i], 0));
        }
        assertTrue(refresh.isRefreshing());
        // The layout calls its listener when the spinner's animation ends, on a drawn frame; the
        // test's screen draws none, so the test calls it as that frame would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The field is not public, so reflection has to switch off access checks before it can be
        // read.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        settle();
    }

    @Test
    public void homeListsTheLiveRoomsAndPullingDownReloads() throws Exception {
        // Rows follow the server's room order; the club, speakers and counts checks look only at
        // the first room.
        assertEquals(List.of("How engines think", "Debugging stories"), rows(R.id.topic));
        assertEquals("Analytical Engines", rows(R.id.club).get(0));
        assertEquals("Ada Byron\nAlan Turing", rows(R.id.speakers).get(0));
        assertEquals("3 in the room · 2 speaking", rows(R.id.counts).get(0));

        // Opens a third room with person 3 as its only member; it appears only after the reload
        // and is added after the two seeded rooms.
        server.rooms.open("Late night radio", null).users.put(3, new Rooms.Member(3));
        pullDown();
        assertEquals(List.of("How engines think", "Debugging stories", "Late night radio"), rows(R.id.topic));
    }

    @Test
    public void searchingPeopleListsThoseWhoseNameMatches() {
        click(R.id.search);
        assertTrue(screen() instanceof SearchFragment);
        // The query is upper case and the name is mixed case, so matching people ignores case.
        search("HOP");
        advance(500);
        assertEquals(List.of("Grace Hopper"), rows(R.id.name));
        assertEquals(List.of("@grace"), rows(R.id.username));
    }

    @Test
    public void searchingClubsListsTheMatchingClubsAndOpensOne() {
        click(R.id.search);
        click(R.id.clubs_tab);
        search("compiler");
        advance(500);
        assertEquals(List.of("Compiler Corner"), rows(R.id.name));
        // On the clubs tab the second text view shows the member count instead of a username.
        assertEquals(List.of("2 members"), rows(R.id.username));
        click(((ViewGroup) view(R.id.list)).getChildAt(0));
        assertTrue(screen() instanceof ClubFragment);
        // The club screen is given the clicked club's id, 2, in its arguments.
        assertEquals(2, screen().getArguments().getInt("id"));
    }

    @Test
    public void searchingRoomsWaitsForTypingToPauseAndNeedsThreeCharacters() {
        click(R.id.search);
        click(R.id.rooms_tab);
        // Two characters are below the three room search needs, so even a full second later
        // nothing is listed.
        search("en");
        advance(1000);
        assertEquals(List.of(), rows(R.id.topic));

        // Typed 300 ms apart, the second query restarts the wait: 300 ms after "engi" there are no
        // rows, and after another 200 ms, 500 ms in all, the results arrive.
        search("eng");
        advance(300);
        search("engi");
        advance(300);
        assertEquals(List.of(), rows(R.id.topic));
        advance(200);
        assertEquals(List.of("How engines think"), rows(R.id.topic));
    }

    @Test
    public void aFailedJoinTakesTheRoomOutOfTheResults() {
        click(R.id.search);
        click(R.id.rooms_tab);
        search("stories");
        advance(500);
        // Looks up the room's channel code by topic so the server can mark that room ended before
        // it is clicked.
        String code = server.rooms.rooms.values().stream()
                .filter(room -> room.topic.equals("Debugging stories")).findFirst().get().channel;
        assertEquals(List.of("Debugging stories"), rows(R.id.topic));
        server.rooms.rooms.get(code).ended = true;
        click(((ViewGroup) view(R.id.list)).getChildAt(0));
        // The join fails because the room has ended, and its row is removed from the results.
        assertEquals(List.of(), rows(R.id.topic));
    }

    @Test
    public void switchingTabsSearchesTheSameTextAndCancelGoesBack() {
        click(R.id.search);
        search("engines");
        advance(500);
        // The people tab is searched first and no person matches "engines".
        assertEquals(List.of(), rows(R.id.name));

        // Switching tabs runs the same text again on the new tab without retyping it.
        click(R.id.clubs_tab);
        advance(1000);
        assertEquals(List.of("Analytical Engines"), rows(R.id.name));
        click(R.id.rooms_tab);
        advance(1000);
        assertEquals(List.of("How engines think"), rows(R.id.topic));

        click(R.id.cancel);
        assertTrue(screen() instanceof HomeFragment);
    }
}
