package sys.social.clubhouseun;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sys.social.clubhouseun.api.methods.Ping;
import sys.social.clubhouseun.api.model.SavedRoom;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.core.AppComponent;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.fragments.ChannelFragment;
import sys.social.clubhouseun.fragments.SavedRoomFragment;
import sys.social.clubhouseun.fragments.SplashFragment;
import sys.social.clubhouseun.service.SavedVoiceService;
import sys.social.clubhouseun.service.VoiceService;
import sys.social.clubhouseun.ui.FragmentHost;

/**
 * The one activity: it hosts the screens (fragments) that Navigator opens, starting at the
 * splash, and hands permission and activity results on to the screens that asked for them.
 */
public class MainActivity extends AppCompatActivity implements FragmentHost {

    public interface PermissionListener {
        void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Who is signed in, for reports about this run of the app. */
    public static final UserInfo userInfo = new UserInfo();

    private final List<PermissionListener> permissionListeners = new ArrayList<>();
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();

    /** Opens the room once VoiceService has joined it. */
    private final BroadcastReceiver joinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("is_successful", false)) {
                Navigator.navigate(MainActivity.this, ChannelFragment.class, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LocalBroadcastManager.getInstance(this).registerReceiver(joinReceiver, new IntentFilter("join_channel_broadcast"));
        if (savedInstanceState == null && !openCurrentChannel(getIntent())) {
            Navigator.navigate(this, SplashFragment.class, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!openCurrentChannel(intent) && Intent.ACTION_VIEW.equals(intent.getAction())
                && Session.isLoggedIn() && !Session.getInstance().isWaitlisted()) {
            handleViewIntent();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(joinReceiver);
    }

    /**
     * Reopens the room the user is in, live or replayed, when the intent asks for it
     * ("openCurrentChannel").
     */
    private boolean openCurrentChannel(Intent intent) {
        if (!intent.getBooleanExtra("openCurrentChannel", false)) {
            return false;
        }
        if (VoiceService.getInstance() != null) {
            Navigator.navigate(this, ChannelFragment.class, null);
        } else if (SavedVoiceService.getInstance() != null) {
            Navigator.navigate(this, SavedRoomFragment.class, null);
        } else {
            return false;
        }
        return true;
    }

    /** Checks that the server answers, then broadcasts "ping_result_broadcast" either way. */
    public void ping() {
        new Ping().setCallback(new ApiCallback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse result) {
                sendPingResult(true);
            }

            @Override
            public void onError(ApiError error) {
                sendPingResult(false);
            }
        }).exec();
    }

    private void sendPingResult(boolean successful) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("ping_result_broadcast").putExtra("is_successful", successful));
    }

    /** Opens what the ACTION_VIEW intent that started or reached the app links to: a room link joins the room. */
    public void handleViewIntent() {
        Uri link = getIntent().getData();
        List<String> path = link == null ? new ArrayList<>() : link.getPathSegments();
        if (path.size() == 2 && path.get(0).equals("room")) {
            joinChannel(path.get(1));
        }
    }

    /** Joins the room with this code and opens it; VoiceService tells how the join went. */
    public void joinChannel(String channel) {
        startService(new Intent(this, VoiceService.class).putExtra("channel", channel));
    }

    /** Replays the recorded room with its events. */
    public void openSavedRoom(SavedRoom room) {
        startService(new Intent(this, SavedVoiceService.class)
                .putExtra("channel", AppComponent.getInstance().getGson().toJson(room.channel))
                .putExtra("path", room.channelFilePath)
                .putExtra("time", room.recordStart)
                .putExtra("topic", room.channel.topic));
        Navigator.navigate(this, SavedRoomFragment.class, null);
    }

    /** Back closes the top screen; with none left above the first, it leaves the app. */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    /**
     * Shows this screen on top, as Navigator.navigate does, so back returns; the screen below is
     * only hidden, so it keeps what was typed and picked in it.
     */
    @Override
    public void showFragment(Fragment fragment) {
        FragmentManager manager = getFragmentManager();
        Fragment current = manager.findFragmentById(R.id.fragment_container);
        android.app.FragmentTransaction transaction = manager.beginTransaction();
        if (current != null) {
            transaction.hide(current);
        }
        transaction.add(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    public void addPermissionResultListener(PermissionListener listener) {
        permissionListeners.add(listener);
    }

    public void addActivityResultListener(ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (PermissionListener listener : new ArrayList<>(permissionListeners)) {
            listener.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static class UserInfo {
        private final Map<String, String> values = new HashMap<>();

        public void setUserId(String userId) {
            values.put("user_id", userId);
        }

        public void setValue(String key, String value) {
            values.put(key, value);
        }
    }
}
