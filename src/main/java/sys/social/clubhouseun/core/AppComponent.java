package sys.social.clubhouseun.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The app-wide objects: the Gson that reads and writes the API's JSON and the stored JSON.
 */
public class AppComponent {
    private static final AppComponent instance = new AppComponent();
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    public static AppComponent getInstance() {
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
