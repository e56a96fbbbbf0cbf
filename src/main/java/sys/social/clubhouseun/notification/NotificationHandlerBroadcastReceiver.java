/*
 * Handles the leave-room broadcast by stopping whichever voice service singleton is running,
 * preferring VoiceService over SavedVoiceService.
 */
package sys.social.clubhouseun.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

import sys.social.clubhouseun.service.SavedVoiceService;
import sys.social.clubhouseun.service.VoiceService;

public class NotificationHandlerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Objects.equals tolerates a null action, and any other action is ignored.
        if (Objects.equals(intent.getAction(), "ACTION_LEAVE_ROOM")) {
            if(VoiceService.getInstance() != null) {
                VoiceService.getInstance().stop();
            }else {
                // Only reached when no VoiceService instance exists, so at most one service is
                // stopped per broadcast.
                if(SavedVoiceService.getInstance() != null) {
                    SavedVoiceService.getInstance().stop();
                }
            }

        }
    }
}
