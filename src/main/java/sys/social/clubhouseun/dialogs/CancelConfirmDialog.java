/*
 * A generic two-button confirmation dialog. The caller supplies the theme style, the title, the
 * description and both button labels. It does not show itself, so the caller must call show(). It
 * is never cancelable, so it closes only through its buttons. Each button dismisses first and then
 * calls the matching ConfirmListener method if a listener was given.
 */
package sys.social.clubhouseun.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import sys.social.clubhouseun.R;

public class CancelConfirmDialog extends Dialog {
    private Dialog dialog;
    private final Activity activity;
    private final ConfirmListener listener;
    private TextView cancelButton;

    public CancelConfirmDialog(Context context, int style, String cancel, String confirm, String title, String description, ConfirmListener listener) {
        super(context, style);
        // The context must be an Activity, because its layout inflater is used in setUp.
        this.activity = (Activity) context;
        this.listener = listener;
        setUp(cancel, confirm, title, description);
    }

    private void setUp(String cancel, String confirm, String title, String description) {
        View view = activity.getLayoutInflater().inflate(R.layout.cencel_confirm_dialog, null);
        dialog = this;
        dialog.setContentView(view);
        // Back presses and outside taps are ignored, so the listener only hears about a close that
        // came from one of the two buttons.
        dialog.setCancelable(false);

        TextView titleText = view.findViewById(R.id.title);
        titleText.setText(title);

        TextView descriptionText = view.findViewById(R.id.description);
        descriptionText.setText(description);

        cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setText(cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);

        TextView confirmButton = view.findViewById(R.id.confirm);
        confirmButton.setText(confirm);
        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    /**
     * Can be called any time after construction, because setUp has already assigned cancelButton.
     * Confirm is then the only way to close the dialog.
     */
    public void hideCancelButton(){
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * The dialog is dismissed before onCancel runs, so the listener sees it already closed.
     */
    private void onCancelClicked(View view) {
        dialog.dismiss();
        if (listener != null) listener.onCancel();
    }

    private void onConfirmClicked(View view) {
        dialog.dismiss();
        if (listener != null) listener.onConfirm();

    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
