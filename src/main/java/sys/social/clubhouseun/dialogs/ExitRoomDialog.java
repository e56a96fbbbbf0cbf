/*
 * Confirms ending a room, and constructing it shows the dialog with the caller's style. End room
 * sends a RemoveChannel request with the channel's name and id, wrapped in a progress indicator.
 * The dialog is dismissed only when the request succeeds. On error the message is shown and the
 * dialog stays up. Cancel dismisses at once.
 */
package sys.social.clubhouseun.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.RemoveChannel;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;

public class ExitRoomDialog extends Dialog{
    Dialog dialog;
    Activity activity;
    Channel channel;


    /**
     * The style goes straight to Dialog, so the window's look comes from the caller's theme, not
     * from code here.
     */
    public ExitRoomDialog(Context context, Channel channel, int style, boolean cancelable) {
        super(context, style);
        activity = (Activity) context;
        this.channel = channel;
        setUp(cancelable);

    }

    private void setUp(boolean cancelable) {
        View view = activity.getLayoutInflater().inflate(R.layout.exit_room_dialog, null);
        dialog = this;
        setContentView(view);
        dialog.setCancelable(cancelable);
        dialog.show();
        TextView endRoom = view.findViewById(R.id.end_room);
        endRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The callback's channel parameter shadows the field, and the response is used
                // only to decide that the dialog can close.
                new RemoveChannel(channel.channel, channel.channelId).wrapProgress(activity).setCallback(new ApiCallback<Channel>() {
                    @Override
                    public void onError(ApiError error) {
                        error.showError(activity);
                    }

                    @Override
                    public void onSuccess(Channel channel) {
                        dialog.dismiss();
                    }
                }).exec();
            }
        });

        // Cancel sends no request and just closes the dialog.
        TextView cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
