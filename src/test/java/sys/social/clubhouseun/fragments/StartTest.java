package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import sys.social.clubhouseun.core.Session;
import standin.StandInServer;

/** The splash pings the server, then routes the user by the saved account. */
public class StartTest extends TestSupport {

    @Test
    public void signedOutUserGetsThePhoneLogIn() {
        launch();
        assertTrue(screen() instanceof OnboardingFragment);
        assertEquals(View.VISIBLE, view(R.id.layout_phone).getVisibility());
    }

    @Test
    public void signedInUserLandsHome() {
        // The index is a position in the server's people list; that person is fully signed up.
        signIn(server.people.get(1));
        launch();
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void accountWithoutUsernameGoesBackToOnboarding() {
        // The new person gets a name but no username, which routes back to onboarding at the
        // username step.
        StandInServer.Person person = server.addPerson("+12025550199");
        person.name = "New Person";
        signIn(person);
        launch();
        assertTrue(screen() instanceof OnboardingFragment);
        assertEquals(View.VISIBLE, view(R.id.username).getVisibility());
    }

    @Test
    public void waitlistedAccountIsRecheckedWithTheServer() {
        // The person at index 4 starts waitlisted. Clearing the flag on the server alone is enough
        // for the next launch to go home and clear the session's flag, so launch asks the server
        // again.
        StandInServer.Person edsger = signIn(server.people.get(4));
        launch();
        assertTrue(screen() instanceof WaitlistFragment);

        edsger.waitlisted = false;
        launch();
        assertTrue(screen() instanceof HomeFragment);
        assertFalse(Session.getInstance().isWaitlisted());
    }
}
