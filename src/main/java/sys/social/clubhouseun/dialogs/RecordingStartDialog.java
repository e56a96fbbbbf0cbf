/*
 * Asks whether to start recording, and constructing it shows a titleless dialog with a transparent
 * background. Start reports true through the StateListener and then shows a long custom toast with
 * the record-started text. Decline only closes the dialog. Both buttons end by dismissing it.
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
import sys.social.clubhouseun.callback.StateListener;

public class RecordingStartDialog extends Dialog implements View.OnClickListener {
    Dialog dialog;
    Activity activity;
    TextView startButton, declineButton;
    /**
     * It must be non-null by the time start is tapped, because onClick calls it without a check.
     */
    private StateListener listener;

    public RecordingStartDialog(Context context, boolean cancelable, StateListener listener) {
        super(context, R.style.AlertDialog);
        activity = (Activity) context;
        this.listener = listener;
        setUp(cancelable);

    }

    private void dismissDialog() {
        dialog.dismiss();
    }


    private void setUp(boolean cancelable) {
        View view = activity.getLayoutInflater().inflate(R.layout.recording_start_dialog, null);
        dialog = this;
        setCancelable(cancelable);
        // The title feature is removed before content is set, which is the order Android requires.
        makeWindowTransparent(dialog);
        dialog.setContentView(view);
        dialog.show();
        findViews(view);
        setClickListeners();
    }

    private void setClickListeners() {
        startButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
    }

    private void findViews(View view) {
        startButton = view.findViewById(R.id.start_record);
        declineButton = view.findViewById(R.id.do_not_start_record);
    }

    private void makeWindowTransparent(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    private void showStartedToast() {
        // Uses the same custom toast pattern as the other dialogs: the message goes into the
        // layout's toast_text view, and zero margins leave the toast where it would normally be.
        Toast toast = new Toast(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.view_custom_toast, null);
        ((TextView)view.findViewById(R.id.toast_text)).setText(activity.getString(R.string.record_started));
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setMargin(0, 0);
        toast.show();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_record:
                // The listener is told first, then the toast appears, and then the dialog closes
                // below.
                listener.onState(true);
                showStartedToast();
                break;
        }
        // Decline has no case and comes straight here.
        dismissDialog();
    }
}
