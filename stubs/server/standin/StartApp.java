/*
 * Starts the program here, where Robolectric is the Android host: the stand-in server with
 * stubs/seed.json, then MainActivity pointed at it. What the screen shows is written to
 * target/screens/start.png. Run it with the README's start command; -Dport picks the server's port.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.api.ApiRequest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(Integer.getInteger("port", 8080), "stubs/seed.json");
        System.out.println("[stand-in] serving http://localhost:" + server.port() + "/api/");
        try {
            PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                    .putString(ApiRequest.BASE_URL_KEY, "http://localhost:" + server.port() + "/api/").commit();
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 100; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            File file = writeScreen(activity, "start");
            System.out.println("[start] the first screen is in " + file);
        } finally {
            server.stop();
        }
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static File writeScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
