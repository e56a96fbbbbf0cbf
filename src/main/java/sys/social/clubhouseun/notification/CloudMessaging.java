/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification through
 * NotificationHelper. It takes the title and body from the notification payload, and an optional
 * link from the data payload that reopens MainActivity.
 */
package sys.social.clubhouseun.notification;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.util.NotificationHelper;

public class CloudMessaging extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Stays an empty intent unless the data payload carries a non-empty notification_on_click
        // value.
        Intent intent = new Intent();
        if(remoteMessage.getData() != null) {
            String notificationOnClick = remoteMessage.getData().get("notification_on_click");
            if(!TextUtils.isEmpty(notificationOnClick)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationOnClick), this, MainActivity.class);
            }
        }
        // Ids are random in 0–99, so a new message can replace an earlier notification that drew
        // the same id. A missing notification payload gives an empty title and body.
        NotificationHelper.showNotification(this , remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : "",remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : "",null, new Random().nextInt(100), intent);

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
