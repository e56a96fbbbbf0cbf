/*
 * Shows a titleless dialog with a transparent window background and allow and deny buttons as soon
 * as it is constructed. The constructor inflates the layout, shows it, and then binds both buttons
 * to this class as their click listener. Tapping allow only shows a custom long toast with the
 * audio-saved text. Either button then dismisses the dialog.
 */
package sys.social.clubhouseun.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import sys.social.clubhouseun.R;

public class AccessFileDialog extends Dialog implements View.OnClickListener {
    /**
     * Set to this dialog in setUp, and every dismissal goes through it.
     */
    Dialog dialog;
    Activity activity;
    TextView allowButton, denyButton;

    public AccessFileDialog(Context context, boolean cancelable) {
        super(context, R.style.AlertDialog);
        // The context must be an Activity, because it is cast here; any other context throws
        // ClassCastException before anything is shown.
        activity = (Activity) context;
        setUp(cancelable);

    }

    private void dismissDialog() {
        dialog.dismiss();
    }

    private void setUp(boolean cancelable) {
        View view = activity.getLayoutInflater().inflate(R.layout.access_file_dialog, null);
        dialog = this;
        setCancelable(cancelable);
        // requestWindowFeature must run before the setContentView call on the next line, or
        // Android throws because content has already been added.
        makeWindowTransparent(dialog);
        dialog.setContentView(view);
        dialog.show();
        // The views are looked up after show, so the listeners attach to the layout that is
        // already on screen.
        findViews(view);
        setClickListeners();
    }

    private void setClickListeners() {
        allowButton.setOnClickListener(this);
        denyButton.setOnClickListener(this);
    }

    private void findViews(View view) {
        allowButton = view.findViewById(R.id.allow_access);
        denyButton = view.findViewById(R.id.do_not_allow_access);
    }

    private void makeWindowTransparent(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    private void showSavedToast() {
        // Builds the toast from a custom view, and zero horizontal and vertical margins leave it
        // at its default gravity position with no extra offset.
        Toast toast = new Toast(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_custom_toast, null);
        ((TextView)view.findViewById(R.id.toast_text)).setText(activity.getString(R.string.audio_saved));
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setMargin(0, 0);
        toast.show();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Only allow has a case; deny falls through to the dismissal below, so any tap closes the
        // dialog.
        switch (v.getId()) {
            case R.id.allow_access:
                showSavedToast();
                break;
        }
        dismissDialog();
    }
}
