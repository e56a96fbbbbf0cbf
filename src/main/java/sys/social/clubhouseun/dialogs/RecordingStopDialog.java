/*
 * Works like the start dialog, but for stopping a recording, and constructing it shows the dialog.
 * Stop reports false through the StateListener, and cancel only closes. Every tap then dismisses
 * the dialog. No toast is shown.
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
import sys.social.clubhouseun.callback.StateListener;

public class RecordingStopDialog extends Dialog implements View.OnClickListener {
    Dialog dialog;
    Activity activity;
    TextView stopButton, cancelButton;
    /**
     * It must be non-null when stop is tapped, because it is called without a check.
     */
    private StateListener listener;

    public RecordingStopDialog(Context context, boolean cancelable, StateListener listener) {
        super(context, R.style.AlertDialog);
        activity = (Activity) context;
        this.listener = listener;
        setUp(cancelable);

    }


    private void dismissDialog() {
        dialog.dismiss();
    }


    private void setUp(boolean cancelable) {
        View view = activity.getLayoutInflater().inflate(R.layout.recording_stop_dialog, null);
        dialog = this;
        setCancelable(cancelable);
        // The title feature is removed before setContentView, as the window requires.
        makeWindowTransparent(dialog);
        dialog.setContentView(view);
        dialog.show();
        findViews(view);
        setClickListeners();
    }

    private void setClickListeners() {
        stopButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void findViews(View view) {
        stopButton = view.findViewById(R.id.stop_recording);
        cancelButton = view.findViewById(R.id.cancel);
    }

    private void makeWindowTransparent(Dialog dialog) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Cancel has no case and falls through to the dismissal.
        switch (v.getId()) {
            case R.id.stop_recording:
                listener.onState(false);
                break;
        }
        dismissDialog();
    }
}
