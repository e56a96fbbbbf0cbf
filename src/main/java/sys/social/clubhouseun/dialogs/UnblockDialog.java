/*
 * Confirms unblocking a user given by id and display name. Constructing it shows a titleless
 * dialog with a transparent background and text that names the user. Unblock sends an UnBlock
 * request, wrapped in a progress indicator. When the response reports success, the id is removed
 * from Session's blocked list, the dialog closes, and the UnblockListener is notified. An error is
 * shown and leaves the dialog open. setCancelable is never called here, so the Dialog default
 * applies.
 */
package sys.social.clubhouseun.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.UnBlock;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;

public class UnblockDialog extends Dialog implements View.OnClickListener {
    Dialog dialog;
    Activity activity;
    TextView unblockButton, nameText, cancelButton;
    long userId;
    String userName;
    /**
     * Called without a null check, so it must be non-null for an unblock to complete.
     */
    UnblockListener listener;

    public UnblockDialog(Context context, long userId, String userName, UnblockListener listener) {
        super(context, R.style.AlertDialog);
        activity = (Activity) context;
        this.userId = userId;
        this.listener = listener;
        this.userName = userName;
        setUp();

    }

    private void dismissDialog() {
        dialog.dismiss();
    }


    private void setUp() {
        View view = activity.getLayoutInflater().inflate(R.layout.unblock_dialog, null);
        dialog = this;
        // The title feature is removed before setContentView, as Android requires.
        makeWindowTransparent(this);
        dialog.setContentView(view);
        dialog.show();
        findViews(view);
        // This must come after findViews, which assigns nameText.
        showName();
        setClickListeners();
    }

    private void setClickListeners() {
        cancelButton.setOnClickListener(this);
        unblockButton.setOnClickListener(this);
    }

    private void showName() {
        nameText.setText(getContext().getString(R.string.unblock_user, userName));
    }

    private void findViews(View view) {
        unblockButton = view.findViewById(R.id.unblock_user);
        nameText = view.findViewById(R.id.name_unblock);
        cancelButton = view.findViewById(R.id.cancel);
    }

    private void makeWindowTransparent(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    private void unblockUser() {
        // The stored long id is cast to int for this request.
        new UnBlock((int) userId).wrapProgress(activity).setCallback(new ApiCallback<EmptyResponse>() {
            @Override
            public void onError(ApiError error) {
                error.showError(activity);
            }

            @Override
            public void onSuccess(EmptyResponse emptyResponse) {
                if (emptyResponse.success) {
                    Session.removeBlockedUser(userId);
                    // The dialog is dismissed before the listener runs, so the listener finds it
                    // already closed.
                    dismissDialog();
                    listener.onUnblocked();
                }
            }
        }).exec();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unblock_user:
                unblockUser();
                break;
            case R.id.cancel:
                dismissDialog();
                break;
        }
    }

    /**
     * There is a single callback for success; nothing is reported on cancel or on error.
     */
    public interface UnblockListener {
        void onUnblocked();
    }

}
