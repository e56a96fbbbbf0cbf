package sys.social.clubhouseun;

import android.app.Application;
import android.content.Context;

import sys.social.clubhouseun.db.ChannelRepository;
import sys.social.clubhouseun.db.EventRepository;

/**
 * The application: keeps its context for the classes that have none and builds the repositories
 * of recorded rooms and their events.
 */
public class App extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        new ChannelRepository(this);
        new EventRepository(this);
    }
}
