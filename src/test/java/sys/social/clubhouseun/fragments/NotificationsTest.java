/*
 * Checks the notifications screen and the push-message path against the test server, asserting
 * what the app shows and which service start or screen each tap produces. The list test puts
 * notifications on the server and opens the screen twice, so the second visit must show an item
 * added after the first. It then checks row order, row alpha, the stored last-seen id and where
 * each row leads. The push test feeds a message to CloudMessaging, inspects the posted
 * notification and its content intent, then replays that intent at a cold start and into a running
 * activity.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import sys.social.clubhouseun.notification.CloudMessaging;
import standin.Notifications;
import standin.StandInServer.Person;

/** The notifications list, and push messages with their room links. */
public class NotificationsTest extends TestSupport {

    /**
     * findViewHolderForAdapterPosition returns null for a position that has no bound view, so this
     * helper only suits rows already laid out on screen.
     */
    private View row(int position) {
        return ((RecyclerView) view(R.id.list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.name)).getText().toString();
    }

    /**
     * Removes and returns the oldest recorded service start, or null when none is left, so each
     * start is seen once; the last assertNull in the push test relies on both earlier starts
     * having been taken.
     */
    private Intent startedService() {
        return startedServices.isEmpty() ? null : startedServices.remove(0);
    }

    @Test
    public void notificationsListJoinsRoomsAndOpensSendersProfiles() {
        Person ada = signIn(server.people.get(1));
        Notifications notes = Notifications.of(server);
        notes.add(ada, Notifications.FOLLOWED, "A new follower", null, null);
        notes.add(ada, Notifications.FOLLOWED, "Alan Turing followed you", server.people.get(3), null);
        // The invite is added only after the first visit and a back press, so finding three items
        // on the second visit shows the list is fetched again when the screen is reopened.
        launch();
        click(R.id.notifications);
        activity.onBackPressed();
        notes.add(ada, Notifications.ROOM_INVITE, "Grace Hopper invited you to a room", server.people.get(2), "abc123");
        click(R.id.notifications);

        // Rows come newest first: the invite added last is row 0, and the first follow, added with
        // a null sender, is row 2 and shows the fallback name "someone".
        assertEquals(3, ((RecyclerView) view(R.id.list)).getAdapter().getItemCount());
        assertEquals("Grace Hopper", name(0));
        // Row 0 was added after the first visit and is drawn at full alpha, while row 1 was listed
        // on that visit and is drawn at 0.8.
        assertEquals(1.0f, row(0).getAlpha(), 0);
        assertEquals(0.8f, row(1).getAlpha(), 0.001);
        assertEquals("someone", name(2));
        // The default of 0 passed to getInt means a stored value must exist for this to pass;
        // showing the list leaves 3 under last_notification_id in the session preferences.
        assertEquals(3, activity.getSharedPreferences("session", Context.MODE_PRIVATE).getInt("last_notification_id", 0));

        // An invite row with a channel starts a service whose channel extra is that channel, a row
        // with no sender leaves the notifications screen in place, and a follow row with a sender
        // opens that sender's profile with id argument 3.
        click(row(0));
        assertEquals("abc123", startedService().getStringExtra("channel"));
        click(row(2));
        assertTrue(screen() instanceof NotificationsFragment);
        click(row(1));
        assertTrue(screen() instanceof ProfileFragment);
        assertEquals(3, screen().getArguments().getInt("id"));
    }

    @Test
    public void aTappedPushLinkOpensTheAppAndJoinsTheRoomAtStartOrWhileRunning() {
        Bundle message = new Bundle();
        // The title and body keys must come back as the posted notification's title and text, and
        // notification_on_click holds the room link that later appears in the content intent.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Grace Hopper");
        message.putString("gcm.n.body", "invited you to a room");
        message.putString("notification_on_click", "https://localhost/room/abc123");
        Robolectric.setupService(CloudMessaging.class).onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // getAllNotifications lists what was posted through the manager; only the first entry is
        // checked, since the service handled one message.
        android.app.Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("10001", posted.getChannelId());
        assertEquals("Grace Hopper", shadowOf(posted).getContentTitle());
        assertEquals("invited you to a room", shadowOf(posted).getContentText());
        // Pins the raw resource id that the expected sound Uri is built from; the channel's sound
        // must be the android.resource Uri of that file in the app package.
        assertEquals(0x7f0f0000, R.raw.notification_sound);
        assertEquals(Uri.parse("android.resource://sys.social.clubhouseun/" + R.raw.notification_sound),
                manager.getNotificationChannel("10001").getSound());
        // getSavedIntent unwraps the PendingIntent. It must be an ACTION_VIEW that the package
        // manager resolves to MainActivity, so tapping the notification opens the app on the link.
        Intent link = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // Cold start: MainActivity built with the link as its launch intent joins room abc123 and
        // keeps the home screen showing.
        signIn(server.people.get(1));
        activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        settle();
        assertEquals("abc123", startedService().getStringExtra("channel"));
        assertTrue(screen() instanceof HomeFragment);

        // While running: the same link delivered through newIntent starts the join again.
        launch();
        controller.newIntent(link);
        settle();
        assertEquals("abc123", startedService().getStringExtra("channel"));

        // A link whose path is /event/ instead of /room/ starts no service when handleViewIntent
        // is called on it directly.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/event/abc123")));
        activity.handleViewIntent();
        assertNull(startedService());
    }
}
