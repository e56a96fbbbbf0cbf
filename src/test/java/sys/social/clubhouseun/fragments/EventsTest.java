/*
 * Tests the events list, the event sheet, creating and editing events, and the club page in a
 * Robolectric MainActivity. Each test signs in a seed user, launches, and reaches its screen
 * through the events button or Navigator. It checks the views and then the server's event and club
 * data through state(). The helpers scroll rows into view before reading them, answer dialogs, and
 * pop the back stack directly.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import sys.social.clubhouseun.core.Navigator;
import standin.Events;
import standin.StandInServer;

/** The events list, its sheet, creating and editing events, and the club page. */
public class EventsTest extends TestSupport {

    /**
     * The server's event and club data, which the tests read to check writes and change to set up
     * cases.
     */
    private Events state() {
        return Events.of(server);
    }

    /**
     * Signs in seed person 1, launches, and opens the events list from the home screen's button.
     */
    private void openEvents() {
        signIn(server.people.get(1));
        launch();
        click(R.id.events);
    }

    /** The list row (event card or user row) holding this text, scrolled into view. */
    private View row(String text) {
        // Each position is scrolled to and settled so that its row is laid out and any loads
        // started while binding have finished. Rows off screen have no view to search.
        RecyclerView list = view(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle();
            View row = list.getLayoutManager().findViewByPosition(i);
            ArrayList<View> hits = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring
            // case.
            row.findViewsWithText(hits, text, View.FIND_VIEWS_WITH_TEXT);
            if (!hits.isEmpty()) {
                return row;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void clickIn(Dialog dialog, int id) {
        click(dialog.findViewById(id));
    }

    /** The system back key (Robolectric's Activity.onBackPressed only finishes the activity). */
    private void back() {
        // popBackStack only queues the pop, and settle runs the main looper so that it happens.
        activity.getFragmentManager().popBackStack();
        settle();
    }

    private void openMenuAdd() {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.eventsMenuAdd, 0);
        settle();
    }

    @Test
    public void eventListShowsUpcomingEventsAndFollowsTheirClub() {
        openEvents();
        View row = row("Compilers at dawn");
        // The expected date uses the same pattern with the default locale and time zone, so it
        // holds wherever the tests run.
        assertEquals(new SimpleDateFormat("dd MMMM yyyy HH:mm").format(state().events.get(1).start), text(row, R.id.event_start_time));
        assertEquals("From Analytical Engines", text(row, R.id.club));
        assertEquals("Grace Hopper", text(row, R.id.hosts));
        assertEquals("How a compiler is born.", text(row, R.id.description));

        // Following from an event row asks to confirm with the club's name, then adds person 1 to
        // the club's followers and shows the check icon.
        click(row.findViewById(R.id.follow));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Follow Analytical Engines?", text(confirm.findViewById(android.R.id.content), R.id.title));
        clickIn(confirm, R.id.confirm);
        assertTrue(state().clubs.get(1).followers.contains(1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.check).getVisibility());

        RecyclerView list = view(R.id.list);
        // Scrolling far past the end must load the rest of the list, five rows in all.
        list.scrollBy(0, 10000);
        settle();
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void followIconFollowsAllHostsOrSaysYouAlreadyFollow() {
        openEvents();
        // For an event whose hosts the user doesn't follow, confirming must follow the hosts;
        // person 4 is the host checked here.
        click(row("Proofs by hand").findViewById(R.id.follow));
        clickIn(ShadowDialog.getLatestDialog(), R.id.confirm);
        assertTrue(server.people.get(1).following.contains(4));
        assertEquals(View.VISIBLE, row("Proofs by hand").findViewById(R.id.check).getVisibility());

        // When a host is already followed, an info dialog with no cancel button is expected
        // instead of a confirmation.
        click(row("Morning machines").findViewById(R.id.follow));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("You already follow at least one of the hosts, so you'll get notified when the conversation begins!",
                text(info.findViewById(android.R.id.content), R.id.description));
        assertEquals(View.GONE, info.findViewById(R.id.cancel).getVisibility());
        // The signed-in user hosts this event, as the edit test shows, and no follow icon is
        // expected on it.
        assertFalse(row("Engines, a history").findViewById(R.id.follow).isShown());
    }

    @Test
    public void aRowReusedWhileItsHostsAreBeingFollowedShowsItsNewEventsState() {
        StandInServer.Person kim = server.addPerson("+12025550177");
        kim.name = "Kim";
        // Four more events, 100 to 103 hours ahead, are hosted by a new person and make the list
        // long enough that scrolling reuses row views.
        for (int i = 0; i < 4; i++) {
            Events.Event talk = new Events.Event();
            talk.id = 100 + i;
            talk.name = "Talk " + i;
            talk.start = new Date(System.currentTimeMillis() + (100 + i) * 3_600_000L);
            talk.hosts.add(kim.id);
            state().events.put(talk.id, talk);
        }
        openEvents();
        View row = row("Proofs by hand");
        click(row.findViewById(R.id.follow));
        // The follow request is still under way when the row scrolls off and is reused.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        ((RecyclerView) view(R.id.list)).scrollBy(0, 10000);
        settle();
        // The old row view now shows one of the added talks and must not keep the check from the
        // follow that finished after it was reused.
        assertTrue(text(row, R.id.topic).startsWith("Talk"));
        assertEquals(View.GONE, row.findViewById(R.id.check).getVisibility());
        // Found again by text, the followed event's row must show the check once the request
        // completes.
        assertEquals(View.VISIBLE, row("Proofs by hand").findViewById(R.id.check).getVisibility());
    }

    @Test
    public void eventListOpensTheClubTheHostAndEventCreation() {
        openEvents();
        // The club link opens ClubFragment with id 1, and the first host chip opens
        // ProfileFragment with id 2, the event's host.
        click(row("Compilers at dawn").findViewById(R.id.club));
        assertTrue(screen() instanceof ClubFragment);
        assertEquals(1, screen().getArguments().getInt("id"));
        back();
        ViewGroup hosts = row("Compilers at dawn").findViewById(R.id.list_hosts);
        click(hosts.getChildAt(0));
        assertTrue(screen() instanceof ProfileFragment);
        assertEquals(2, screen().getArguments().getInt("id"));

        back();
        openMenuAdd();
        assertTrue(screen() instanceof CreateEventFragment);
    }

    @Test
    public void createEventWithAGuestPublishesItAndItIsListed() {
        openEvents();
        openMenuAdd();
        assertEquals("Ada Byron", text(R.id.user_screen_name));
        type(R.id.event_name, "Numbers tonight");
        type(R.id.description, "Bring questions.");
        // "Bring questions." is 16 characters and 184 remain, which gives a limit of 200.
        assertEquals("184 characters remaining", text(R.id.description_counter));

        // The guest is picked on the followers screen, and picking a row returns to the create
        // screen with the guest's name shown.
        click(R.id.select_guest);
        assertTrue(screen() instanceof FollowersFragment);
        click(row("Grace Hopper"));
        assertTrue(screen() instanceof CreateEventFragment);
        assertEquals("Grace Hopper", text(R.id.selected_guest));

        // The start is tomorrow at the hour two ahead, wrapped at 24, and minute 30. At 23:10 that
        // gives tomorrow 01:30. Seconds and milliseconds are zeroed because the pickers only set
        // the date, hour and minute, and the times are compared to the millisecond.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, (start.get(Calendar.HOUR_OF_DAY) + 2) % 24);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        click(R.id.select_date);
        ((DatePicker) view(R.id.date_picker)).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        click(R.id.select_time);
        ((TimePicker) view(R.id.time_picker)).setHour(start.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) view(R.id.time_picker)).setMinute(30);
        click(R.id.btn_publish);

        assertEquals("Event created", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof EventListFragment);
        // Five events exist beforehand, so the new one is expected at id 6, with the creator first
        // and then the guest as hosts.
        Events.Event created = state().events.get(6);
        assertEquals("Numbers tonight", created.name);
        assertEquals(Arrays.asList(1, 2), created.hosts);
        assertEquals(start.getTimeInMillis(), created.start.getTime());
        assertEquals("Ada Byron, Grace Hopper", text(row("Numbers tonight"), R.id.hosts));
    }

    @Test
    public void createEventTellsWhatIsMissing() {
        openEvents();
        openMenuAdd();
        // Publishing checks the name first, then the date, then the time, and a toast names the
        // first missing one. No event may be created along the way.
        click(R.id.btn_publish);
        assertEquals("Enter event name", ShadowToast.getTextOfLatestToast());
        type(R.id.event_name, "Numbers tonight");
        click(R.id.btn_publish);
        assertEquals("Select event date", ShadowToast.getTextOfLatestToast());
        ((DatePicker) view(R.id.date_picker)).updateDate(2100, 0, 1);
        click(R.id.btn_publish);
        assertEquals("Select event time", ShadowToast.getTextOfLatestToast());
        assertEquals(5, state().events.size());
    }

    @Test
    public void publishingBeforeTheProfileArrivesStillNamesTheHost() {
        openEvents();
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.eventsMenuAdd, 0);
        // Only the transaction runs, not settle, so the screen's profile request has not come back
        // when publish is tapped. The host must still be the signed-in user.
        activity.getFragmentManager().executePendingTransactions();
        ((TextView) view(R.id.event_name)).setText("Early");
        ((DatePicker) view(R.id.date_picker)).updateDate(2100, 0, 1);
        ((TimePicker) view(R.id.time_picker)).setHour(1);
        view(R.id.btn_publish).performClick();
        settle();
        assertEquals(Arrays.asList(1), state().events.get(6).hosts);
    }

    @Test
    public void editOwnEventFromItsSheet() {
        openEvents();
        // Tapping the user's own event opens its sheet with an edit action, which fills the create
        // screen and labels the button "Edit".
        click(row("Engines, a history"));
        clickIn(ShadowDialog.getLatestDialog(), R.id.edit);
        assertTrue(screen() instanceof CreateEventFragment);
        assertEquals("Engines, a history", text(R.id.event_name));
        assertEquals("Edit", text(R.id.btn_publish));

        type(R.id.event_name, "Engines, the whole history");
        click(R.id.btn_publish);
        assertEquals("Event edited", ShadowToast.getTextOfLatestToast());
        // The edit must keep id 4 and its host list, change only the name, and return to the list.
        Events.Event edited = state().events.get(4);
        assertEquals("Engines, the whole history", edited.name);
        assertEquals(Arrays.asList(1), edited.hosts);
        assertTrue(screen() instanceof EventListFragment);
    }

    @Test
    public void eventSheetSharesCopiesAddsToCalendarAndFollowsTheClub() {
        openEvents();
        click(row("Compilers at dawn"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        View content = sheet.findViewById(android.R.id.content);
        assertEquals("Compilers at dawn", text(content, R.id.topic));
        assertEquals("From Analytical Engines", text(content, R.id.club));
        assertEquals("Grace Hopper", text(content, R.id.hosts));
        // Event 1 is hosted by someone else, so no edit action is expected on its sheet.
        assertEquals(View.GONE, sheet.findViewById(R.id.edit).getVisibility());
        // The event link is built from the server's port.
        String url = "http://localhost:" + server.port() + "/event/1";

        clickIn(sheet, R.id.share);
        // The share chooser wraps the send intent in EXTRA_INTENT, and the text sits on that inner
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Compilers at dawn\nEvent url:\n" + url,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        clickIn(sheet, R.id.copy_link);
        assertEquals(url, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // The calendar intent is ACTION_EDIT, with beginTime set to the event's start in
        // milliseconds.
        clickIn(sheet, R.id.add_to_cal);
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals(state().events.get(1).start.getTime(), calendar.getLongExtra("beginTime", 0));

        // The sheet's follow goes through the same confirmation as the list and must show the
        // check on the sheet.
        clickIn(sheet, R.id.follow);
        clickIn(ShadowDialog.getLatestDialog(), R.id.confirm);
        assertTrue(state().clubs.get(1).followers.contains(1));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.check).getVisibility());
    }

    @Test
    public void expiredEventSheetSaysSoAndDisablesItsActions() {
        openEvents();
        // An event already past must show the expired label, hide join and disable share, copy
        // link and add to calendar.
        click(row("Yesterday's talk"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.expired).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.join).getVisibility());
        for (int id : new int[] {R.id.share, R.id.copy_link, R.id.add_to_cal}) {
            assertFalse(sheet.findViewById(id).isEnabled());
        }
    }

    /**
     * Signs in the given seed person and opens the club whose id is passed under "id".
     */
    private void openClub(int person, int club) {
        signIn(server.people.get(person));
        launch();
        Bundle args = new Bundle();
        args.putInt("id", club);
        Navigator.navigate(activity, ClubFragment.class, args);
        settle();
    }

    @Test
    public void clubPageShowsTheClubFollowsItListsMembersAndShares() {
        openClub(1, 1);
        assertEquals("Analytical Engines", text(R.id.name));
        assertEquals("Machines that compute, and the people who build them.", text(R.id.description));
        // Club 1 has two members in the seed data.
        assertEquals("2 members", text(R.id.members_count));
        assertEquals(View.GONE, view(R.id.photo).getVisibility());

        // The follow button toggles: the first tap adds person 1 to the followers and shows
        // "Following", and the second undoes both.
        click(R.id.follow);
        assertTrue(state().clubs.get(1).followers.contains(1));
        assertEquals("Following", text(R.id.follow));
        click(R.id.follow);
        assertFalse(state().clubs.get(1).followers.contains(1));
        assertEquals("Follow", text(R.id.follow));

        row("Grace Hopper");
        row("Alan Turing");
        click(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Unlike the event link, the expected club link carries no port.
        assertEquals("Analytical Engines\nclub url:\nhttp://localhost/club/1",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.rules);
        // Each rule is expected as its title and text on separate lines, followed by a blank line.
        assertEquals("Be kind\nDisagree with ideas, not people.\n\n",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.txt_rules));
    }

    @Test
    public void clubMembersGetNoFollowButtonAndAClubWithoutRulesSaysSo() {
        // Person 2 is a member of club 1 and gets no follow button. Club 2 has no rules, so the
        // rules button must give a toast instead of a dialog.
        openClub(2, 1);
        assertEquals(View.GONE, view(R.id.follow).getVisibility());
        Bundle args = new Bundle();
        args.putInt("id", 2);
        Navigator.navigate(activity, ClubFragment.class, args);
        settle();
        click(R.id.rules);
        assertEquals("No rules was defined", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clubMembersComePageByPage() {
        // Sixty members are added to the two already in club 1, 62 in all.
        for (int i = 0; i < 60; i++) {
            StandInServer.Person member = server.addPerson("+120255510" + (10 + i));
            member.name = "Member " + i;
            state().clubs.get(1).members.add(member.id);
        }
        openClub(1, 1);
        RecyclerView list = view(R.id.list);
        // The first page holds 50, and scrolling to position 49 must load the remaining 12.
        assertEquals(50, list.getAdapter().getItemCount());
        list.scrollToPosition(49);
        settle();
        assertEquals(62, list.getAdapter().getItemCount());
    }
}
