package sys.social.clubhouseun.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The live room the user is in, while the service runs.
 */
public class VoiceService extends Service {
    private static VoiceService instance;

    public static VoiceService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Leaves the room and ends the service. */
    public void stop() {
        stopSelf();
    }
}
