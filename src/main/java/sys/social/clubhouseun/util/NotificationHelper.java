/*
 * Builds and posts a single high-importance notification with a title, body, sound and tap intent.
 * On Android O and later it first registers channel 10001, which carries the lights, vibration and
 * sound settings. Earlier versions use the sound set on the builder.
 */
package sys.social.clubhouseun.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import sys.social.clubhouseun.R;

public class NotificationHelper {
    public static void showNotification(Context context, String title, String messageBody, Uri soundUriParam, int id, Intent intent) {
        // The caller's sound, else the raw sound resource bundled with the app
        Uri soundUri = soundUriParam != null ? soundUriParam : Uri.parse("android.resource://" + context.getPackageName() + "/2131689472");
        // Request code 0 with FLAG_UPDATE_CURRENT means intents that compare equal share one
        // PendingIntent, and the newest call overwrites its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = "10001";
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel only refreshes its name; the system keeps the
            // importance, lights, vibration and sound from the first creation.
            NotificationChannel mChannel = new NotificationChannel(channelId, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setSound(soundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(
                            AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            notificationBuilder.setChannelId(channelId);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Auto-cancel removes the notification once the user taps it.
        notificationBuilder
                .setSmallIcon(R.mipmap.ic_launcher) //Set icon to be shown in the notification bar
                .setContentTitle(title) //Set title of the notification
                .setContentText(messageBody) //Set body message of the notification
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);
        // An id of -1 builds the notification but never posts it. Any other id replaces an earlier
        // notification posted with the same id.
        if (id != -1) {
            notificationManager.notify(id, notificationBuilder.build());
        }

    }
}
