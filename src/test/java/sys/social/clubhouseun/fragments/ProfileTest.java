/*
 * Exercises the profile screen against the test server, one scenario per test. The scenarios are
 * the fields shown, following and unfollowing, the paged follower and mutual lists, blocking
 * through the options sheet and confirm dialogs, switching and adding accounts, an account whose
 * token was cleared, and changing one's own photo through the camera. Before each test, signInAda
 * signs in person 1 and launches the app. openProfile pushes a ProfileFragment carrying an id
 * argument. Assertions check the views and the server side together: follower counts, follow sets,
 * Profiles.blocked and the photo URL. inDialog and dialogText read from whichever dialog was shown
 * most recently.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.core.Session;
import standin.Profiles;
import standin.StandInServer;

/** Profiles: what they show, follows, the follow lists, blocks, accounts and one's photo. */
public class ProfileTest extends TestSupport {
    /**
     * The signed-in person, which tests read or change directly: its following set, its token, its
     * blocked set in Profiles and its photoUrl.
     */
    private StandInServer.Person ada;

    @Before
    public void signInAda() {
        ada = signIn(server.people.get(1));
        launch();
    }

    /**
     * Passes the person id under the key id, the same argument the notifications test reads back
     * from a profile opened from a row.
     */
    private void openProfile(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        Navigator.navigate(activity, ProfileFragment.class, args);
        settle();
    }

    @Test
    public void profileShowsTheServersDataAndFollowChangesTheCounts() {
        openProfile(2);
        assertEquals("Grace Hopper", text(R.id.name));
        assertEquals("@grace", text(R.id.username));
        assertEquals("Ships software, and compilers.", text(R.id.bio));
        assertEquals("2 followers", text(R.id.followers));
        assertEquals("1 following", text(R.id.following));
        assertEquals("Following", text(R.id.follow));

        click(R.id.follow);
        assertEquals("Follow", text(R.id.follow));
        assertEquals("1 followers", text(R.id.followers));
        assertEquals(1, server.people.get(2).profile().get("numFollowers").getAsInt());
        assertEquals(1, ada.profile().get("numFollowing").getAsInt());
        click(R.id.follow);
        assertEquals("Following", text(R.id.follow));
        assertEquals(2, server.people.get(2).profile().get("numFollowers").getAsInt());
    }

    @Test
    public void followListsPageWhatTheServerHolds() {
        // Adds 60 people, each following person 2 and followed by the signed-in person. With the 2
        // earlier followers the followers list must reach 62. The mutual list must reach 61: the
        // 60 new people plus one mutual follower that already existed.
        for (int i = 0; i < 60; i++) {
            StandInServer.Person fan = server.addPerson("+1202556" + String.format("%04d", i));
            fan.name = "Fan " + i;
            fan.following.add(2);
            ada.following.add(fan.id);
        }
        openProfile(2);
        click(R.id.followers);
        assertTrue(screen() instanceof ProfileFollowersFragment);
        assertEquals(62, listedToTheEnd());

        Navigator.pop(screen());
        settle();
        click(R.id.mutual);
        assertTrue(screen() instanceof MutualFollowersFragment);
        assertEquals(61, listedToTheEnd());
        RecyclerView list = view(R.id.list);
        // Position 60 is the last of the 61 mutual rows. It opens the profile of the last person
        // added, so the new people are listed in the order they were added.
        click(list.findViewHolderForAdapterPosition(60).itemView);
        assertEquals("Fan 59", text(R.id.name));
    }

    /** Scrolls the list to its end, page after page, and counts its rows. */
    private int listedToTheEnd() {
        // shown starts at -1 so the first pass always runs. Each pass scrolls to the last row so
        // the next page can load, and the loop ends when a pass adds no rows. For example, 62 rows
        // are counted once two passes in a row both see 62, and a list that never grows costs one
        // pass.
        RecyclerView list = view(R.id.list);
        for (int shown = -1; shown != list.getAdapter().getItemCount(); ) {
            shown = list.getAdapter().getItemCount();
            list.scrollToPosition(shown - 1);
            settle();
        }
        return list.getAdapter().getItemCount();
    }

    @Test
    public void blockAndUnblockThroughTheSheetAndDialogsWithSessionKeepingTheIds() {
        openProfile(2);
        click(R.id.more);
        assertEquals("Block", dialogText(R.id.tv_block));
        click(inDialog(R.id.profile_block));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Block Grace Hopper?", dialogText(R.id.name_block));
        click(inDialog(R.id.block_user));
        assertFalse(confirm.isShowing());
        assertTrue(Session.isBlocked(2));
        assertEquals(Set.of(2), Profiles.blocked.get(ada));
        assertEquals(View.GONE, view(R.id.follow).getVisibility());

        // Unblocking from the sheet needs no confirm dialog; a single click clears both blocked
        // sets and shows the follow button again.
        openProfile(2);
        click(R.id.more);
        assertEquals("Unblock", dialogText(R.id.tv_block));
        click(inDialog(R.id.profile_block));
        assertFalse(Session.isBlocked(2));
        assertEquals(Set.of(), Profiles.blocked.get(ada));
        assertEquals(View.VISIBLE, view(R.id.follow).getVisibility());

        // Person 3 is blocked in Session and on the server before opening, so the profile shows
        // the unblock button. Its confirm dialog names the person, clears both sets and hides the
        // button.
        Session.addBlockedUser(3);
        Profiles.blocked.get(ada).add(3);
        openProfile(3);
        click(R.id.unblock);
        assertEquals("Unblock Alan Turing?", dialogText(R.id.name_unblock));
        click(inDialog(R.id.unblock_user));
        assertFalse(Session.isBlocked(3));
        assertEquals(Set.of(), Profiles.blocked.get(ada));
        assertEquals(View.GONE, view(R.id.unblock).getVisibility());
    }

    @Test
    public void severalAccountsAreListedSwitchedAndAdded() {
        signIn(server.people.get(2));
        Session.switchAccount("1");
        openProfile(1);
        click(R.id.accounts);
        assertEquals("2 followers", dialogText(R.id.followers));
        RecyclerView accounts = (RecyclerView) inDialog(R.id.recycler);
        assertEquals(2, accounts.getAdapter().getItemCount());
        View grace = accounts.getChildAt(1);
        assertEquals("Grace Hopper", ((TextView) grace.findViewById(R.id.name)).getText().toString());

        // Tapping the other account finishes the activity and starts MainActivity again; after
        // relaunch the session's current user is 2.
        click(grace);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        launch();
        assertEquals("2", Session.getInstance().getUserID());
        openProfile(2);
        click(R.id.accounts);
        // Adding an account goes through the phone and code screens, taking the code from
        // server.codeFor. The flow ends on the home screen with 3 accounts and the new one, id 3,
        // current.
        click(inDialog(R.id.loginAccount));
        type(R.id.phone_input, "2025550103");
        click(R.id.next);
        type(R.id.code_input, server.codeFor("+12025550103"));
        click(R.id.next);
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(3, Session.getAccounts().size());
        assertEquals("3", Session.getInstance().getUserID());
    }

    @Test
    public void anAccountTheServerSignedOutLogsOutAndTheNextBecomesCurrent() {
        signIn(server.people.get(2));
        Session.switchAccount("1");
        // With the token cleared, the accounts dialog shows its error view. Tapping the profile
        // entry drops account 1, leaving account 2 as the only and current account, and shows the
        // onboarding screen.
        ada.token = null;
        openProfile(1);
        click(R.id.accounts);
        assertEquals(View.VISIBLE, inDialog(R.id.error).getVisibility());
        click(inDialog(R.id.profile));
        assertEquals("2", Session.getInstance().getUserID());
        assertEquals(1, Session.getAccounts().size());
        assertTrue(screen() instanceof OnboardingFragment);
    }

    @Test
    public void ownPhotoIsChangedThroughTheAddPhotoSheet() {
        click(R.id.profile);
        click(R.id.photo);
        click(inDialog(R.id.take_photo));
        // The camera is started for a result with ACTION_IMAGE_CAPTURE. The test answers with
        // RESULT_OK and an 8 by 8 bitmap under the data extra.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        settle();
        // The very same Bitmap instance must reach the photo view, and the server's photoUrl must
        // now point under /photos/ on the server's own port.
        assertSame(shot, ((BitmapDrawable) ((ImageView) view(R.id.photo)).getDrawable()).getBitmap());
        assertTrue(ada.photoUrl.startsWith("http://localhost:" + server.port() + "/photos/"));
    }

    /**
     * ShadowDialog.getLatestDialog gives the dialog shown last. In the block test that is the
     * confirm dialog after its click, which is why that test saves the confirm reference to check
     * its dismissal.
     */
    private View inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String dialogText(int id) {
        return ((TextView) inDialog(id)).getText().toString();
    }
}
