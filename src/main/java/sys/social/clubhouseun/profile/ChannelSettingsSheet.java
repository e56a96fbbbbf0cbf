/*
 * Shows a room's extra-options bottom sheet with search, recording start or stop, history and
 * cancel, plus an end-room entry for the host. The constructor records whether recording is on and
 * registers itself as the static duration listener. setUp then inflates and shows the sheet, binds
 * the views, draws the recording controls from that flag and wires the clicks. A click on search
 * or on the recording row opens the matching dialog and dismisses the sheet; the recording dialogs
 * report back through the StateListener and never change this sheet. While the sheet is open,
 * onDuration calls update the elapsed-time label.
 */
package sys.social.clubhouseun.profile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.callback.DurationListener;
import sys.social.clubhouseun.callback.StateListener;
import sys.social.clubhouseun.dialogs.AccessFileDialog;
import sys.social.clubhouseun.dialogs.RecordingStartDialog;
import sys.social.clubhouseun.dialogs.RecordingStopDialog;
import sys.social.clubhouseun.dialogs.RemoveRoomDialog;
import sys.social.clubhouseun.fragments.ChannelFragment;

public class ChannelSettingsSheet extends BottomSheetDialog implements View.OnClickListener, DurationListener {

    Activity activity;
    Channel channel;
    BottomSheetDialog sheet;
    boolean isHost;
    boolean recording;
    /**
     * Passed unchanged to the recording start or stop dialog, which reports the new state to it.
     */
    private StateListener callback;

    LinearLayout searchRoomView;
    FrameLayout recordingStateView;
    TextView recordingStateText;
    TextView recordingDuration;
    ImageView recordingStartImage;
    ImageView recordingStopInImage;
    ImageView recordingStopOutImage;



    /**
     * The recording state is fixed when the sheet is built. The sheet never flips it; any change
     * is reported through `listener` via the recording dialogs. The constructor also stores this
     * instance in the static ChannelFragment.durationListener, which the recording timer ticks.
     */
    public ChannelSettingsSheet(@NonNull Context context,
                                Channel channel,
                                boolean isHost,
                                int theme,
                                boolean isCancelable,
                                boolean isRecording,
                                StateListener listener) {
        super (context, theme);
        this.activity = (Activity) context;
        this.channel = channel;
        this.isHost = isHost;
        this.recording = isRecording;
        this.callback = listener;
        ChannelFragment.durationListener = this;
        setUp(isCancelable);
    }

    /**
     * The animation loops until clearAnimation is called, which updateRecordingState does when
     * recording is off.
     */
    private void startBlink(ImageView objectView) {
        Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
        animation.setDuration(1000); // duration - one second
        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
        objectView.startAnimation(animation);
    }

    /**
     * Hours are taken out first, then minutes, which leaves the seconds; only minutes and seconds
     * are printed, each padded to two digits. For example, 75,000 ms gives 0 h, 1 min and 15 s, so
     * "01:15"; 3,661,000 ms gives 1 h, 1 min and 1 s, printed as "01:01".
     */
    private String formatDuration(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes));

        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH,
                "%02d:%02d",
                minutes, seconds);
    }

    private void setUp(boolean isCancelable) {
        final View parent = activity.getLayoutInflater().inflate(R.layout.channel_more_setting_bottomsheet, null);
        sheet = this;
        sheet.setContentView(parent);
        sheet.setCancelable(isCancelable);
        sheet.show();
        // The views are found on the inflated parent, not on the dialog, so binding does not
        // depend on show having run.
        bindViews(parent);
        // This must follow bindViews, because it writes to the recording views.
        updateControls();
        setClickListeners();


        parent.findViewById(R.id.history).setOnClickListener(view -> onHistoryClicked(view));

        LinearLayout endRoom = parent.findViewById(R.id.end_room);
        LinearLayout cancel = parent.findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> sheet.dismiss());
        // The end-room row and its divider below are shown only to the host.
        endRoom.setVisibility(isHost ? View.VISIBLE : View.GONE);
        parent.findViewById(R.id.divider_endroom).setVisibility(!isHost ? View.GONE : View.VISIBLE);
        endRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes first; RemoveRoomDialog gets the activity and the channel, not
                // this sheet, so it does not need the sheet to stay open.
                sheet.dismiss();
                new RemoveRoomDialog(activity, channel, R.style.Dialog, true);
            }
        });
    }

    private void bindViews(View parent){
        searchRoomView = parent.findViewById(R.id.search_room);
        recordingStateView = parent.findViewById(R.id.recording_state);
        recordingStateText = parent.findViewById(R.id.recording_state_txt);
        recordingDuration = parent.findViewById(R.id.recording_duration);
        recordingStartImage = parent.findViewById(R.id.recording_start_img);
        recordingStopInImage = parent.findViewById(R.id.recording_stop_img_in);
        recordingStopOutImage = parent.findViewById(R.id.recording_stop_img_out);
    }

    /**
     * While recording, the start icon gives way to the two stop images and the inner one blinks.
     * Otherwise the blink is cleared before the image is hidden, so no animation keeps running on
     * a view that is gone.
     */
    private void updateRecordingState(){
        if (recording){
            recordingStartImage.setVisibility(View.GONE);
            recordingStopInImage.setVisibility(View.VISIBLE);
            recordingStopOutImage.setVisibility(View.VISIBLE);
            startBlink(recordingStopInImage);
        }else{
            recordingStartImage.setVisibility(View.VISIBLE);
            recordingStopInImage.clearAnimation();
            recordingStopInImage.setVisibility(View.GONE);
            recordingStopOutImage.setVisibility(View.GONE);
        }
    }

    private void onHistoryClicked(View view) {
        showHistory();
    }


    private void openSearchRoom(){
        new AccessFileDialog(activity, true);
    }

    private void toggleRecording(){
        // The choice comes from the flag set at construction, so after a toggle a new sheet is
        // needed to show the other action.
        if (!recording){
            new RecordingStartDialog(activity, true, callback);
        }else{
            new RecordingStopDialog(activity, true, callback);
        }
    }

    private void setClickListeners(){
        searchRoomView.setOnClickListener(this);
        recordingStateView.setOnClickListener(this);
    }

    private void updateControls(){
        // The label, the duration visibility and the icons all follow the same flag, and the
        // duration line appears only while recording.
        recordingStateText.setText(recording?R.string.stop_recording:R.string.start_recording);
        recordingDuration.setVisibility(recording ? View.VISIBLE : View.GONE);
        updateRecordingState();
    }

    private void showHistory() {
        HistoryBottomSheet historyBottomSheet = new HistoryBottomSheet(activity);
        historyBottomSheet.show();
    }

    @Override
    public void onDuration(long millis) {
        // Called by the holder of ChannelFragment.durationListener; the label is rewritten whether
        // it is visible or not.
        recordingDuration.setText(formatDuration(millis));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.search_room){
            openSearchRoom();
        }else if(view.getId() == R.id.recording_state){
            toggleRecording();
        }
        // Every click routed here closes the sheet, including a click on neither of the two rows.
        sheet.dismiss();
    }
}
