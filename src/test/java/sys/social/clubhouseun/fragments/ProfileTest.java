package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import sys.social.clubhouseun.core.Navigator;
import standin.StandInServer;

/** Profiles: what they show, follows, the follow lists, blocks, accounts and one's photo. */
public class ProfileTest extends TestSupport {
    private StandInServer.Person ada;

    @Before
    public void signInAda() {
        ada = signIn(server.people.get(1));
        launch();
    }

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
        assertEquals(1, server.people.get(2).profile().get("numFollowers").getAsInt());
        assertEquals(1, ada.profile().get("numFollowing").getAsInt());
        click(R.id.follow);
        assertEquals("Following", text(R.id.follow));
        assertEquals(2, server.people.get(2).profile().get("numFollowers").getAsInt());
    }

    @Test
    public void followListsPageWhatTheServerHolds() {
        for (int i = 0; i < 60; i++) {
            StandInServer.Person fan = server.addPerson("+1202556" + String.format("%04d", i));
            fan.name = "Fan " + i;
            fan.following.add(2);
            ada.following.add(fan.id);
        }
        openProfile(2);
        click(R.id.followers);
        assertTrue(screen() instanceof FollowersFragment2);
        assertEquals(62, listedToTheEnd());

        Navigator.pop(screen());
        settle();
        click(R.id.mutual);
        assertTrue(screen() instanceof MutualFollowersFragment);
        assertEquals(61, listedToTheEnd());
    }

    /** Scrolls the list to its end, page after page, and counts its rows. */
    private int listedToTheEnd() {
        RecyclerView list = view(R.id.list);
        for (int shown = -1; shown != list.getAdapter().getItemCount(); ) {
            shown = list.getAdapter().getItemCount();
            list.scrollToPosition(shown - 1);
            settle();
        }
        return list.getAdapter().getItemCount();
    }
}
