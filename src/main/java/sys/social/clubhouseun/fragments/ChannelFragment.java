/*
 * Runs the screen for a live voice room. It splits the channel's users into speakers, users
 * followed by speakers, and everyone else, and shows them as three sections of one grid. It
 * registers with VoiceService and keeps those sections in step with the events the service pushes.
 * onChannelUpdated rebuilds all three lists from a full Channel, whether from the service or from
 * loadPage's GetChannel call. Per-user events move single users between the lists and notify the
 * matching section adapter. Row holders read shared state at bind time: mutedUserIds and
 * speakingUserIds. raisedHands feeds the host's badge and manage sheet, and pendingJoins is a
 * queue of status lines shown one per second.
 */
package sys.social.clubhouseun.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.AcceptSpeakerInvite;
import sys.social.clubhouseun.api.methods.ChangeHandrasieSetting;
import sys.social.clubhouseun.api.methods.GetChannel;
import sys.social.clubhouseun.api.methods.MoveToSpeaker;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.api.model.ChannelUser;
import sys.social.clubhouseun.api.model.JoinModel;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.base.ui.DensityUtil;
import sys.social.clubhouseun.base.utils.HeaderHolder;
import sys.social.clubhouseun.base.utils.SectionAdapter;
import sys.social.clubhouseun.dialogs.ExitRoomDialog;
import sys.social.clubhouseun.callback.DurationListener;
import sys.social.clubhouseun.callback.StateListener;
import sys.social.clubhouseun.profile.ChannelSettingsSheet;
import sys.social.clubhouseun.profile.ProfileSheet;
import sys.social.clubhouseun.service.ChannelEventListener;
import sys.social.clubhouseun.service.PlaybackController;
import sys.social.clubhouseun.service.VoiceService;
import sys.social.clubhouseun.util.AppUtils;
import sys.social.clubhouseun.util.CountUpTimer;

/**
 * Receives room events as a ChannelEventListener. It is also passed as the StateListener to
 * ChannelSettingsSheet, which reaches onState to start or stop recording.
 */
public class ChannelFragment extends BaseListFragment<ChannelUser> implements ChannelEventListener, StateListener {
    /**
     * Built once in createAdapter and also queried by the grid's span lookup, so the lookup relies
     * on createAdapter having run before layout.
     */
    private SectionAdapter sectionAdapter;
    /**
     * Each wraps one of the three user lists by reference, not a copy, so every change to a list
     * must be followed by a notify call on its own adapter.
     */
    private ChannelUserAdapter speakersAdapter, followedAdapter, othersAdapter;
    private HandraiseAdapter handraiseAdapter;
    private ImageButton inviteButton,muteButton,raiseButton,handraiseSettingButton;
    private RelativeLayout handraiseLayout;
    private ImageView moreButton,socialRoomIcon;
    private TextView joinedText,speakingText,clubNameText,countText;
    private LinearLayout clubNameLayout;

    /**
     * Set only by onChannelUpdated. loadPage reads channel.channel, so a channel must already have
     * arrived through onChannelUpdated before the first page load; clicks and invite handlers read
     * it too.
     */
    private Channel channel;
    /**
     * Spaces the join/leave status lines one second apart through postDelayed in
     * showNextJoinMessage.
     */
    final Handler handler = new Handler();
    /**
     * Static, so it is shared by every instance; recordingTimer calls it on each tick.
     */
    public static DurationListener durationListener;
    /**
     * Request code passed to requestPermissions and matched in onRecordAudioResult, so results for
     * other requests are ignored.
     */
    private static final int RECORD_AUDIO_REQUEST = 3;
    /**
     * Stops a second speaker-invite dialog from stacking on an open one; it is reset by Join,
     * Cancel or cancelling the dialog.
     */
    boolean speakerDialogShown = false;
    /**
     * Ticks every 1000 ms and forwards the progress to the static durationListener without a null
     * check. durationListener must be assigned before onState(true) starts this timer.
     */
    CountUpTimer recordingTimer = new CountUpTimer(1000) {
        @Override
        public void onTick(long progress) {
            durationListener.onDuration(progress);
        }

    };
    /**
     * Mirrors the last value onState accepted; a call that had to ask for the microphone leaves it
     * unchanged.
     */
    private boolean timerActive;
    /**
     * Users listed in the manage-handraise sheet. Its size drives the count badge. Entries are
     * added by onHandRaised and removed by hand-lowered, speaker-added and user-left events.
     */
    private List<ChannelUser> raisedHands = new ArrayList<>();
    /**
     * Set when Navigator.pop throws inside onError; onResume then retries leaving one second after
     * the fragment resumes.
     */
    private boolean leavePending = false;
    /**
     * True while a status line is on screen and its one-second delay has not ended, so
     * showNextJoinMessage does not overwrite it.
     */
    private boolean joinMessageShowing=false;
    /**
     * The three lists hold each user at most once per list; onChannelUpdated and onUserUpdated
     * check userId before adding.
     */
    private ArrayList<ChannelUser> speakers=new ArrayList<>();
    private ArrayList<ChannelUser> followedSpeakers=new ArrayList<>();
    private ArrayList<ChannelUser> otherUsers=new ArrayList<>();
    /**
     * Created in onViewCreated rather than at declaration; entries are JoinModel values whose type
     * picks the verb in showNextJoinMessage.
     */
    private ArrayList<JoinModel>pendingJoins;
    /**
     * Holds boxed ids, so removal in onStatusChanged uses Integer.valueOf to remove by value
     * instead of by index.
     */
    private ArrayList<Integer> mutedUserIds=new ArrayList<>();
    /**
     * Replaced in full on each onSpeakingUsersChanged, then read by onBind and showSpeakingUsers.
     */
    private ArrayList<Integer>speakingUserIds=new ArrayList<>();

    public ChannelFragment() {
        super(10);
        setContentLayout(R.layout.in_channel);
    }


    /**
     * Only pops the fragment; unlike the multi-user branch of onLeaveClick, it does not stop the
     * VoiceService playback.
     */
    private void leaveRoom() {
        Navigator.pop(this);
    }


    /**
     * Wires every control and the grid. When the service is already running, it copies the
     * controller's mute state onto the mic button and the user's own speaker row.
     */
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        v.findViewById(R.id.leave).setOnClickListener(this::onLeaveClick);
        inviteButton = v.findViewById(R.id.invite_to_room);
        moreButton = v.findViewById(R.id.ic_more);
        socialRoomIcon = v.findViewById(R.id.ic_social_room);
        handraiseLayout = v.findViewById(R.id.layout_handraise);
        clubNameLayout = v.findViewById(R.id.layoutClubname);
        joinedText = v.findViewById(R.id.tv_joined);
        speakingText = v.findViewById(R.id.tv_speaking);
        clubNameText = v.findViewById(R.id.tv_clubname);
        raiseButton = v.findViewById(R.id.raise);
        muteButton = v.findViewById(R.id.mute);

        handraiseSettingButton = v.findViewById(R.id.handraise_setting);
        countText = v.findViewById(R.id.tv_count);

        moreButton.setOnClickListener(this::onMoreClick);
        handraiseSettingButton.setOnClickListener(this::onHandraiseSettingClick);

        inviteButton.setOnClickListener(this::onInviteClick);
        raiseButton.setOnClickListener(this::onRaiseHandClick);

        muteButton.setOnClickListener(this::onMuteClick);
        pendingJoins=new ArrayList<>();

        // Twelve columns so that both three-per-row (span 4) and four-per-row (span 3) divide
        // evenly.
        GridLayoutManager manager= new GridLayoutManager(getActivity(),12);
        // speakers take three per row, other users four per row, headers a full row
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header sections are HeaderHolder adapters rather than ChannelUserAdapter, so
                // they fall to the full-width span of 12.
                RecyclerView.Adapter adapter = sectionAdapter.getSectionAt(position);
                int span;

                if (adapter instanceof ChannelUserAdapter) {
                    // Compared by reference with the speakers list, the same test the adapter uses
                    // to pick the large holder.
                    if (((ChannelUserAdapter) adapter).users == speakers) {
                        span = 4;
                    } else {
                        span = 3;
                    }
                } else {
                    span = 12;
                }
                return span;
            }
        });

        recyclerView.setLayoutManager(manager);
        recyclerView.setPadding(0, DensityUtil.dpToPx(16), 0, DensityUtil.dpToPx(16));
        recyclerView.setClipToPadding(false);

        // Paired with removeListener in onDestroyView, so events only arrive while views exist.
        VoiceService.addListener(this);

        // Elevation is cleared again in onConfigurationChanged, which keeps the toolbar flat after
        // rotation.
        getToolbar().setElevation(0);

        PlaybackController controller = VoiceService.getInstance();
        if (controller != null) {
            muteButton.setImageResource(controller.isMuted() ? R.drawable.ic_mic_off : R.drawable.ic_mic);
            // Integer.parseInt throws NumberFormatException if the session id is not a decimal
            // string; the same parse appears in every place that passes the user's own id.
            onStatusChanged(Integer.parseInt(Session.getInstance().getUserID()), controller.isMuted());
        }
    }

    /**
     * Inflated with no parent, so the header gets its layout params only when the grid adds it.
     */
    private View createCategoryHeader(int res) {
        TextView header = (TextView) View.inflate(getActivity(), R.layout.category_header, null);
        header.setText(res);
        return header;
    }

    /**
     * A user already shown in the section is kept once; the repeat is only logged.
     */
    private void handleDuplicate() {
        Log.w("ChannelFragment", "duplicate user in the room's list");
    }

    private void onHandraiseSettingClick(View view) {
        showManageHandraiseSheet();
    }

    private void onMoreClick(View view) {
        PlaybackController controller = VoiceService.getInstance();
        // Passes host status and timerActive so the sheet opens in the current recording state,
        // with this fragment as the sheet's StateListener.
        new ChannelSettingsSheet(getActivity(), channel, controller.isHost(), R.style.SheetDialog, true, timerActive, this);

    }

    private void onInviteClick(View view) {
        // Uses the platform FragmentManager because InviteToRoomDialogFragment is shown as an
        // android.app.DialogFragment.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        DialogFragment fragment = new InviteToRoomDialogFragment();
        Bundle bundle = new Bundle();
        // The invite dialog receives the user's own numeric id and the channel's id, topic and url
        // under these keys.
        bundle.putInt("id", Integer.parseInt(Session.getInstance().getUserID()));
        bundle.putString("channel", channel.channel);
        bundle.putString("channel_topic", channel.topic);
        bundle.putString("channel_url", channel.url);
        fragment.setArguments(bundle);
        // Create and show the dialog.
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        fragment.show(ft, "dialog");
    }

    private void onLeaveClick(View v) {

        // A room with a single user means the current user is alone, so ExitRoomDialog handles
        // leaving; otherwise playback is stopped and the screen closes directly.
        if (channel.users.size() == 1) {
            new ExitRoomDialog(getActivity(), channel, R.style.Dialog, true);
        } else {
            if (VoiceService.getInstance() != null)
                VoiceService.getInstance().stop();
            Navigator.pop(this);

        }
    }

    private void onMuteClick(View view) {
        PlaybackController controller = VoiceService.getInstance();
        // The icon is chosen from the controller's value after the toggle, so the button follows
        // whatever state the controller ends up in.
        controller.setMuted(!controller.isMuted());
        muteButton.setImageResource(controller.isMuted() ? R.drawable.ic_mic_off : R.drawable.ic_mic);
        // Also updates mutedUserIds and the user's own speaker row, if they are a speaker.
        onStatusChanged(Integer.parseInt(Session.getInstance().getUserID()), controller.isMuted());
    }

    /** Records once the microphone is granted; refused, nothing is recorded and the user is told. */
    private void onRecordAudioResult(int requestCode, String[] permissions, int[] grantResults) {
        // MainActivity delivers every permission result to this listener, so the request code and
        // isAdded filter out foreign results and detached fragments.
        if (requestCode != RECORD_AUDIO_REQUEST || !isAdded()) {
            return;
        }
        // Only one permission is requested, so a grant is exactly one PERMISSION_GRANTED result.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Re-enters onState, which now passes the permission check and starts the timer and
            // recording.
            onState(true);
        } else {
            Toast.makeText(getActivity(), R.string.record_needs_microphone, Toast.LENGTH_LONG).show();
        }
    }

    private void onRaiseHandClick(View view) {
        PlaybackController controller = VoiceService.getInstance();
        // The icon and toast change before the controller call, so the button shows the new state
        // at once.
        if (controller.isHandRaised()) {
            raiseButton.setImageResource(R.drawable.ic_open_hand_white);
            Toast.makeText(getActivity(), "Hand UnRaised",
                    Toast.LENGTH_SHORT).show();
            controller.lowerHand();
        } else {
            raiseButton.setImageResource(R.drawable.ic_open_hand_colored);
            Toast.makeText(getActivity(), "Hand Raised",
                    Toast.LENGTH_SHORT).show();
            controller.raiseHand();
        }
    }

    private void removeRaisedHand(int userId) {
        // Removes only the first entry with this id and then returns. A user added twice by
        // addRaisedHand needs two calls, and each removal refreshes the badge.
        for(int i=0;i< raisedHands.size();i++){
            if(raisedHands.get(i).userId==userId){
                raisedHands.remove(i);
                updateCountBadge();
                return;
            }
        }
    }

    private void bindClubName(Channel channel) {

        // The row is hidden only when both club_name and club.name are empty; a null club counts
        // as empty.
        if((TextUtils.isEmpty(channel.club_name)) && ((channel.club==null || TextUtils.isEmpty(channel.club.name)))){
            clubNameLayout.setVisibility(View.GONE);
        }
        else {
            clubNameLayout.setVisibility(View.VISIBLE);
            // club_name takes priority over club.name when both are set.
            clubNameText.setText(!TextUtils.isEmpty(channel.club_name)?channel.club_name:channel.club.name);
            clubNameLayout.setOnClickListener(v -> openClub(channel, v));
        }

    }

    private void openClub(Channel channel, View v) {
        Bundle b = new Bundle();
        // A club_id of 0 falls back to the id inside channel.club.
        b.putInt("id", channel.club_id != 0 ? channel.club_id : channel.club.club_id);
        Navigator.navigate(getActivity(), ClubFragment.class, b);
    }

    /**
     * The list holds at most two names, collected in onSpeakingUsersChanged. The count of others compares
     * all speaking ids against those names. For example, 5 speaking ids with names A and B gives
     * "A, B and 3 others". One name with 3 ids gives "A and 2 others". Names are HTML-encoded
     * because the text goes through Html.fromHtml.
     */
    private void showSpeakingUsers(List<String>speakingNames){

        // Null or empty hides the line with INVISIBLE, so it keeps its space and the layout does
        // not jump.
        if (speakingNames!=null && speakingNames.size() != 0) {

            String name = "<b>" + TextUtils.htmlEncode(String.valueOf(speakingNames.get(0))) + "</b>";
            if (speakingNames.size() > 1) {
                name += (" and <b>" + TextUtils.htmlEncode(String.valueOf(speakingNames.get(1))) + "</b>");
            }
            if (speakingUserIds.size() > speakingNames.size()) {
                // Turns "A and B" into "A, B" before " and N others" is appended, so only the last
                // join reads "and".
                name = name.replace(" and ", ", ");
                name += (" and <b>" + (speakingUserIds.size() - speakingNames.size()) + "</b> others");
            }
            speakingText.setText(Html.fromHtml("Speaking Users: " + name));
            speakingText.setVisibility(View.VISIBLE);
        } else {
            speakingText.setVisibility(View.INVISIBLE);
        }

    }

    private void updateCountBadge() {

        // Shows the layout when there is a raised hand but never hides it here; with no hands,
        // only the count text goes away.
        if (VoiceService.getInstance().isHost() && raisedHands.size() > 0) {
            handraiseLayout.setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(raisedHands.size()));
        } else {
            countText.setVisibility(View.GONE);
        }
    }



    /**
     * Shows the head of the queue only when nothing is on screen, then removes it. For example,
     * three queued events show over about three seconds. Types 1 to 5 map to joined, left, became
     * speaker, became audience and became moderator. Any other type leaves the verb empty, so the
     * line reads ": name".
     */
    private void showNextJoinMessage(){

        if(!joinMessageShowing && pendingJoins.size()>0){
            joinMessageShowing=true;
            String verb="";
            switch (pendingJoins.get(0).getType()){
                case 1:
                    verb="joined";
                    break;
                case 2:
                    verb="left";
                    break;
                case 3:
                    verb="bacame speaker";
                    break;
                case 4:
                    verb="became audience";
                    break;
                case 5:
                    verb="became moderator";
                    break;
                default:
                    break;
            }
            joinedText.setText(verb+": "+pendingJoins.get(0).getName());
            pendingJoins.remove(0);
            // After one second onJoinMessageDone clears the flag and calls this method again, so
            // the chain continues until the queue is empty.
            handler.postDelayed(()->onJoinMessageDone(),1000);
        }
        else if(pendingJoins.size()==0) {

            // Reached with an empty queue, normally when the last line's second has passed, which
            // blanks the text.
            joinedText.setText("");
        }
    }

    /**
     * Each instance gets its own view type from View.generateViewId, so RecyclerView never
     * recycles a holder from one section into another. This keeps 72dp speaker cells and 48dp
     * cells apart.
     */
    private class ChannelUserAdapter extends RecyclerView.Adapter<ChannelUserHolder> {
        private List<ChannelUser> users;
        private int viewType;

        public ChannelUserAdapter(List<ChannelUser> users, int viewType) {
            this.users = users;
            this.viewType = viewType;
        }

        @Override
        public void onBindViewHolder(ChannelUserHolder holder, int position) {
            holder.bind(users.get(position));
        }

        @Override
        public ChannelUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Holder size is chosen by identity with the speakers list: 72dp photos with a speaking
            // border for speakers, 48dp without one for everyone else.
            return new ChannelUserHolder(users == speakers);
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }
    }

    /**
     * Draws one user in any of the three sections. Whether it is a speaker cell is fixed at
     * construction and then reused only within the same section.
     */
    private class ChannelUserHolder extends BaseViewHolder<ChannelUser> implements UsableRecyclerView.ClickableRow {

        private ImageView photoView = findView(R.id.photo);
        private TextView nameText = findView(R.id.name);
        private ImageView mutedIcon = findView(R.id.muted);
        private ImageView birthIcon = findView(R.id.birth);
        private View speakerBorder = findView(R.id.speaker_border);
        /**
         * One placeholder per holder, used while a photo loads and when the user has no photo.
         */
        private Drawable placeholderDrawable = new ColorDrawable(getResources().getColor(R.color.grey));

        public ChannelUserHolder(boolean big) {
            super(getActivity(), R.layout.channel_user_cell, recyclerView);

            ViewGroup.LayoutParams params = photoView.getLayoutParams();
            params.width = params.height = DensityUtil.dpToPx(big ? 72 : 48);
            // The mute icon starts hidden; onBind changes it only for users found in speakers, so
            // cells in the other two sections never show it.
            mutedIcon.setVisibility(View.INVISIBLE);
            if (!big) {
                speakerBorder.setVisibility(View.GONE);
            } else {
                // Speaker cells keep the border in layout at alpha 0, so speaking toggles alpha
                // without a relayout.
                speakerBorder.setAlpha(0);
            }
        }

        @Override
        public void onBind(ChannelUser user) {
            if (user.isModerator) {
                this.nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_moderator_star, 0, 0, 0);

            } else {
                this.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            this.nameText.setText(user.firstName);
            // Linear scan of speakers by userId. The mute icon comes from mutedUserIds rather than
            // user.isMuted, so a change made through onStatusChanged survives rebinding.
            Iterator<ChannelUser> iterator = speakers.iterator();

            while (iterator.hasNext()) {
                ChannelUser channelUser = iterator.next();
                if (user.userId == channelUser.userId) {
                    if (mutedUserIds.contains(user.userId)) {
                        mutedIcon.setVisibility(View.VISIBLE);
                    } else {
                        mutedIcon.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
            }

            birthIcon.setVisibility(user.isNew ? View.VISIBLE : View.INVISIBLE);
            // For small cells the border is GONE, so this alpha has no visible effect there.
            if(speakingUserIds.contains(user.userId)) {
                speakerBorder.setAlpha(1);
            }
            else{
                speakerBorder.setAlpha(0);
            }
            if (user.photoUrl == null) {
                photoView.setImageDrawable(placeholderDrawable);
            } else {
                AppUtils.loadImage(photoView, placeholderDrawable, user.photoUrl);
            }
        }

        @Override
        public void onClick() {
            // item is the ChannelUser this holder was last bound to; tapping a row opens that
            // user's profile sheet.
            new ProfileSheet(getActivity(), R.style.SheetDialog, true, item, true);
        }
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Built only once, so a rebuilt view reuses the same adapter and lists. Sections in order
        // are speakers, header, followed, header, others, with no header above the speakers.
        if (sectionAdapter == null) {
            sectionAdapter = new SectionAdapter();
            // Because the speakers section comes first and has no header, a speaker's index equals
            // its adapter position; onStatusChanged and onSpeakingUsersChanged depend on this.
            speakersAdapter = new ChannelUserAdapter(speakers, View.generateViewId());
            sectionAdapter.addSection(speakersAdapter);
            sectionAdapter.addSection(new HeaderHolder(createCategoryHeader(R.string.followed_by_speakers)));
            followedAdapter = new ChannelUserAdapter(followedSpeakers, View.generateViewId());
            sectionAdapter.addSection(followedAdapter);
            sectionAdapter.addSection(new HeaderHolder(createCategoryHeader(R.string.others_in_room)));
            othersAdapter = new ChannelUserAdapter(otherUsers, View.generateViewId());
            sectionAdapter.addSection(othersAdapter);
        }
        return sectionAdapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Once per fragment: a view built again, on back, would add a second listener.
        ((MainActivity) activity).addPermissionResultListener(this::onRecordAudioResult);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getToolbar().setElevation(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Handlers touch views, so events stop as soon as the view is destroyed.
        VoiceService.removeListener(this);
    }

    /**
     * Starts or stops both the local tick timer and the controller's recording together. timerActive
     * is passed to the settings sheet so it reflects the current state.
     */
    @Override
    public void onState(boolean active) {
        // Without the microphone, it requests the permission and returns with the timer and
        // recording untouched; onRecordAudioResult resumes the call once the permission is
        // granted.
        if (active && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST);
            return;
        }
        timerActive = active;
        PlaybackController controller = VoiceService.getInstance();
        if (active) {
            recordingTimer.start();
            controller.startRecording();
        } else {
            recordingTimer.stop();
            controller.stopRecording();
        }
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        // A full rebuild: the three lists are cleared and refilled from channel.users, while
        // raisedHands and pendingJoins survive.
        this.channel = channel;
        socialRoomIcon.setVisibility(channel.isSocialMode ? View.VISIBLE : View.INVISIBLE);
        setSubtitle(channel.topic);
        speakers.clear();
        followedSpeakers.clear();
        otherUsers.clear();
        bindClubName(channel);
        // Each user lands in one list by priority: speaker first, then followed by a speaker, then
        // others. mutedUserIds only gains ids here, so a user reported as not muted stays in the
        // set until onStatusChanged clears it.
        for (ChannelUser user : channel.users) {
            if ((user.isMuted) && !(mutedUserIds.contains(user.userId))) {
                mutedUserIds.add(user.userId);
            }
            if (user.isSpeaker) {

                boolean isDuplicate = speakers.stream().anyMatch(u -> u.userId == user.userId);

                if (isDuplicate) {
                    handleDuplicate();
                } else {
                    speakers.add(user);
                }
            } else if (user.isFollowedBySpeaker) {
                boolean isDuplicate = followedSpeakers.stream().anyMatch(u -> u.userId == user.userId);
                if (isDuplicate) {
                    handleDuplicate();
                } else {
                    followedSpeakers.add(user);
                }
            } else {
                boolean isDuplicate = otherUsers.stream().anyMatch(u -> u.userId == user.userId);
                if (isDuplicate) {
                    handleDuplicate();
                } else {
                    otherUsers.add(user);
                }
            }
        }


        // Hands the full, unsplit user list to BaseListFragment; the grid itself draws from the
        // three split lists.
        onDataLoaded(channel.users, false);
        PlaybackController controller = VoiceService.getInstance();
        raiseButton.setEnabled(channel.isHandraiseEnabled);
        ((View) raiseButton.getParent()).setVisibility(controller.isSpeaker() ? View.GONE : View.VISIBLE);
        handraiseLayout.setVisibility(controller.isHost() ? View.VISIBLE : View.GONE);
        // raisedHands outlives rebuilds, so the badge visibility is restored from it.
        countText.setVisibility(raisedHands.size()==0? View.GONE:View.VISIBLE);
        ((View) muteButton.getParent()).setVisibility(controller.isSpeaker() ? View.VISIBLE : View.GONE);
        // A speaker's own row and button are re-synced with the controller's mute state after the
        // rebuild.
        if (controller.isSpeaker())
            onStatusChanged(Integer.parseInt(Session.getInstance().getUserID()), controller.isMuted());
    }

    @Override
    public void onUserJoined(int userId) {
        // A joined event only drops the user's raised hand; the user is added to a section through
        // onUserUpdated.
        removeRaisedHand(userId);
    }

    @Override
    public void onHandraiseSettingChanged(int user) {
        // Reads the stored channel's flag, so the value only changes after the next
        // onChannelUpdated; the argument is not used.
        raiseButton.setEnabled(channel.isHandraiseEnabled);
    }

    /**
     * After a notice, such as a moderator muting or removing the user, the current user is forced
     * to muted, both in the controller and on screen.
     */
    @Override
    public void onChannelNotice() {
        PlaybackController controller = VoiceService.getInstance();
        // Forces mute with no toggle, then routes through onStatusChanged so mutedUserIds and the
        // own speaker row agree.
        controller.setMuted(true);
        muteButton.setImageResource(R.drawable.ic_mic_off);
        onStatusChanged(Integer.parseInt(Session.getInstance().getUserID()), controller.isMuted());

    }

    @Override
    public void onHandRaised(int user) {
        addRaisedHand(user);
    }

    @Override
    public void onSpeakerAdded(Integer userId) {

        // The hand is cleared first, so a user moved to speaker disappears from the host's badge
        // and sheet.
        removeRaisedHand(userId);
        boolean found=false;


        // Followed users are searched first, and others only if no match was found. A match is
        // appended to the end of speakers and queues a "became speaker" line.
        for(int i=0;i<followedSpeakers.size();i++){

            if(followedSpeakers.get(i).userId==userId) {

                pendingJoins.add(new JoinModel(followedSpeakers.get(i).name + " (@" + followedSpeakers.get(i).username + ")",3));
                showNextJoinMessage();

                found=true;
                speakers.add(followedSpeakers.get(i));
                followedSpeakers.remove(i);
                // The followed or others section gets a precise removal notice, while speakers
                // gets a full refresh.
                followedAdapter.notifyItemRemoved(i);
                speakersAdapter.notifyDataSetChanged();

            }
        }
        if(!found){

            for(int i=0;i<otherUsers.size();i++){

                if(otherUsers.get(i).userId==userId) {

                    pendingJoins.add(new JoinModel(otherUsers.get(i).name + " (@" + otherUsers.get(i).username + ")",3));
                    showNextJoinMessage();

                    speakers.add(otherUsers.get(i));
                    otherUsers.remove(i);
                    othersAdapter.notifyItemRemoved(i);
                    speakersAdapter.notifyDataSetChanged();

                }
            }
        }
    }

    @Override
    public void onUserUpdated(ChannelUser user) {

        // Every update queues a "joined" line, even when the duplicate check below keeps the user
        // out of the lists.
        pendingJoins.add(new JoinModel(user.name + " (@" + user.username + ")",1));
        showNextJoinMessage();

        if (user.isSpeaker) {
            boolean isDuplicate = speakers.stream().anyMatch(u -> u.userId == user.userId);

            if (isDuplicate) {
                handleDuplicate();
            } else {
                speakers.add(user);
                // After the append, the new user's index in its list is size minus one, which is
                // the position notified.
                speakersAdapter.notifyItemInserted(speakers.size()-1);
            }

        } else if (user.isFollowedBySpeaker) {
            boolean isDuplicate = followedSpeakers.stream().anyMatch(u -> u.userId == user.userId);
            if (isDuplicate) {
                handleDuplicate();
            } else {
                followedSpeakers.add(user);
                followedAdapter.notifyItemInserted(followedSpeakers.size()-1);
            }
        } else {
            boolean isDuplicate = otherUsers.stream().anyMatch(u -> u.userId == user.userId);
            if (isDuplicate) {
                handleDuplicate();
            } else {
                otherUsers.add(user);
                othersAdapter.notifyItemInserted(otherUsers.size()-1);
            }
        }


    }

    @Override
    public void onUserLeft(int userId) {
        // Sections are searched in order, speakers, then followed, then others; the first match
        // queues a "left" line and ends the search.
        removeRaisedHand(userId);
        for (int i = 0; i < speakers.size(); i++) {
            ChannelUser user = speakers.get(i);
            if (user.userId == userId) {
                pendingJoins.add(new JoinModel(user.name + " (@" + user.username + ")",2));
                showNextJoinMessage();
                // Removed by object, while the index i captured in the loop is the one reported to
                // the adapter.
                speakers.remove(user);
                speakersAdapter.notifyItemRemoved(i);
                return;
            }
        }
        for (int i = 0; i < followedSpeakers.size(); i++) {
            ChannelUser user = followedSpeakers.get(i);
            if (user.userId == userId) {
                pendingJoins.add(new JoinModel(user.name + " (@" + user.username + ")",2));
                showNextJoinMessage();
                followedSpeakers.remove(user);
                followedAdapter.notifyItemRemoved(i);
                return;
            }
        }
        for (int i = 0; i < otherUsers.size(); i++) {
            ChannelUser user = otherUsers.get(i);
            if (user.userId == userId) {
                pendingJoins.add(new JoinModel(user.name + " (@" + user.username + ")",2));
                showNextJoinMessage();
                otherUsers.remove(user);
                othersAdapter.notifyItemRemoved(i);
                return;
            }
        }
    }

    @Override
    public void onModeratorChanged(Integer userId, boolean isModerator) {
        // Only speakers are searched, so a moderator change for a listener is ignored. A "became
        // moderator" line is queued whether the flag turns on or off.
        for (int i = 0; i < speakers.size(); i++) {
            if (speakers.get(i).userId != userId) {
                continue;
            }
            pendingJoins.add(new JoinModel(speakers.get(i).name + " (@" + speakers.get(i).username + ")",5));
            showNextJoinMessage();
            speakers.get(i).isModerator = isModerator;
            speakersAdapter.notifyItemChanged(i);
            // When the change is for the current user, the host's hand-raise controls follow the
            // new moderator flag.
            if (Session.getInstance().getUserID().equals(String.valueOf(userId))) {
                handraiseLayout.setVisibility(isModerator ? View.VISIBLE : View.GONE);
            }
            break;
        }
    }



    /**
     * Looks the id up in the current channel's users. An id not in the channel is ignored. No
     * check is made for an existing entry, and removeRaisedHand drops one entry per call.
     */
    public void addRaisedHand(int userID){

        // Looks only in the users of the last full Channel, so someone added since then through
        // onUserUpdated is not found. For them a raised hand is dropped.
        for(int i=0;i< channel.users.size();i++){

            if (channel.users.get(i).userId==userID){
                raisedHands.add(channel.users.get(i));
                updateCountBadge();
                return;

            }

        }
    }


    @Override
    public void onSpeakerInvited(String text,int userId) {
        // Ignored while the fragment is not visible or another invite dialog is open.
        if(!isVisible() || speakerDialogShown){
            return;
        }
        speakerDialogShown=true;
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.confirm_join_as_speaker, text))
                .setPositiveButton(R.string.join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        speakerDialogShown=false;
                        // The controller's acceptInvite runs only after the server call succeeds;
                        // on failure the error is shown and the dialog is already gone.
                        new AcceptSpeakerInvite(channel.channel, userId).wrapProgress(getActivity()).setCallback(new ApiCallback<EmptyResponse>() {
                            @Override
                            public void onError(ApiError t) {
                                t.showError(getActivity());

                            }

                            @Override
                            public void onSuccess(EmptyResponse rsp) {
                                VoiceService.getInstance().acceptInvite();



                            }
                        }).exec();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        speakerDialogShown=false;
                    }
                }).setOnCancelListener(dialog -> speakerDialogShown=false).show();
    }


    @Override
    public void onSpeakerRemoved(Integer userId) {


        // When the removed speaker is the current user, the listener controls come back, hand
        // raising follows the stored channel flag, and host controls are hidden.
        if (String.valueOf(userId).equals(Session.getInstance().getUserID())) {
            raiseButton.setEnabled(channel.isHandraiseEnabled);
            ((View) raiseButton.getParent()).setVisibility(View.VISIBLE);
            ((View) muteButton.getParent()).setVisibility(View.GONE);
            handraiseLayout.setVisibility(View.GONE);
        }
        // The demoted user moves to followed or others according to isFollowedBySpeaker and queues
        // a "became audience" line.
        for (int i = 0; i < speakers.size(); i++) {
            if (speakers.get(i).userId == userId) {
                if (speakers.get(i).isFollowedBySpeaker) {
                    followedSpeakers.add(speakers.get(i));
                    speakersAdapter.notifyDataSetChanged();
                } else {
                    otherUsers.add(speakers.get(i));
                    speakersAdapter.notifyDataSetChanged();
                }
                pendingJoins.add(new JoinModel(speakers.get(i).name + " (@" + speakers.get(i).username + ")",4));
                showNextJoinMessage();

                speakers.remove(i);
                speakersAdapter.notifyItemRemoved(i);
            }
        }

    }

    @Override
    public void onKicked(int user) {

    }

    /**
     * Navigator.pop can throw when the fragment cannot be popped yet; leavePending defers the exit
     * to onResume.
     */
    @Override
    public void onError() {
        try {
            Navigator.pop(this);
        } catch (Exception e) {
            leavePending = true;
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onChannelEnded() {

    }

    @Override
    public void onProgressUpdated(int channelId, long time) {

    }

    @Override
    public void onPositionUpdated(long position) {

    }

    @Override
    public void onTimeUpdated(long position) {

    }

    /**
     * Updates the muted-id set first, then the matching speaker object and any visible row;
     * listeners are only tracked in the set.
     */
    @Override
    public void onStatusChanged(int userId, boolean isMuted) {


        if (isMuted) {
            if (!mutedUserIds.contains(userId)) {
                mutedUserIds.add(userId);
            }
        } else {
            mutedUserIds.remove(Integer.valueOf(userId));
        }

        int i = 0;
        for (ChannelUser speaker : speakers) {

            if (speaker.userId == userId) {
                speaker.isMuted = isMuted;
                // Uses the speaker's index as the adapter position, valid because speakers is the
                // first section. Rows that are not on screen pick up the state from mutedUserIds
                // when they are next bound.
                RecyclerView.ViewHolder holder = recyclerView != null ? recyclerView.findViewHolderForAdapterPosition(i) : null;
                if (holder != null && holder instanceof ChannelUserHolder) {
                    ChannelUserHolder userHolder = ((ChannelUserHolder) holder);
                    userHolder.mutedIcon.setVisibility(isMuted ? View.VISIBLE : View.INVISIBLE);
                }
                if (Session.getInstance().getUserID().equals(String.valueOf(userId))) {
                    // For the current user this also sets the controller, so a mute started by
                    // onMuteClick is applied again with the same value.
                    VoiceService.getInstance().setMuted(isMuted);
                    muteButton.setImageResource(isMuted ? R.drawable.ic_mic_off : R.drawable.ic_mic);

                }

            }
            i++;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (leavePending) {
            // A new Handler posts leaveRoom one second after resuming, when popping should be
            // allowed.
            new Handler().postDelayed(() -> leaveRoom(), 1000);
        }
    }

    @Override
    public void onSpeakingUsersChanged(List<Integer> speakingUsers) {

        // The previous speaking set is discarded, so an id missing from this event counts as
        // silent.
        speakingUserIds.clear();
        speakingUserIds.addAll(speakingUsers);
        int index=0;
        List<String>speakingSpeakers=new ArrayList<>();
        for(ChannelUser user:speakers){

            // Speaker index equals adapter position here as well; only rows that are on screen
            // have their border changed now.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
            if(holder!=null && holder instanceof ChannelUserHolder){

               ((ChannelUserHolder) holder).speakerBorder.setAlpha(speakingUserIds.contains(user.userId) ? 1 : 0);
               // A speaker marked muted who is detected speaking is switched to unmuted through
               // onStatusChanged; for the current user that also unmutes the controller.
               if(mutedUserIds.contains(user.userId) && speakingUserIds.contains(user.userId)){
                   onStatusChanged(user.userId,false);
               }
            }

            //setting 2 users to show in the speaking view
            if(speakingSpeakers.size()<2 && speakingUserIds.contains(user.userId)){
                // Names are collected in speakers order, so the two shown are the first speaking
                // users in the section.
                speakingSpeakers.add(user.firstName);
            }
            index++;
        }
        showSpeakingUsers(speakingSpeakers);

    }


    /**
     * Clears the flag before calling showNextJoinMessage again, or the next queued line would
     * never show.
     */
    private void onJoinMessageDone(){

        joinMessageShowing=false;
        showNextJoinMessage();

    }



    /**
     * Three rows send modes 1, 2 and 3 to the server. The sheet closes at once, while the listener
     * runs only if the request succeeds.
     */
    public void showHandraiseModeSheet(ModeListener listener) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.handrise_bottomsheet, null);
        final BottomSheetDialog sheet = new BottomSheetDialog(getActivity(), R.style.SheetDialog);
        sheet.setContentView(view);
        sheet.show();
        LinearLayout offType, limitedType, openType;

        offType = view.findViewById(R.id.off);
        limitedType = view.findViewById(R.id.limited);
        openType = view.findViewById(R.id.open);


        offType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The wrapping listener only forwards the confirmed mode to the caller's listener.
                changeHandraiseSetting(1, new ModeListener() {
                    @Override
                    public void onModeChanged(int mode) {
                        listener.onModeChanged(mode);
                    }
                });
                sheet.dismiss();
            }
        });
        limitedType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changeHandraiseSetting(2, new ModeListener() {
                    @Override
                    public void onModeChanged(int mode) {

                        listener.onModeChanged(mode);
                    }
                });
                sheet.dismiss();

            }
        });
        openType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeHandraiseSetting(3, new ModeListener() {
                    @Override
                    public void onModeChanged(int mode) {

                        listener.onModeChanged(mode);
                    }
                });

                sheet.dismiss();

            }
        });

    }

    /**
     * The adapter receives raisedHands itself, so the sheet lists whoever is in that list at bind
     * time.
     */
    public void showManageHandraiseSheet() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.manage_handraise_bottomsheet, null);
        final BottomSheetDialog sheet = new BottomSheetDialog(getActivity(), R.style.SheetDialog);
        sheet.setContentView(view);
        sheet.show();
        TextView editText;
        RecyclerView recycler;
        recycler = view.findViewById(R.id.recycler);
        TextView type;
        type = view.findViewById(R.id.tv_type);
        editText = view.findViewById(R.id.tv_edit);
        editText.setOnClickListener((v)->{
            pickHandraiseMode(type, v);
        });

        // A new adapter is made each time the sheet opens; later changes to raisedHands are not
        // notified to it, so the open list can lag until rebinding.
        handraiseAdapter = new HandraiseAdapter();
        handraiseAdapter.setUsers(raisedHands);
        recycler.setAdapter(handraiseAdapter);

    }
    /**
     * Sets the sheet's mode label only after the server confirms: 1 is Off, 2 is limited to users
     * followed by speakers, 3 is open to everyone.
     */
    private void pickHandraiseMode(TextView type, View view) {
        showHandraiseModeSheet(new ModeListener() {

            @Override
            public void onModeChanged(int mode) {
                switch (mode) {
                    case 1: {
                        type.setText("Off");
                        break;
                    }
                    case 2: {
                        type.setText("Limited To Followed by the Speakers");
                        break;
                    }
                    case 3: {
                        type.setText("Open to everyone");
                        break;
                    }

                }
            }
        });
    }
    /**
     * Shows the users of the manage-handraise sheet. users stays null until setUsers, and
     * getItemCount treats that as empty.
     */
    private class HandraiseAdapter extends RecyclerView.Adapter<HandraiseUserHolder> {

        List<ChannelUser> users;

        public void setUsers(List<ChannelUser> users) {
            this.users = users;


        }

        @Override
        public HandraiseUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new HandraiseUserHolder();

        }

        @Override
        public void onBindViewHolder(HandraiseUserHolder holder, int position) {

            holder.bind(users.get(position));

        }

        @Override
        public int getItemCount() {
            return users == null ? 0 : users.size();

        }
    }

    /**
     * Sends the mode without changing the stored channel's isHandraiseEnabled; on success it
     * toasts and hands the same mode number to the listener.
     */
    void changeHandraiseSetting(int type, ModeListener listener) {
        new ChangeHandrasieSetting(channel.channel, type).setCallback(new ApiCallback<EmptyResponse>() {
            @Override
            public void onError(ApiError t) {
                t.showError(getActivity());
            }

            @Override
            public void onSuccess(EmptyResponse rsp) {

                Toast.makeText(getActivity(), "setting updated ", Toast.LENGTH_SHORT).show();
                listener.onModeChanged(type);

            }
        }).exec();
    }


    /**
     * Reports a hand-raise mode number after the server has accepted it.
     */
    interface ModeListener {
        void onModeChanged(int mode);

    }

    /**
     * Both page arguments are ignored; the whole channel is fetched again, given to the service
     * first, and then rebuilt here.
     */
    @Override
    protected void loadPage(int i, int per) {
        new GetChannel(channel.channel).setCallback(new FragmentCallback<Channel>(this) {
            @Override
            public void onSuccess(Channel chan) {
                // The service is skipped when not running, but the screen is still rebuilt from
                // the fetched channel.
                if (VoiceService.getInstance() != null)
                    VoiceService.getInstance().updateChannel(chan);
                onChannelUpdated(chan);
            }
        }).exec();

    }

    /**
     * One row of the manage-handraise sheet, with a button that asks the server to move that user
     * to speaker.
     */
    private class HandraiseUserHolder extends BaseViewHolder<ChannelUser> implements UsableRecyclerView.ClickableRow {
        public ImageView photoView = findView(R.id.photo);
        public TextView nameText = findView(R.id.name);
        public TextView usernameText = findView(R.id.username);
        public LinearLayout accessButton = findView(R.id.access);
        public ImageView addIcon = findView(R.id.add);


        public HandraiseUserHolder() {
            // Built without the recycler as parent, unlike ChannelUserHolder.
            super(getActivity(), R.layout.user_handraise_row);
        }

        @Override
        public void onBind(ChannelUser user) {
            // Each bind resets the button to its blue invite look, so a recycled row does not keep
            // the grey checked state of a previous user.
            ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.grey));
            if (item.photoUrl != null)
                AppUtils.loadImage(photoView, cd, item.photoUrl);
            else
                photoView.setImageDrawable(cd);
            nameText.setText(item.name);
            usernameText.setText(item.username);
            accessButton.setBackgroundResource(R.drawable.button_background_blue);
            addIcon.setImageResource(R.drawable.ic_invite);
            accessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the server to move this row's user to speaker; the row stays in
                    // raisedHands until an onSpeakerAdded event removes it.
                    new MoveToSpeaker(item.userId, channel.channel).wrapProgress(getActivity()).setCallback(new ApiCallback<EmptyResponse>() {
                        @Override
                        public void onError(ApiError t) {
                            t.showError(getActivity());
                        }

                        @Override
                        public void onSuccess(EmptyResponse rsp) {
                            // On success the click listener is removed, so the same user cannot be
                            // sent twice from this row, and the button turns grey with a check.
                            accessButton.setOnClickListener(null);
                            accessButton.setBackgroundResource(R.drawable.createroom_button_background_grey);
                            addIcon.setImageResource(R.drawable.ic_check);


                        }
                    }).exec();
                }
            });

        }

        /**
         * Tapping the row itself does nothing; only the access button acts.
         */
        @Override
        public void onClick() {

        }
    }

}
