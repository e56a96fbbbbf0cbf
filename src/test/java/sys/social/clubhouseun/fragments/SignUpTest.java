package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import sys.social.clubhouseun.core.Session;
import standin.StandInServer;

/** Signing up and in by phone, step by step. */
public class SignUpTest extends TestSupport {

    private void enterPhone(String nationalNumber) {
        // Nine digits keep next disabled and the full ten enable it; a number shorter than nine
        // characters makes substring throw. The server lookups use +1, so the picker's country
        // must resolve to that calling code.
        type(R.id.phone_input, nationalNumber.substring(0, 9));
        assertFalse(view(R.id.next).isEnabled());
        type(R.id.phone_input, nationalNumber);
        assertTrue(view(R.id.next).isEnabled());
        click(R.id.next);
    }

    @Test
    public void newUserSignsUpWithNameAndUsername() {
        launch();
        enterPhone("2025550142");
        String code = server.codeFor("+12025550142");
        // Three characters of the code keep next disabled; the whole code is typed before next is
        // pressed.
        type(R.id.code_input, code.substring(0, 3));
        assertFalse(view(R.id.next).isEnabled());
        type(R.id.code_input, code);
        click(R.id.next);

        // An unknown number leads to the name step, and next stays disabled until the family name
        // is typed too.
        assertEquals(View.VISIBLE, view(R.id.layout_name).getVisibility());
        type(R.id.name, "Mary");
        assertFalse(view(R.id.next).isEnabled());
        type(R.id.family, "Shelley");
        click(R.id.next);
        type(R.id.username, "mary");
        click(R.id.next);

        assertTrue(screen() instanceof AddPhotoFragment);
        StandInServer.Person mary = server.byPhone("+12025550142");
        // The server stores the first and family name joined by one space.
        assertEquals("Mary Shelley", mary.name);
        assertEquals("mary", mary.username);
        assertEquals("mary", Session.getInstance().getUserProfile().username);

        // A second launch finds the saved session and goes straight home, with the server's
        // numeric id as the session's user id string.
        launch();
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(String.valueOf(mary.id), Session.getInstance().getUserID());
    }

    @Test
    public void existingUserLandsHomeAndAWrongCodeShowsTheServersError() {
        launch();
        enterPhone("2025550102");
        // The code typed is sure to differ from the real one: 8888 when the real code is 9999, and
        // 9999 otherwise.
        type(R.id.code_input, "9999".equals(server.codeFor("+12025550102")) ? "8888" : "9999");
        click(R.id.next);
        // The toast shows the server's refusal message as it is.
        assertEquals("That code is not right", ShadowToast.getTextOfLatestToast());

        String previous = server.codeFor("+12025550102");
        // After resend, asking for a call shows a toast starting with the number, and the server
        // then holds a code for it, which the next step types.
        click(R.id.tv_resend);
        click(R.id.tv_call);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We are calling +12025550102"));
        assertNotEquals(null, server.codeFor("+12025550102"));

        type(R.id.code_input, server.codeFor("+12025550102"));
        click(R.id.next);
        assertTrue(screen() instanceof HomeFragment);
        assertEquals("grace", Session.getInstance().getUserProfile().username);
    }

    @Test
    public void waitlistedNumberWaitsAndCanLogInAgain() {
        launch();
        enterPhone("2025550104");
        type(R.id.code_input, server.codeFor("+12025550104"));
        click(R.id.next);

        // A waitlisted number that enters its code lands on the waitlist screen, which shows the
        // number.
        assertTrue(screen() instanceof WaitlistFragment);
        assertTrue(text(R.id.tv_reserve).startsWith("+12025550104 for you"));
        // Login from the waitlist signs the user out and returns to onboarding.
        click(R.id.login);
        assertFalse(Session.isLoggedIn());
        assertTrue(screen() instanceof OnboardingFragment);
    }
}
