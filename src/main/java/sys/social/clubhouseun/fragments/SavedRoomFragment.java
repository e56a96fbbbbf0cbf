/*
 * Replays a recorded audio room: a player bar drives SavedVoiceService, and the service calls back
 * through ChannelEventListener with room snapshots, membership changes, mute and speaking states
 * and playback position. Members are split into three lists (speakers, people followed by
 * speakers, and others), each behind a UserAdapter inside one SectionAdapter with two headers,
 * laid out on a 12-span grid. Join, leave and role changes are queued in joinEvents and shown in a
 * banner. Snapshots and event batches are read from the local database through one-shot LiveData
 * observers and handed back to the service. The listener is registered in onViewCreated and
 * removed in onDestroyView, and onDestroy stops playback.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.api.model.ChannelUser;
import sys.social.clubhouseun.api.model.JoinModel;
import sys.social.clubhouseun.api.model.User;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView.ClickableRow;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.base.ui.DensityUtil;
import sys.social.clubhouseun.base.utils.HeaderHolder;
import sys.social.clubhouseun.base.utils.SectionAdapter;
import sys.social.clubhouseun.db.ChannelRepository;
import sys.social.clubhouseun.db.EventRepository;
import sys.social.clubhouseun.db.entity.RoomEvent;
import sys.social.clubhouseun.db.entity.RoomEventRow;
import sys.social.clubhouseun.profile.ProfileSheet;
import sys.social.clubhouseun.service.ChannelEventListener;
import sys.social.clubhouseun.service.PlaybackController;
import sys.social.clubhouseun.service.SavedVoiceService;
import sys.social.clubhouseun.util.AppUtils;

public class SavedRoomFragment extends BaseListFragment<ChannelUser> implements ChannelEventListener {
    private SeekBar seekBar;
    private Channel channel;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView playButton;
    private ProgressDialog progressDialog;
    private UserAdapter speakersAdapter;
    private UserAdapter followedAdapter;
    private UserAdapter othersAdapter;
    private SectionAdapter adapter;
    private TextView currentTimeView;
    private ImageView socialRoomIcon;
    private TextView joinedView;
    private TextView clubNameView;
    private LinearLayout clubNameLayout;
    private ArrayList<JoinModel> joinEvents;
    /**
     * Bound to the Looper of the thread that creates the fragment; it times the join-event banner.
     */
    final Handler handler = new Handler();
    /**
     * Set by onChannelEnded when popping the screen throws, and read in onResume.
     */
    private boolean retryOnResume = false;

    public SavedRoomFragment() {
        super(10);
        setContentLayout(R.layout.in_saved_room);
    }

    private void loadSavedMessages(long timestamp_start, long timestamp_end) {

        // The range comes from onTimeUpdated: from the snapshot's record start up to the requested
        // time.
        LiveData<List<RoomEvent>> provider = EventRepository.getInstance().getEventsInRange(channel.channelId, timestamp_start, timestamp_end);
        // The observer removes itself after its first delivery, so each call restores playback
        // once even if the LiveData emits again later.
        Observer<List<RoomEvent>> observer = new Observer<List<RoomEvent>>() {
            @Override
            public void onChanged(List<RoomEvent> roomEvents) {
                SavedVoiceService.getInstance().restore(channel, roomEvents);
                provider.removeObserver(this);
            }
        };
        // The activity is the lifecycle owner, so delivery stops once it is destroyed; getActivity
        // must be a MainActivity for this cast.
        provider.observe(((MainActivity) getActivity()), observer);
    }

    private void leaveRoom() {
        Navigator.pop(this);
    }

    private void openClub(Channel channel, View view) {
        Bundle args = new Bundle();
        // A club_id of 0 means the channel has no direct id, so the nested club's club_id is used;
        // for example, club_id 0 with club.club_id 42 opens club 42.
        args.putInt("id", channel.club_id == 0 ? channel.club.club_id : channel.club_id);
        Navigator.navigate(getActivity(), ClubFragment.class, args);
    }

    private void onJoinEventShown() {
        // Clearing the flag before calling showNextJoinEvent lets that call take the next queued
        // entry.
        joinEventShowing = false;
        showNextJoinEvent();
    }

    private View createHeader(int res) {
        TextView header = (TextView) View.inflate(getActivity(), R.layout.category_header, null);
        header.setText(res);
        return header;
    }

    /**
     * Only drags by the user reach seekTo. setProgress calls from onPositionUpdated arrive with
     * fromUser false, so playback updates do not feed back into seeks.
     */
    private void setupSeekBar(){
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PlaybackController controller = SavedVoiceService.getInstance();
                if (controller != null && fromUser) {
                    controller.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private boolean paused = false;
    private boolean joinEventShowing = false;

    private ArrayList<ChannelUser> speakers = new ArrayList<>();
    private ArrayList<ChannelUser> followedBySpeakers = new ArrayList<>();
    private ArrayList<ChannelUser> others = new ArrayList<>();
    private ArrayList<Integer> mutedIds = new ArrayList<>();
    private ArrayList<Integer> speakingIds = new ArrayList<>();

    private class UserViewHolder extends BaseViewHolder<ChannelUser> implements ClickableRow {
        /**
         * Shown while a photo loads, and used as-is when a user has no photo URL.
         */
        private Drawable placeholderDrawable = new ColorDrawable(getResources().getColor(R.color.grey));
        private ImageView photoView = findView(R.id.photo);
        private TextView nameView = findView(R.id.name);
        private ImageView mutedIcon = findView(R.id.muted);
        private ImageView birthIcon = findView(R.id.birth);
        private View speakerBorder = findView(R.id.speaker_border);

        public UserViewHolder(boolean large) {
            super(getActivity(), R.layout.channel_user_cell, recyclerView);

            ViewGroup.LayoutParams params = photoView.getLayoutParams();
            // Speaker cells get 72 dp photos and all others 48 dp; only speaker cells keep the
            // speaking border, which starts transparent.
            params.width = params.height = DensityUtil.dpToPx(large ? 72 : 48);
            mutedIcon.setVisibility(View.INVISIBLE);
            if (!large) {
                speakerBorder.setVisibility(View.GONE);
            } else {
                speakerBorder.setAlpha(0);
            }
        }

        @Override
        public void onBind(ChannelUser item) {
            if (item.isModerator)
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_moderator_star, 0, 0, 0);
            else
                nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            nameView.setText(item.firstName);

            // The muted icon is only updated for users found in the speakers list; other rows keep
            // the INVISIBLE state set in the constructor.
            for (User speaker : speakers) {
                if (item.userId == speaker.userId) {
                    mutedIcon.setVisibility(mutedIds.contains(item.userId) ? View.VISIBLE : View.INVISIBLE);
                    break;
                }
            }
            birthIcon.setVisibility(item.isNew ? View.VISIBLE : View.INVISIBLE);
            // The border shows when the user is in the latest speaking set from
            // onSpeakingUsersChanged.
            speakerBorder.setAlpha(speakingIds.contains(item.userId) ? 1 : 0);

            if (item.photoUrl != null) {
                AppUtils.loadImage(photoView, placeholderDrawable, item.photoUrl);
            } else {
                photoView.setImageDrawable(placeholderDrawable);
            }
        }

        @Override
        public void onClick() {
            // Opens the profile sheet for the bound user.
            new ProfileSheet(getActivity(), R.style.SheetDialog, true, item, false);
        }
    }

    private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {

        private List<ChannelUser> users;
        /**
         * createAdapter gives each adapter a generated id as its view type, distinct from the
         * other sections' ids.
         */
        private int viewType;

        public UserAdapter(List<ChannelUser> users, int viewType) {
            this.users = users;
            this.viewType = viewType;
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int i) {
            holder.bind(users.get(i));
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Compares by reference: only the adapter built on the speakers list creates large
            // cells.
            return new UserViewHolder(users == speakers);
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

    private void showClubName(Channel channel) {
        // club_name is preferred and the nested club's name is the fallback; the layout is hidden
        // when both are empty or the club is null.
        if (TextUtils.isEmpty(channel.club_name)) {
            if (channel.club == null || TextUtils.isEmpty(channel.club.name)) {
                clubNameLayout.setVisibility(View.GONE);
                return;
            }
        }
        clubNameView.setText(!TextUtils.isEmpty(channel.club_name) ? channel.club_name : channel.club.name);
        // Tapping the club name opens that club's screen.
        clubNameLayout.setOnClickListener(v -> openClub(channel, v));
    }

    private void showNextJoinEvent() {

        // joinEventShowing guards the banner: new entries wait in the queue until the running
        // one-second timer ends.
        if (!joinEventShowing && joinEvents.size() > 0) {
            joinEventShowing = true;
            String mode = "";
            // Type codes as used by the callers: 1 join, 2 leave, 3 speaker, 4 audience, 5
            // moderator; any other code leaves the label empty.
            switch (joinEvents.get(0).getType()) {
                case 1:
                    mode = "joined";
                    break;

                case 2:
                    mode = "left";
                    break;

                case 3:
                    mode = "bacame speaker";
                    break;

                case 4:
                    mode = "became audience";
                    break;

                case 5:
                    mode = "became moderator";
                    break;
                default:
                    mode = "";
                    break;
            }
            joinedView.setText(mode + ": " + joinEvents.get(0).getName());
            // The entry is removed from the head of the queue, so events show in arrival order.
            joinEvents.remove(0);
            // After 1000 ms the flag is cleared and the next entry is shown. For example, three
            // queued joins show at 0, 1 and 2 seconds, and the banner empties at 3 seconds.
            handler.postDelayed(() -> {
                onJoinEventShown();
            }, 1000);

        } else if (joinEvents.size() == 0) {
            // Reached when the queue is empty, including when the last timer ends, so the banner
            // is cleared.
            joinedView.setText("");
        }
    }

    @Override
    public void onSpeakerRemoved(Integer userId) {

        for (int i = 0; i < speakers.size(); i++) {
            if (speakers.get(i).userId == userId) {
                // A speaker who steps down goes to the followed list if a speaker follows them,
                // otherwise to others.
                if (speakers.get(i).isFollowedBySpeaker) {
                    followedBySpeakers.add(speakers.get(i));
                    speakersAdapter.notifyDataSetChanged();
                } else {
                    others.add(speakers.get(i));
                    speakersAdapter.notifyDataSetChanged();
                }
                // The audience event is queued before the removal, while the name can still be
                // read from the speakers list.
                joinEvents.add(new JoinModel(speakers.get(i).name + " (@" + speakers.get(i).username + ")", 4));
                showNextJoinEvent();
                speakers.remove(i);
                speakersAdapter.notifyItemRemoved(i);
            }
        }
    }

    @Override
    public void onChannelUpdated(Channel channel) {
        this.channel = channel;
        // The social-mode icon follows the service's current channel.
        socialRoomIcon.setVisibility(SavedVoiceService.getInstance().getChannel().isSocialMode ? View.VISIBLE : View.INVISIBLE);
        setTitle(channel.topic);
        // The three lists are rebuilt from the snapshot; a user who is a speaker goes to speakers
        // even if a speaker also follows them.
        speakers.clear();
        followedBySpeakers.clear();
        others.clear();
        showClubName(channel);
        for (ChannelUser item : channel.users) {
            // mutedIds only grows here; users are unmuted through onStatusChanged, and the
            // contains check keeps each id once.
            if (item.isMuted && !mutedIds.contains(item.userId)) {
                mutedIds.add(item.userId);
            }
            if (item.isSpeaker) {
                speakers.add(item);
            } else if (item.isFollowedBySpeaker) {
                followedBySpeakers.add(item);
            } else {
                others.add(item);
            }
        }
        // Hands the full user list to the base list fragment; the section adapters are then
        // redrawn from the rebuilt lists.
        onDataLoaded(channel.users, false);
        othersAdapter.notifyDataSetChanged();
        followedAdapter.notifyDataSetChanged();
        speakersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUserUpdated(ChannelUser user) {
        // Every user reported here is announced as a join (type 1). The user is then appended to
        // the list chosen with the same precedence as in onChannelUpdated, so the inserted
        // position is that list's new last index.
        joinEvents.add(new JoinModel(user.name + " (@" + user.username + ")", 1));
        showNextJoinEvent();
        if (user.isSpeaker) {
            speakers.add(user);
            speakersAdapter.notifyItemInserted(speakers.size() - 1);
        } else if (user.isFollowedBySpeaker) {
            followedBySpeakers.add(user);
            followedAdapter.notifyItemInserted(followedBySpeakers.size() - 1);
        } else {
            others.add(user);
            othersAdapter.notifyItemInserted(others.size() - 1);
        }
    }


    @Override
    public void onSpeakerAdded(Integer userId) {
        boolean found = false;

        // The followed list is searched first; others are searched only when no followed user
        // matched.
        for (int i = 0; i < followedBySpeakers.size(); i++) {
            if (followedBySpeakers.get(i).userId == userId) {
                joinEvents.add(new JoinModel(followedBySpeakers.get(i).name + " (@" + followedBySpeakers.get(i).username + ")", 3));
                showNextJoinEvent();
                speakers.add(followedBySpeakers.get(i));
                // The user moves to the end of speakers; the followed row at i is removed from its
                // section and the speaker section is redrawn in full.
                followedBySpeakers.remove(i);
                followedAdapter.notifyItemRemoved(i);
                speakersAdapter.notifyDataSetChanged();
                found = true;
            }
        }

        if (!found) {
            for (int i = 0; i < others.size(); i++) {
                if (others.get(i).userId == userId) {
                    joinEvents.add(new JoinModel(others.get(i).name + " (@" + others.get(i).username + ")", 3));
                    showNextJoinEvent();
                    speakers.add(others.get(i));
                    others.remove(i);
                    othersAdapter.notifyItemRemoved(i);
                    speakersAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onUserLeft(int userId) {

        // i tracks the match's position within its own list, which is the row index that section's
        // adapter needs for notifyItemRemoved.
        int i = 0;
        for (ChannelUser speaker : speakers) {
            if (speaker.userId == userId) {
                joinEvents.add(new JoinModel(speaker.name + " (@" + speaker.username + ")", 2));
                showNextJoinEvent();
                speakers.remove(speaker);
                speakersAdapter.notifyItemRemoved(i);
                // Returning right after the removal stops iteration over the modified list and
                // ends the search at the first list holding the user.
                return;
            }
            i++;
        }
        // Lists are searched in the order speakers, followed, others; a user found in none is
        // ignored.
        i = 0;
        for (ChannelUser follower : followedBySpeakers) {
            if (follower.userId == userId) {
                joinEvents.add(new JoinModel(follower.name + " (@" + follower.username + ")", 2));
                showNextJoinEvent();
                followedBySpeakers.remove(follower);
                followedAdapter.notifyItemRemoved(i);
                return;
            }
            i++;
        }
        i = 0;
        for (ChannelUser other : others) {
            if (other.userId == userId) {
                joinEvents.add(new JoinModel(other.name + " (@" + other.username + ")", 2));
                showNextJoinEvent();
                others.remove(other);
                othersAdapter.notifyItemRemoved(i);
                return;
            }
            i++;
        }
    }

    @Override
    public void onModeratorChanged(Integer userId, boolean isModerator) {
        // Only speakers are searched, so a moderator change for a listener has no effect here.
        for (int i = 0; i < speakers.size(); i++) {
            if (speakers.get(i).userId == userId) {
                joinEvents.add(new JoinModel(speakers.get(i).name + " (@" + speakers.get(i).username + ")", 5));
                showNextJoinEvent();
                // The flag is changed in place and the row rebound, which redraws the star beside
                // the name.
                speakers.get(i).isModerator = isModerator;
                speakersAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    public void onTimeUpdated(long time) {

        // Loads the stored channel snapshot for this time; the first row returned is used.
        LiveData<List<RoomEventRow>> provider = ChannelRepository.getInstance().getChannelAt(channel.channelId, time);
        Observer<List<RoomEventRow>> observer = new Observer<List<RoomEventRow>>() {
            @Override
            public void onChanged(List<RoomEventRow> roomEvents) {
                // The snapshot stores the channel as JSON bytes. They are decoded with the
                // platform default charset and parsed with Gson into a new Channel that replaces
                // the current one.
                byte[] message = roomEvents.get(0).getChannelJson();
                String jsonResult = new String(message);
                Gson gson = new Gson();
                channel = gson.fromJson(jsonResult, Channel.class);
                // Then loads the events from the snapshot's record start up to the requested time,
                // so the service can rebuild the room state at that moment.
                loadSavedMessages(roomEvents.get(0).getRecordStart().getTime(), time);
                provider.removeObserver(this);
            }
        };
        provider.observe(((MainActivity) getActivity()), observer);
    }

    @Override
    public void onConnected() {
        // Marks playback as paused so the next play-button tap resumes it.
        paused = true;
        PlaybackController controller = SavedVoiceService.getInstance();
        playButton.setImageResource(R.drawable.ic_play_control);
        controller.pausePlayback();
    }


    @Override
    public void onReconnecting() {
        // Dismisses the loading dialog that onError shows.
        progressDialog.dismiss();
    }

    @Override
    protected void onListReady() {
        super.onListReady();
    }

    /**
     * Detaches the seek listener so progress changes while the replay stops cannot issue seeks
     * before the screen is closed.
     */
    @Override
    public void onPlaybackStopped() {
        seekBar.setOnSeekBarChangeListener(null);
        Navigator.pop(this);
    }

    @Override
    public void onSpeakingUsersChanged(List<Integer> ids) {

        // The set is replaced, not merged, so users missing from ids stop showing as speaking.
        speakingIds.clear();
        speakingIds.addAll(ids);
        int i = 0;
        for (ChannelUser speaker : speakers) {
            // Position i maps to the speakers section because it is the first section. Only rows
            // currently laid out have holders; other rows pick up speakingIds when they are bound.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder instanceof UserViewHolder) {
                ((UserViewHolder) holder).speakerBorder.setAlpha(speakingIds.contains(speaker.userId) ? 1 : 0);
                // A speaker who is heard while marked muted is treated as unmuted.
                if (mutedIds.contains(speaker.userId) && speakingIds.contains(speaker.userId)) {
                    onStatusChanged(speaker.userId, false);
                }
            }
            i++;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toolbar elevation is reset to 0 after a configuration change, matching
        // onViewCreated.
        getToolbar().setElevation(0);
    }

    @Override
    public void onDestroy() {
        // The null check skips stopping when no controller instance exists.
        PlaybackController controller = SavedVoiceService.getInstance();
        if (controller != null) {
            controller.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onViewCreated, so callbacks stop once the views they write to
        // are gone.
        SavedVoiceService.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set when onChannelEnded could not leave. Leaving is retried 1000 ms after resume.
        if (retryOnResume) {
            new Handler().postDelayed(this::leaveRoom, 1000);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        socialRoomIcon = view.findViewById(R.id.ic_social_room);
        clubNameLayout = view.findViewById(R.id.layoutClubname);
        nextButton = view.findViewById(R.id.next);
        previousButton = view.findViewById(R.id.previous);
        playButton = view.findViewById(R.id.play);
        currentTimeView = view.findViewById(R.id.current_time);
        seekBar = view.findViewById(R.id.seek_bar);
        joinedView = view.findViewById(R.id.tv_joined);
        clubNameView = view.findViewById(R.id.tv_clubname);
        // Each view gets a fresh queue, so events queued for an earlier view are dropped.
        joinEvents = new ArrayList<>();

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        // The user cannot dismiss this dialog; only onReconnecting closes it.
        progressDialog.setCancelable(false);
        // Pull-to-refresh is off.
        swipeRefresh.setEnabled(false);
        currentTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackController controller = SavedVoiceService.getInstance();
                // Neither skip button changes paused or the play icon.
                controller.fastForward(10);
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaybackController controller = SavedVoiceService.getInstance();
                controller.rewind(10);
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // paused starts false, so the first tap pauses; onConnected also sets it to true,
                // which keeps the icon and the next tap in step.
                paused = !paused;
                PlaybackController controller = SavedVoiceService.getInstance();
                if (paused) {
                    playButton.setImageResource(R.drawable.ic_play_control);
                    controller.pausePlayback();
                } else {
                    playButton.setImageResource(R.drawable.ic_round_pause_24);
                    controller.resumePlayback();
                }
            }
        });

        // 12 spans divide evenly by both cell spans chosen below.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 12);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Speakers fill three cells per row, listeners four; headers take the whole row
                RecyclerView.Adapter adapter = SavedRoomFragment.this.adapter.getSectionAt(position);
                if (adapter instanceof UserAdapter) {
                    return ((UserAdapter) adapter).users == speakers ? 4 : 3;
                } else {
                    return 12;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Top and bottom padding with clipping off lets the rows scroll under the padding.
        recyclerView.setPadding(0, DensityUtil.dpToPx(16), 0, DensityUtil.dpToPx(16));
        recyclerView.setClipToPadding(false);

        // Registration happens only after the views are bound, since the callbacks write to them.
        SavedVoiceService.addListener(this);
        getToolbar().setElevation(0);
        setupSeekBar();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Built once and kept across view recreation. Section order is relied on: speakers must
        // come first for the position lookups in onSpeakingUsersChanged and onStatusChanged.
        if (adapter == null) {
            adapter = new SectionAdapter();

            adapter.addSection(speakersAdapter = new UserAdapter(speakers, View.generateViewId()));
            adapter.addSection(new HeaderHolder(createHeader(R.string.followed_by_speakers)));
            adapter.addSection(followedAdapter = new UserAdapter(followedBySpeakers, View.generateViewId()));
            adapter.addSection(new HeaderHolder(createHeader(R.string.others_in_room)));
            adapter.addSection(othersAdapter = new UserAdapter(others, View.generateViewId()));
        }

        return adapter;
    }

    @Override
    protected void onScrolled(int dx, int dy) {

    }

    @Override
    public void onStatusChanged(int userId, boolean isMuted) {

        // The contains check keeps mutedIds free of duplicates.
        if (isMuted) {
            if (!mutedIds.contains(userId)) {
                mutedIds.add(userId);
            }
        } else {
            // Integer.valueOf makes this remove the id as an object; remove with a plain int would
            // remove by index.
            mutedIds.remove(Integer.valueOf(userId));
        }
        int i = 0;
        // Every speaker with this id is updated, and the visible row at the same position in the
        // speakers section has its icon changed directly.
        for (ChannelUser item : speakers) {
            if (item.userId == userId) {
                item.isMuted = isMuted;
                if (recyclerView != null) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                    if (holder instanceof UserViewHolder) {
                        ((UserViewHolder) holder).mutedIcon.setVisibility(isMuted ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }
            i++;
        }
    }

    @Override
    public void onUserJoined(int durationInMilliseconds) {
        // The seek bar works in whole seconds. For example, a duration of 3,725,000 ms gives a
        // maximum of 3725, and progress restarts at 0.
        seekBar.setMax(durationInMilliseconds / 1000);
        seekBar.setProgress(0);
        currentTimeView.setText("00:00");
    }

    @Override
    public void onChannelEnded() {
        // Leaving may throw depending on fragment state; in that case it is retried in
        // onResume.
        try {
            Navigator.pop(this);
        } catch (Exception e) {
            retryOnResume = true;
        }
    }

    @Override
    public void onError() {
        progressDialog.show();
    }

    @Override
    public void onSpeakerInvited(String text, int from_user_id) {

    }


    @Override
    public void onKicked(int userId) {
    }

    @Override
    public void onHandraiseSettingChanged(int userId) {
    }

    @Override
    public void onHandRaised(int userId) {

    }

    @Override
    public void onChannelNotice() {

    }

    @Override
    public void onProgressUpdated(int channelId, long time) {

        // Fetches the stored events around this time for the channel and appends them to the
        // service's events; like the others, this observer is one-shot.
        LiveData<List<RoomEvent>> provider = EventRepository.getInstance().getEventsInWindow(channelId, time);
        Observer<List<RoomEvent>> observer = new Observer<List<RoomEvent>>() {
            @Override
            public void onChanged(List<RoomEvent> roomEvents) {
                Log.d("mika", String.valueOf(roomEvents.size()));
                SavedVoiceService.getInstance().addEvents(roomEvents);
                provider.removeObserver(this);
            }
        };
        provider.observe(((MainActivity) getActivity()), observer);
    }

    @Override
    public void onPositionUpdated(long position) {
        // Progress is in seconds to match setMax in onUserJoined; the cast applies to position
        // before the division.
        seekBar.setProgress((int) position / 1000);
        // Minutes and the remaining seconds are each zero-padded below 10. For example, 754,000 ms
        // gives 12 minutes and 754 % 60 = 34 seconds, shown as "12:34", and 65,000 ms shows
        // "01:05". Minutes are not wrapped into hours, so 3,900,000 ms shows "65:00".
        currentTimeView.setText((TimeUnit.MILLISECONDS.toMinutes(position) < 10 ? "0" + TimeUnit.MILLISECONDS.toMinutes(position) : TimeUnit.MILLISECONDS.toMinutes(position)) + ":" +
                (TimeUnit.MILLISECONDS.toSeconds(position) % 60 < 10 ? ("0" + TimeUnit.MILLISECONDS.toSeconds(position) % 60) : (TimeUnit.MILLISECONDS.toSeconds(position) % 60)));
    }
}
