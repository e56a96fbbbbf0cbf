/*
 * Checks the screen that invites the phone's contacts. It lists contacts who are not in the app
 * with their friend counts, filters them by name or number, and turns a typed number that matches
 * no contact into a row that can be invited. Sending an invite lowers the count of invites left.
 * Before any of this the screen asks for the contacts permission, and offers the app's settings
 * after a refusal. Row text is read from every adapter position as name and bio, and the helpers
 * poll until the screen's own threads produce the rows a check expects.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import sys.social.clubhouseun.PhoneContacts;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import sys.social.clubhouseun.dialogs.CancelConfirmDialog;
import standin.Notifications;
import standin.StandInServer.Person;

/** Inviting the phone's contacts to the app. */
public class InviteContactsTest extends TestSupport {

    /**
     * Reads every adapter position, not just attached children, so each position needs a bound
     * holder; one without a holder makes findViewHolderForAdapterPosition return null and the read
     * throws.
     */
    private List<String> rows() {
        RecyclerView list = view(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
            rows.add(name.getText() + " | " + ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.bio)).getText());
        }
        return rows;
    }

    /** Settles until the screen's own threads (contacts, filter) have done what the check waits for. */
    private void waitFor(BooleanSupplier done) {
        // Gives up after 200 settles without failing, so the caller's own assertion reports what
        // was actually shown.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            settle();
        }
    }

    private List<String> rows(int count) {
        // Returns whatever is shown once the count matches or the wait runs out; the caller
        // compares the rows.
        waitFor(() -> rows().size() == count);
        return rows();
    }

    private void search(String text, String onlyRow) {
        ((SearchView) view(R.id.searchView)).setQuery(text, false);
        // The assertion after the wait turns a timeout into a failure that shows the rows found.
        waitFor(() -> rows().equals(List.of(onlyRow)));
        assertEquals(List.of(onlyRow), rows());
    }

    @Test
    public void suggestedContactsAreFilteredAndInvited() {
        // Three phone contacts, but only Kim and Lee are listed below, so the contact named Alan
        // is left out of the suggestions.
        PhoneContacts.set(new String[]{"Alan", "+12025550103"}, new String[]{"Kim", "+12025550177"}, new String[]{"Lee", "+12025550178"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Person 2 has uploaded Kim's number, and Kim's row shows Friends: 2 where Lee's shows 1.
        Notifications.of(server).uploaded.put(2, Set.of("+12025550177"));
        Person ada = signIn(server.people.get(1));
        launch();
        click(R.id.invite);
        // Five invites are left before any is sent, and four after.
        assertEquals("5 INVITES LEFT", text(R.id.title));
        assertEquals(List.of("Kim | +12025550177 · In app: No · Is invited: No · Friends: 2",
                "Lee | +12025550178 · In app: No · Is invited: No · Friends: 1"), rows(2));

        // "LEE" finds "Lee", so names are matched ignoring case; "0177" finds Kim by part of her
        // number.
        search("LEE", "Lee | +12025550178 · In app: No · Is invited: No · Friends: 1");
        search("0177", "Kim | +12025550177 · In app: No · Is invited: No · Friends: 2");
        // A number matching no contact still gives one row, with the number as its name and an
        // empty bio.
        search("+447700900123", "+447700900123 | ");

        RecyclerView list = view(R.id.list);
        TextView invite = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.follow_btn);
        assertEquals("invite", invite.getText().toString());
        // Inviting goes through a confirmation dialog; the invite is sent only on its positive
        // button.
        click(invite);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The server records who sent the invite under the invited number, here person 1's id.
        assertEquals(ada.id, (int) Notifications.of(server).invited.get("+447700900123"));
        assertEquals("4 INVITES LEFT", text(R.id.title));
        assertEquals("Invite sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsPermissionIsAskedAndAfterAPermanentRefusalTheSettingsAreOffered() {
        PhoneContacts.set(new String[]{"Kim", "+12025550177"});
        signIn(server.people.get(1));
        launch();
        click(R.id.invite);
        // Permission is asked for on the screen's own thread, so the test waits for the request,
        // which uses request code 0.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The refusal is fed back to the activity as the system would deliver it.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();

        // Leaving and reopening after the refusal shows a confirm dialog offering Settings instead
        // of asking for the permission again.
        activity.onBackPressed();
        click(R.id.invite);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CancelConfirmDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Settings", ((TextView) offer.findViewById(R.id.confirm)).getText().toString());
        click(offer.findViewById(R.id.confirm));
        // The settings screen is started for a result with the same request code 0.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(0, settings.requestCode);

        // Granting and then returning, even with RESULT_CANCELED, makes the screen check the
        // permission again and load the one contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, rows(1).size());
    }
}
