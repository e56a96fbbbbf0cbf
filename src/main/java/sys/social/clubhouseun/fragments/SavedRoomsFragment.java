/*
 * Lists recorded rooms stored locally and lets the user open one. loadPage reads the repository's
 * active-channel rows once through LiveData. Each row's stored JSON is parsed with Gson into a
 * Channel, which is wrapped with its file path and recording start time in a SavedRoom and handed
 * to onDataLoaded. A search panel with a back button is placed into the toolbar. SavedRoomsAdapter
 * renders each room: it reads the audio duration from the file, shows topic, club, counts, up to
 * four users, a relative date and two avatars. Tapping a row passes it to
 * MainActivity.openSavedRoom.
 */
package sys.social.clubhouseun.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.api.model.SavedRoom;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView.ClickableRow;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.base.ui.DensityUtil;
import sys.social.clubhouseun.db.ChannelRepository;
import sys.social.clubhouseun.db.entity.RoomEventRow;
import sys.social.clubhouseun.util.AppUtils;

public class SavedRoomsFragment extends BaseListFragment<SavedRoom> {

    private SearchView searchView;
    private SearchView.OnQueryTextListener queryListener;
    private SavedRoomsAdapter adapter;

    public SavedRoomsFragment() {
        // Passes 50 to the BaseListFragment constructor.
        super(50);
    }

    /**
     * Both callbacks return false, so typing and submitting only trigger the SearchView's own
     * default handling.
     */
    private void createQueryListener() {
        queryListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        };
    }

    private void setupToolbar(View v) {
        // The panel replaces the standard toolbar content. Zero content insets let it span the
        // full width.
        getToolbar().addView(v);
        getToolbar().setElevation(0.0f);
        getToolbar().setContentInsetsAbsolute(0, 0);

        ViewGroup.LayoutParams params = getToolbar().getLayoutParams();
        // WRAP_CONTENT lets the toolbar grow to the panel's height. The navigation icon is removed
        // because the panel has its own back button.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getToolbar().setLayoutParams(params);
        getToolbar().setNavigationIcon(null);
    }

    private void onBackClicked(View view){
        this.getActivity().onBackPressed();
    }

    @Override
    protected void loadPage(int page, int pageSize) {
        // page and pageSize are ignored. Every call loads all active-channel rows in one batch.
        LiveData<List<RoomEventRow>> activeChannels = ChannelRepository.getInstance().getActiveChannels();
        final Observer<List<RoomEventRow>> roomsObserver = new Observer<List<RoomEventRow>>() {
            @Override
            public void onChanged(List<RoomEventRow> roomEventRows) {

                // Logs the row count at debug level for each delivery.
                Log.d("rowan",String.valueOf(roomEventRows.size()));
                List<SavedRoom> savedRooms = new ArrayList<>();
                Gson gson = new Gson();
                for (int i = 0; i < roomEventRows.size(); i++) {
                    byte[] messageByte = roomEventRows.get(i).getChannelJson();
                    // Decodes the stored bytes with the platform default charset before Gson
                    // parses them as a Channel.
                    String msg = new String(messageByte);
                    // Each SavedRoom gets the row's file path, the parsed Channel, and the
                    // recording start in epoch milliseconds.
                    SavedRoom savedRoom = new SavedRoom(roomEventRows.get(i).getFilePath(),gson.fromJson(msg, Channel.class) ,roomEventRows.get(i).getRecordStart().getTime());
                    savedRooms.add(savedRoom);
                }
                // Passes the complete list in one call. The false argument is the same one the
                // other list fragments pass.
                onDataLoaded(savedRooms, false);
                // Removing the observer after the first delivery makes each loadPage a one-time
                // read. Later database changes do not refresh the list.
                activeChannels.removeObserver(this);
            }
        };

        // Casts the host to MainActivity as the LifecycleOwner, so this fragment can only be
        // hosted by MainActivity. The observer lives as long as that activity, not this fragment.
        activeChannels.observe((MainActivity) getActivity(), roomsObserver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Starts loading as soon as the fragment is attached, before its view exists.
        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applied after super so the toolbar stays flat after rotation or other configuration
        // changes.
        getToolbar().setElevation(0.0f);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is detached while paused and reattached in onResume. This relies on
        // onViewCreated having set searchView first.
        searchView.setOnQueryTextListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflated with no parent, so the panel gets default layout params when the toolbar adds
        // it.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.search_panel_for_saved_rooms, null);

        searchView = v.findViewById(R.id.searchView);
        v.findViewById(R.id.back).setOnClickListener(this::onBackClicked);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@androidx.annotation.NonNull Rect outRect,
                                       @androidx.annotation.NonNull View view,
                                       @androidx.annotation.NonNull RecyclerView parent,
                                       @androidx.annotation.NonNull RecyclerView.State state) {
                // Adds 8dp above and below and 16dp at each side of every item. Adjacent rows
                // therefore end up 16dp apart vertically.
                outRect.bottom = outRect.top = DensityUtil.dpToPx(8f);
                outRect.right = outRect.left = DensityUtil.dpToPx(16f);
            }
        });

        // Must follow the findViewById calls above, which read from the panel before it is
        // attached to the toolbar.
        setupToolbar(v);
        createQueryListener();
        // Pull-to-refresh is disabled, so the list is only loaded by the call in onAttach.
        setRefreshEnabled(false);

    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Created once and reused. It shares the fragment's data list, so later changes to data
        // show up without a new adapter.
        if (adapter == null) {
            adapter = new SavedRoomsAdapter(getActivity(), data);
        }
        return adapter;
    }

    public class SavedRoomsAdapter extends RecyclerView.Adapter<SavedRoomsAdapter.SavedRoomViewHolder> {

        private final Context context;
        private final List<SavedRoom> rooms;
        /**
         * Clips every row to a rectangle with 8dp rounded corners, sized to the row's current
         * width and height.
         */
        private final ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {

            @SuppressLint("NewApi")
            @Override
            public void getOutline(View view, Outline outline) {
                int radius = DensityUtil.dpToPx(8f);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        };

        public SavedRoomsAdapter(Context context, List<SavedRoom> rooms) {
            this.context = context;
            this.rooms = rooms;
        }

        @Override
        public void onBindViewHolder(@androidx.annotation.NonNull SavedRoomViewHolder holder, int position) {
            holder.bind(rooms.get(position));
        }

        @androidx.annotation.NonNull
        @Override
        public SavedRoomViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            return new SavedRoomViewHolder();
        }

        @Override
        public int getItemCount() {
            return rooms.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the room's channelId as the item id.
            return rooms.get(position).channel.channelId;
        }

        class SavedRoomViewHolder extends BaseViewHolder<SavedRoom> implements ClickableRow {

            private final Drawable placeholderDrawable;
            private final TextView topicView;
            private final TextView clubView;
            private final TextView speakersView;
            private final ImageView pic1View;
            private final ImageView pic2View;
            private final TextView speakerCountView;
            private final TextView memberCountView;
            private final TextView durationView;
            private final TextView dateView;

            public SavedRoomViewHolder() {
                // Builds with the adapter's context, which is the activity passed from
                // createAdapter, and the saved_rooms_row layout.
                super(context, R.layout.saved_rooms_row);

                this.placeholderDrawable = new ColorDrawable(context.getResources().getColor(R.color
                        .grey));
                this.topicView = findView(R.id.topic);
                this.clubView = findView(R.id.club);
                this.durationView = findView(R.id.duration);
                this.speakersView = findView(R.id.speakers);
                this.speakerCountView = findView(R.id.num_speakers);
                this.memberCountView = findView(R.id.num_members);
                this.dateView = findView(R.id.date);
                this.pic1View = findView(R.id.pic1);
                this.pic2View = findView(R.id.pic2);

                // The outline provider combined with setClipToOutline gives the rounded row
                // corners.
                itemView.setOutlineProvider(outlineProvider);
                itemView.setClipToOutline(true);
            }

            @Override
            public void onClick() {
                // Works because the context passed in createAdapter is the hosting MainActivity.
                // item is the SavedRoom last bound to this holder.
                var mActivity = (MainActivity) context;
                mActivity.openSavedRoom(item);
            }

            private void showRelativeDate(Date date) {
                // Elapsed time since the given date. A date in the future gives a negative value
                // and lands in the first case.
                long millis = System.currentTimeMillis() - date.getTime();
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);

                // Worked cases: 10 minutes gives "moments ago" and 40 minutes gives "40 minutes
                // ago". 90 minutes gives "1 hours ago" and 3 days gives "3 days ago". 75 days
                // gives "2 months ago", with a month counted as 30 days. All values are truncated,
                // not rounded.
                if (minutes <= 15) {
                    dateView.setText("moments ago");
                    return;
                }
                if (minutes < 60) {
                    dateView.setText(minutes + " minutes ago");
                    return;
                }

                long hours = TimeUnit.MILLISECONDS.toHours(millis);
                if (hours < 24) {
                    dateView.setText(hours + " hours ago");
                    return;
                }

                long days = TimeUnit.MILLISECONDS.toDays(millis);
                if (days < 30) {
                    dateView.setText(days + " days ago");
                    return;
                }

                long months = days / 30;
                dateView.setText(months + " months ago");
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onBind(SavedRoom item) {
                Uri uri = Uri.parse(item.channelFilePath);
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(context, uri);
                // Reads the duration in milliseconds from the recording at channelFilePath. The
                // retriever is released immediately after.
                int dur = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Splits milliseconds into whole minutes and leftover seconds. For example, 125000
                // ms gives "duration: 2m and 5s".
                String secDur = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(dur) % 60 );
                String minDur = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(dur));

                durationView.setText("duration: " + minDur + "m" + " and " + secDur + "s");
                topicView.setText(item.channel.topic);


                // Visibility is reset on every bind because holders are recycled. A row that hid
                // the club view must not leave it hidden for the next room.
                clubView.setVisibility(View.VISIBLE);
                // Prefers club_name, falls back to the nested club's name, and hides the view when
                // neither is set.
                if (!TextUtils.isEmpty(item.channel.club_name)) {
                    clubView.setText(item.channel.club_name);
                } else if (item.channel.club != null && !TextUtils.isEmpty(item.channel.club.name)) {
                    clubView.setText(item.channel.club.name);
                } else {
                    clubView.setVisibility(View.GONE);
                }

                memberCountView.setText(item.channel.numAll + "");
                speakerCountView.setText((item.channel.numSpeakers + ""));

                if (item.channel.users != null) {
                    // Lists at most the first four users
                    List<String> speakers = new ArrayList<>();
                    // Breaking at index 3 caps the list at the first four users. Speakers get a
                    // fixed suffix appended to their name.
                    for (int i = 0; i < item.channel.users.size(); i++) {
                        speakers.add(item.channel.users.get(i).isSpeaker ?
                                item.channel.users.get(i).name + " \uD83D\uDCAC" : item.channel.users.get(i).name);
                        if (i == 3) break;
                    }

                    speakersView.setText(TextUtils.join("\n", speakers));
                } else speakersView.setText("");

                // Shown when either timestamp exists. update_at is preferred over created_at.
                if (!(item.channel.created_at == null && item.channel.update_at == null)) {
                    dateView.setVisibility(View.VISIBLE);
                    Date date = item.channel.update_at != null ? item.channel.update_at :
                            item.channel.created_at;
                    showRelativeDate(date);
                } else dateView.setVisibility(View.GONE);

                // Both avatars are reset first for recycling. pic2 uses INVISIBLE rather than GONE
                // so it keeps its layout space when a room has fewer than two users.
                pic1View.setImageDrawable(placeholderDrawable);
                pic2View.setVisibility(View.INVISIBLE);
                if (item.channel.users != null && item.channel.users.size() > 0) {
                    // Loads the first user's photo into pic1 and the second user's photo into
                    // pic2. The placeholder is used while each image loads.
                    AppUtils.loadImage(pic1View, placeholderDrawable, item.channel.users.get(0).photoUrl);
                    if (item.channel.users.size() > 1) {
                        pic2View.setVisibility(View.VISIBLE);
                        AppUtils.loadImage(pic2View, placeholderDrawable, item.channel.users.get(1).photoUrl);
                    }
                }

            }

        }

    }

}
