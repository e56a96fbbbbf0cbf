/*
 * Checks that the photos in an in-room profile sheet's suggestion list come from ListPreloader,
 * and that a preload range the user scrolls past is not fetched. The first test gives every person
 * an 8 by 8 PNG whose red channel is the person's id and serves it from the server. It then pauses
 * Glide while the list is scrolled to its end, resumes, and checks each visible row's bitmap by
 * size and red value. The second test builds a bare list with a data source that records each
 * position asked for, and detaches the preloader right after the list is drawn.
 */
package sys.social.clubhouseun.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.imageloader.ImageDataSource;
import sys.social.clubhouseun.imageloader.ListPreloader;
import sys.social.clubhouseun.imageloader.RecyclerScrollSource;
import standin.StandInServer;

/** The in-room profile sheet's suggestions get their photos from the image preloader. */
public class ImagePreloadTest extends RoomTestSupport {

    /**
     * A screen 480 dp tall keeps the sheet's list short, so scrolling to its end leaves the first
     * screen's rows and the next range well behind.
     */
    @Test
    @Config(qualifiers = "h480dp")
    public void theVisibleSuggestionsGetTheirPhotosAndARangeScrolledAwayIsCancelled() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Adds 20 people with usernames user0 to user19, so the sheet has more suggestions
            // than fit on two screens.
            server.addPerson("+120255510" + (10 + i)).username = "user" + i;
        }
        for (StandInServer.Person person : server.people.values()) {
            Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            // The red channel carries the person's id, so a bitmap shows whose photo it is; this
            // holds only while ids stay within 0 to 255.
            photo.eraseColor(Color.rgb(person.id, 0, 0));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            server.onboarding.photos.put(String.valueOf(person.id), png.toByteArray());
            // Each photo URL points at the server's photos path for that person's id, where the
            // PNG above was stored.
            person.photoUrl = "http://localhost:" + server.port() + "/photos/" + person.id;
        }
        // Grace follows Ada, so everyone after the two is suggested to her, in order.
        List<StandInServer.Person> suggested = server.people.values().stream().filter(p -> p.id > 2).collect(Collectors.toList());
        joinAsGrace();
        // Opens the profile sheet of the person in Ada's cell; the sheet is then read as the
        // latest dialog.
        click(cell("Ada"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        advance(1000);
        // The list shows rows 0-5 and the preloader asks for their photos and the next screen's,
        // 6-12; Glide holds the loads back until the user has scrolled to the end.
        RequestManager glide = Glide.with(RuntimeEnvironment.getApplication());
        glide.pauseRequests();
        click(sheet.findViewById(R.id.suggestion));
        RecyclerView list = sheet.findViewById(R.id.recycler);
        advance(200);
        // Jumps straight to position 19 while requests are paused, so the loads queued for the
        // rows first shown never start.
        list.scrollToPosition(19);
        settle();
        glide.resumeRequests();
        advance(200);

        // Decoding and delivery can take several turns, so this settles up to 200 times and stops
        // as soon as every visible row is right.
        for (int i = 0; i < 200 && !photosShown(list, suggested); i++) {
            settle();
        }
        assertTrue(photosShown(list, suggested));
        // After the jump, adapter position 14 is the top visible row.
        assertEquals(14, list.getChildAdapterPosition(list.getChildAt(0)));
        // Position 7 is in the next-screen range preloaded before the scroll; its photo never
        // reaching the server shows that range was dropped.
        assertFalse(server.onboarding.served.contains(String.valueOf(suggested.get(7).id)));
    }

    @Test
    public void aPreloaderDetachedJustAfterTheListIsDrawnAsksForNoPhotos() {
        // A bare activity holds the list, so no app screen or sheet is involved.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(new LinearLayoutManager(screen));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(screen);
                // Each of the 20 rows is at least 50 px tall and binds nothing, so the list has a
                // fixed layout.
                row.setMinimumHeight(50);
                return new RecyclerView.ViewHolder(row) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            public int getItemCount() { return 20; }
        });
        screen.setContentView(list);
        List<Integer> asked = new ArrayList<>();
        ListPreloader preloader = new ListPreloader(screen, new ImageDataSource() {
            public int getCount() { return 20; }
            // getSpan is the call that shows the preloader asking about a position, so every such
            // position is recorded.
            public int getSpan(int position) { asked.add(position); return 0; }
            public String getLabel(int section, int position) { return null; }
            public void putBitmap(int position, int section, Bitmap bitmap) {}
        }, new RecyclerScrollSource(list), null);
        // 20 ms lets the list draw once; the preloader is detached right after, and a further 200
        // ms gives any scheduled request time to run.
        advance(20);
        preloader.detach();
        advance(200);
        // No position was asked for, so detaching stopped the work queued by the first draw.
        assertTrue(asked.isEmpty());
    }

    /**
     * Whether each row on screen got the photo of its person from the preloader, at the photo's
     * own 8 px: shown, or faded from as the row's own Glide load came in later.
     */
    private static boolean photosShown(RecyclerView list, List<StandInServer.Person> suggested) {
        for (int row = 0; row < list.getChildCount(); row++) {
            Drawable shown = ((ImageView) list.getChildAt(row).findViewById(R.id.photo)).getDrawable();
            // A TransitionDrawable means the row's own Glide load is fading in over the preloaded
            // image; layer 0 is the image faded from, and that is the one checked.
            if (shown instanceof TransitionDrawable) shown = ((TransitionDrawable) shown).getDrawable(0);
            Bitmap photo = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
            // Maps the row to its person by adapter position, so suggested must be in the
            // adapter's order.
            int id = suggested.get(list.getChildAdapterPosition(list.getChildAt(row))).id;
            // A wrong width, a wrong red value or no bitmap at all fails the check; an empty list
            // passes it.
            if (photo == null || photo.getWidth() != 8 || Color.red(photo.getPixel(0, 0)) != id) return false;
        }
        return true;
    }
}
