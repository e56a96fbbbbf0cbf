package sys.social.clubhouseun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.model.Account;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.core.Session;
import standin.StandInServer;

/**
 * What the tests share: a stand-in server per test with the seed users, the app pointed at it, a
 * signed-in user, and ways to wait for requests and to tap and type as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class TestSupport {
    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, "stubs/seed.json");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiRequest.BASE_URL_KEY, "http://localhost:" + server.port() + "/api/").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves the account as the code check does, so the app starts signed in as the person. */
    protected StandInServer.Person signIn(StandInServer.Person person) {
        FullUser profile = new Gson().fromJson(person.profile(), FullUser.class);
        Session.save(new Account(String.valueOf(person.id), server.signIn(person), person.waitlisted,
                profile, "", "", false, true, true, person.phone));
        return person;
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the request threads and the main thread until neither has work left. */
    protected void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ApiRequest.executor;
        for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            quiet = idle ? quiet + 1 : 0;
            // Also when it looks idle: a request handed to a starting thread is not counted yet.
            sleep(5);
        }
    }

    /** Lets the main thread's clock run on, for debounces and timers, then settles. */
    protected void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected <F extends Fragment> F screen() {
        return (F) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V view(int id) {
        return (V) activity.findViewById(id);
    }

    protected void click(int id) {
        click(view(id));
    }

    protected void click(View view) {
        view.performClick();
        settle();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        settle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
