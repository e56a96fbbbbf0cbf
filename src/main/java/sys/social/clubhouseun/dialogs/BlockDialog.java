/*
 * Confirms blocking a user. Constructing it shows a titleless dialog with a transparent
 * background, text naming the user, and block and cancel buttons. Block sends a Block request for
 * the user's id, wrapped in a progress indicator. On a successful response the id is added to
 * Session's blocked list, true is reported through the FlagListener, and the dialog closes. An
 * error is shown through ApiError and leaves the dialog open so the user can tap again. Cancel
 * only dismisses.
 */
package sys.social.clubhouseun.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.Block;
import sys.social.clubhouseun.api.model.User;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.callback.FlagListener;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;

public class BlockDialog extends Dialog implements View.OnClickListener {
    Dialog dialog;
    Activity activity;
    TextView blockButton, nameText, cancelButton;
    User user;
    /**
     * Gets onFlag(true) after a confirmed block, and also gates the success handling in blockUser.
     */
    FlagListener listener;

    public BlockDialog(Context context, User user, boolean cancelable, FlagListener listener) {
        super(context, R.style.AlertDialog);
        // The context must be an Activity, because of this cast.
        activity = (Activity) context;
        this.user = user;
        this.listener = listener;
        setUp(cancelable);

    }

    private void blockUser(){
        new Block(user.userId).wrapProgress(activity).setCallback(new ApiCallback<EmptyResponse>() {
            @Override
            public void onError(ApiError error) {
                error.showError(activity);
            }

            @Override
            public void onSuccess(EmptyResponse emptyResponse) {
                // Both checks must pass. A response with success false, or a null listener, leaves
                // Session unchanged and the dialog open.
                if(emptyResponse.success){
                    if(listener != null){
                        Session.addBlockedUser(user.userId);
                        listener.onFlag(true);
                        dismissDialog();
                    }
                }
            }
        }).exec();
    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    private void setUp(boolean cancelable) {
        View view = activity.getLayoutInflater().inflate(R.layout.block_dialog, null);
        dialog = this;
        setCancelable(cancelable);
        // The title feature is removed before setContentView, because the window refuses feature
        // requests once content is set.
        makeWindowTransparent(dialog);
        dialog.setContentView(view);
        dialog.show();
        findViews(view);
        // showName has to follow findViews, because nameText is null until findViews assigns it.
        showName();
        setClickListeners();
    }

    private void setClickListeners() {
        cancelButton.setOnClickListener(this);
        blockButton.setOnClickListener(this);
    }

    private void showName() {
        // The block_user string is formatted with the user's name as its argument.
        nameText.setText(getContext().getString(R.string.block_user, user.name));
    }

    private void findViews(View view) {
        blockButton = view.findViewById(R.id.block_user);
        nameText = view.findViewById(R.id.name_block);
        cancelButton = view.findViewById(R.id.cancel);
    }

    private void makeWindowTransparent(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Only block and cancel are handled, so a click from any other view does nothing.
        switch (v.getId()) {
            case R.id.block_user:
                blockUser();
                break;
            case R.id.cancel:
                dismissDialog();
                break;
        }
    }
}
