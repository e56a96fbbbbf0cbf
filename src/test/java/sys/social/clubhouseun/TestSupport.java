package sys.social.clubhouseun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
        // Each request gets a new thread, which counts as active from the moment it is handed the
        // request; an idle thread taking it over would not, until it runs.
        ((ThreadPoolExecutor) ApiRequest.executor).setKeepAliveTime(1, TimeUnit.NANOSECONDS);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiRequest.BASE_URL_KEY, "http://localhost:" + server.port() + "/api/").commit();
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        services.values().forEach(ServiceController::destroy);
        server.stop();
    }

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every service start the app asked for, oldest first. */
    protected final List<Intent> startedServices = new ArrayList<>();

    /** Starts the services the app asked for and ends those that stopped, as the system does. */
    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean ran = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ran = true) {
            startedServices.add(intent);
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    services.put(type, service = Robolectric.buildService(type, intent).create());
                }
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                it.remove();
                ran = true;
            }
        }
        return ran;
    }

    /** Calls the stand-in's API as this person does, for a second user acting from the test. */
    protected JsonObject as(StandInServer.Person person, String endpoint, Object... keysAndValues) throws IOException {
        if (person.token == null) {
            server.signIn(person);
        }
        JsonObject body = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.add((String) keysAndValues[i], new Gson().toJsonTree(keysAndValues[i + 1]));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/" + endpoint).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Token " + person.token);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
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
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() & !runServices();
            quiet = idle ? quiet + 1 : 0;
            // Also when idle: a request handed to a pool thread counts as active a moment later.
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
