/*
 * Asks the user about contact access in a titleless dialog with a transparent background, shown on
 * construction. Allow starts the system runtime permission request for READ_CONTACTS. Deny opens
 * InterestFragment through Navigator. Either tap then dismisses the dialog. The permission result
 * goes to the host activity, not to this class.
 */
package sys.social.clubhouseun.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.fragments.InterestFragment;

public class ContactPermissionDialog extends Dialog implements View.OnClickListener {
    Dialog dialog;
    Activity activity;
    TextView allowButton, denyButton;

    public ContactPermissionDialog(Context context, boolean cancelable) {
        super(context, R.style.AlertDialog);
        // The context must be an Activity, because both the permission request and the navigation
        // need it.
        activity = (Activity) context;
        setUp(cancelable);
    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    private void requestContactPermission() {
        // The activity receives the outcome in onRequestPermissionsResult with this request code,
        // so the code it checks there must match.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 2423);
    }

    private void openInterestFragment() {
        // Only the deny path navigates from here; allow leaves the screen as it is.
        Navigator.navigate(activity, InterestFragment.class, null);
    }

    private void setUp(boolean cancelable) {
        View view = activity.getLayoutInflater().inflate(R.layout.contact_permission_dialog, null);
        dialog = this;
        setCancelable(cancelable);
        // Feature before content: requestWindowFeature has to run before setContentView.
        makeWindowTransparent(dialog);
        dialog.setContentView(view);
        dialog.show();
        findViews(view);
        setClickListeners();
    }

    private void setClickListeners() {
        allowButton.setOnClickListener(this);
        denyButton.setOnClickListener(this);
    }

    private void findViews(View view) {
        allowButton = view.findViewById(R.id.allow_contact_permission);
        denyButton = view.findViewById(R.id.do_not_allow_contact_permission);
    }

    private void makeWindowTransparent(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.allow_contact_permission:
                requestContactPermission();
                break;
            case R.id.do_not_allow_contact_permission:
                openInterestFragment();
                break;
        }
        // Runs for both buttons, after the permission request or the navigation has been started.
        dismissDialog();
    }
}
