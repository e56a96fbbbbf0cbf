/*
 * Runs the screens that follow sign-up in a Robolectric MainActivity against the test server. Each
 * test signs in a seed user, launches the activity and jumps straight to a screen with Navigator.
 * It then taps and types through TestSupport and checks both the views and what the server
 * recorded. PhoneContacts supplies the address book. pick stands in for the system picker by
 * answering the activity the photo sheet started.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;

import sys.social.clubhouseun.PhoneContacts;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.TestSupport;
import sys.social.clubhouseun.core.Navigator;
import standin.StandInServer.Person;

/** After sign-up: a photo, friends from the phone's contacts, interests, people to follow. */
public class AfterSignUpTest extends TestSupport {

    /**
     * No arguments are passed, and settle lets the screen's first requests and the main looper
     * finish before the test looks at views.
     */
    private void open(Class<? extends android.app.Fragment> screen) {
        Navigator.navigate(activity, screen, null);
        settle();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
     * rows already on screen can be read here.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the photo, a row of the sheet, and returns the picker's result as the system would. */
    private void pick(int sheetRow, Intent result) {
        click(R.id.choose_image);
        // The sheet row starts an activity for a result. The test takes that request from the
        // shadow and answers it with RESULT_OK and the given intent.
        ShadowDialog.getLatestDialog().findViewById(sheetRow).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        settle();
    }

    /**
     * Reads the bytes back from a photo URL the server handed out, to compare with what was sent.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void photoFromTheGalleryOrTheCameraBecomesTheProfilePhoto() throws Exception {
        Person ada = signIn(server.people.get(1));
        launch();
        open(AddPhotoFragment.class);
        assertFalse(view(R.id.next).isEnabled());

        // A 4 by 4 PNG is written to the cache dir and offered as the gallery's data Uri. The
        // uploaded bytes must then match it exactly, and the preview must be 4 px wide.
        Bitmap shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(activity.getCacheDir(), "picked.png");
        Files.write(file.toPath(), png.toByteArray());
        Uri picked = Uri.fromFile(file);
        pick(R.id.pick_from_library, new Intent().setData(picked));
        assertTrue(view(R.id.next).isEnabled());
        assertEquals(4, ((ImageView) view(R.id.choose_image)).getDrawable().getIntrinsicWidth());
        assertArrayEquals(png.toByteArray(), fetch(ada.profile().get("photoUrl").getAsString()));

        // The camera result carries a Bitmap in the "data" extra instead of a Uri. The server URL
        // must change, and the stored image must decode at the same 4 px width.
        String galleryUrl = ada.photoUrl;
        pick(R.id.take_photo, new Intent().putExtra("data", shot));
        assertNotEquals(galleryUrl, ada.photoUrl);
        byte[] camera = fetch(ada.photoUrl);
        assertEquals(4, BitmapFactory.decodeByteArray(camera, 0, camera.length).getWidth());

        click(R.id.next);
        assertTrue(screen() instanceof FindFriendsFragment);
    }

    @Test
    public void friendsFromContactsAreSuggestedOnGrantAndFollowed() {
        // The number is stored in international form, while the phone's contact holds a local
        // form. With that contact's name expected at row 1, the test relies on the two forms being
        // matched.
        Person reza = server.addPerson("+989121234567");
        reza.name = "Reza";
        PhoneContacts.set(new String[]{"Alan", "+12025550103"}, new String[]{"Reza", "09121234567"}, new String[]{"Kim", "+12025550177"});
        Person grace = signIn(server.people.get(2));
        launch();
        open(FindFriendsFragment.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.allow_contact_permission).performClick();
        // The screen must ask with this request code, and the same code is fed back in the result
        // below.
        assertEquals(2423, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric doesn't deliver a permission result by itself, so the test grants it and
        // then calls the callback by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(2423, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();

        RecyclerView list = view(R.id.recycler_contacts);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Reza", ((TextView) row(list, 1).findViewById(R.id.name)).getText().toString());
        // Row 1 is tapped twice, so it ends deselected, while row 0 stays selected.
        click(row(list, 0).findViewById(R.id.photo));
        click(row(list, 1).findViewById(R.id.photo));
        click(row(list, 1).findViewById(R.id.photo));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.select_icon).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.select_icon).getVisibility());

        click(R.id.find_people_btn);
        // The find-people button must send the follows and move on to interests.
        assertEquals(Set.of(1, 3), grace.following);
        assertTrue(screen() instanceof InterestFragment);
    }

    @Test
    public void refusingContactsGoesOnToInterests() {
        signIn(server.people.get(1));
        launch();
        open(FindFriendsFragment.class);
        // An interrupted request delivers no results at all.
        activity.onRequestPermissionsResult(2423, new String[0], new int[0]);
        settle();
        assertTrue(screen() instanceof InterestFragment);

        // The second path refuses through the dialog's do-not-allow button instead of an empty
        // permission result.
        open(FindFriendsFragment.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.do_not_allow_contact_permission).performClick();
        settle();
        assertTrue(screen() instanceof InterestFragment);
    }

    @Test
    public void contactsWithNobodyOnTheServiceShowTheEmptyText() {
        // Permission is granted before launch, and neither contact is expected to be shown, so the
        // empty text replaces the list.
        PhoneContacts.set(new String[]{"Kim", "+12025550177"}, new String[]{"Ada herself", "+12025550101"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        signIn(server.people.get(1));
        launch();
        open(FindFriendsFragment.class);
        assertEquals(View.VISIBLE, view(R.id.empty_list_tv).getVisibility());
        assertEquals(View.GONE, view(R.id.recycler_contacts).getVisibility());
    }

    @Test
    public void tappedInterestsAreKeptForTheUserChangeColourAndShowAgainOnBack() {
        Person ada = signIn(server.people.get(1));
        launch();
        open(InterestFragment.class);
        // Each category row holds its own nested list of topics, so topics are reached through row
        // 0's inner RecyclerView.
        RecyclerView categories = view(R.id.recycler_main_category);
        assertEquals(3, categories.getAdapter().getItemCount());
        RecyclerView tech = row(categories, 0).findViewById(R.id.recycler_sub_topics);
        TextView engineering = row(tech, 1).findViewById(R.id.topic);
        TextView ai = row(tech, 2).findViewById(R.id.topic);
        assertEquals("AI", ai.getText().toString());

        // Tapping the topics at positions 1 and 2 must store interest ids {2, 3} for the user at
        // once. A second tap on the position 2 topic must drop 3 and turn its text back from white
        // to black.
        click(engineering);
        click(ai);
        assertEquals(Set.of(2, 3), server.onboarding.interests.get(ada.id));
        assertEquals(activity.getColor(R.color.white), ai.getCurrentTextColor());
        click(ai);
        assertEquals(Set.of(2), server.onboarding.interests.get(ada.id));
        assertEquals(activity.getColor(R.color.black), ai.getCurrentTextColor());

        click(R.id.find_people_btn);
        assertTrue(screen() instanceof SuggestToFollowFragment);
        // The nested list is looked up again after back because the fragment gets a new view when
        // it returns from the back stack. The earlier references then point at views no longer
        // shown.
        activity.onBackPressed();
        settle();
        tech = row(view(R.id.recycler_main_category), 0).findViewById(R.id.recycler_sub_topics);
        assertEquals(activity.getColor(R.color.white), ((TextView) row(tech, 1).findViewById(R.id.topic)).getCurrentTextColor());
    }

    @Test
    public void suggestedPeopleComeFiftyAPageAndTheSelectedAreFollowed() {
        // Fifty-five more people are added, so one page of 50 can't hold every suggestion.
        for (int i = 0; i < 55; i++) {
            server.addPerson("+1303555" + (1000 + i)).username = "new" + i;
        }
        Person ada = signIn(server.people.get(1));
        launch();
        open(SuggestToFollowFragment.class);
        RecyclerView list = view(R.id.recycler_suggest_to_follow);
        assertEquals(50, list.getAdapter().getItemCount());
        // A failed next page is shown, and asked for again on the next scroll to the end.
        String token = ada.token;
        ada.token = null;
        list.scrollToPosition(49);
        settle();
        assertEquals("Not signed in", ShadowToast.getTextOfLatestToast());
        ada.token = token;
        // Scrolling to the top and back to position 49 is a new scroll to the end, which must ask
        // for the page again. With the token restored, the list grows from 50 to 56.
        list.scrollToPosition(0);
        settle();
        list.scrollToPosition(49);
        settle();
        assertEquals(56, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        settle();
        assertEquals("edsger", ((TextView) row(list, 0).findViewById(R.id.tvUsername)).getText().toString());
        // Row 1 is tapped twice and ends deselected, so only row 0 is still marked selected.
        click(row(list, 0));
        click(row(list, 1));
        click(row(list, 1));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.selector).getVisibility());
        click(R.id.follow);
        assertEquals(Set.of(2, 3, 4), ada.following);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void followWithNothingSelectedOpensHomeWithoutARequest() {
        signIn(server.people.get(1));
        launch();
        open(SuggestToFollowFragment.class);
        // The server is stopped first, so any request from the follow tap could not succeed. Home
        // is still expected to open.
        server.stop();
        click(R.id.follow);
        assertTrue(screen() instanceof HomeFragment);
    }
}
