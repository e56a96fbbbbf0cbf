/*
 * Shows a custom dialog where the user enters a topic, optionally prefilled, and passes a
 * confirmed topic to the caller's listener. The views are looked up only after show, because
 * AlertDialog installs its content view when show creates it.
 */
package sys.social.clubhouseun.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import sys.social.clubhouseun.R;

public class TopicDialog {
    private Context context;

    public interface OnTopicConfirmedListener {
        void onConfirm(String topic);
    }

    public TopicDialog(Context context) {
        this.context = context;
    }

    public void show(String suggestion, OnTopicConfirmedListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_add_topic, null);
        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.show();
        // A transparent window background lets the inflated layout supply its own shape.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        EditText topicEditText = alertDialog.findViewById(R.id.edtTopicName);
        TextView acceptButton = alertDialog.findViewById(R.id.txtConfirm);
        TextView cancelButton = alertDialog.findViewById(R.id.txtCancel);

        if(suggestion != null || suggestion != "") {
            topicEditText.setText(suggestion);
        }


        // Cancel closes the dialog without calling the listener.
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());
        acceptButton.setOnClickListener(v -> {
            String topic = topicEditText.getText().toString();
            // Only non-empty topics of up to 60 characters are accepted, and they are not trimmed,
            // so spaces count. Otherwise the dialog stays open and nothing is reported.
            if (!topic.isEmpty() && topic.length() <= 60) {
                listener.onConfirm(topic);
                alertDialog.dismiss();
            }
        });
    }
}
