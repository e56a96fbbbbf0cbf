/*
 * A bottom sheet of profile actions for one user, shown on construction. During setup it asks
 * Session whether the user is blocked, and labels the block row as block in red or unblock in
 * black. Tapping that row either opens a BlockDialog, which carries out the block and reports
 * through the same FlagListener, or unblocks directly with an UnBlock request. A successful
 * unblock removes the id from Session, reports false and closes the sheet. Cancel closes the
 * sheet.
 */
package sys.social.clubhouseun.profile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.UnBlock;
import sys.social.clubhouseun.api.model.User;
import sys.social.clubhouseun.callback.FlagListener;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.dialogs.BlockDialog;

public class ProfileMoreSheet extends BottomSheetDialog implements View.OnClickListener {

    User user;
    Activity activity;
    BottomSheetDialog sheet;
    /**
     * This value is read once in setUp. The label and the branch in onClick both follow it, not
     * any later change to Session.
     */
    boolean blocked;
    private FlagListener listener;
    private TextView blockText;

    public ProfileMoreSheet(Context context, User user, boolean cancelable, FlagListener listener) {
        super(context, R.style.SheetDialog);
        // The context must be an Activity, because of this cast; the layout inflater, the strings
        // and BlockDialog all use it.
        activity = (Activity) context;
        this.user = user;
        this.listener = listener;
        setUp(cancelable);
    }

    private void dismissSheet() {
        sheet.dismiss();
    }

    private void setUp(boolean cancelable) {
        View view = activity.getLayoutInflater().inflate(R.layout.profile_more_setting_bottomsheet, null);
        sheet = this;
        setContentView(view);
        sheet.setCancelable(cancelable);
        sheet.show();
        blocked = Session.isBlocked(user.userId);

        ((TextView) view.findViewById(R.id.name)).setText(user.name);
        blockText = view.findViewById(R.id.tv_block);
        // The blocked flag picks both the text and its color, so the two always match.
        blockText.setText(activity.getString(blocked ? R.string.un_block : R.string.block));
        blockText.setTextColor(ContextCompat.getColor(activity, blocked ? R.color.black : R.color.true_red));

        view.findViewById(R.id.profile_name).setOnClickListener(this);
        view.findViewById(R.id.profile_share).setOnClickListener(this);
        view.findViewById(R.id.profile_block).setOnClickListener(this);
        view.findViewById(R.id.profile_report).setOnClickListener(this);

        view.findViewById(R.id.cancel).setOnClickListener(this);
    }

    private void blockUser() {
        // BlockDialog shows itself from its constructor, so no show call is needed. The sheet
        // closes at once while the dialog stays up over the activity.
        new BlockDialog(activity, user, true, listener);
        dismissSheet();
    }

    private void unblockUser(){
        new UnBlock(user.userId).wrapProgress(activity).setCallback(new ApiCallback<EmptyResponse>() {
            @Override
            public void onError(ApiError error) {
                error.showError(activity);
            }

            @Override
            public void onSuccess(EmptyResponse emptyResponse) {
                // This is the same gating as in BlockDialog: a response with success false, or a
                // null listener, leaves Session and the sheet as they were.
                if(emptyResponse.success){
                    if(listener != null){
                        Session.removeBlockedUser(user.userId);
                        listener.onFlag(false);
                        dismissSheet();
                    }
                }
            }
        }).exec();
    }

    @Override
    public void onClick(View v) {
        // Only cancel and the block row have cases here, so a click from any other view does
        // nothing.
        switch (v.getId()){
            case R.id.cancel:
                dismiss();
                break;
            case R.id.profile_block:
                if(blocked) {
                    unblockUser();
                }else {
                    blockUser();
                }
                break;
        }
   }
}
