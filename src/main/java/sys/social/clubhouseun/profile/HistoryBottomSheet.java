/*
 * Shows the current voice channel's event history in a bottom sheet, newest first, with a live
 * text filter. The constructor seeds user name and photo maps from the channel's users. initView
 * then builds the list from a snapshot of the VoiceService events and adds any user profiles
 * embedded in them. A 30-second timer polls the service for events added since the last snapshot
 * and prepends them; dismissing the sheet cancels it. The full list lives in events, while the
 * adapter keeps its own copy, which searches replace.
 */
package sys.social.clubhouseun.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.model.ChannelUser;
import sys.social.clubhouseun.api.model.User;
import sys.social.clubhouseun.core.AppComponent;
import sys.social.clubhouseun.db.entity.RoomEvent;
import sys.social.clubhouseun.service.VoiceService;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.util.AppUtils;

public class HistoryBottomSheet extends BottomSheetDialog {

    /**
     * Keyed by user id and first filled from the channel's users. loadUserProfiles only adds ids
     * that are absent, so the first known name and photo win.
     */
    private final Map<Integer, String> photoUrls = new HashMap<>();
    private final Map<Integer, String> userNames = new HashMap<>();
    private final Activity activity;
    /**
     * Newest-first copy of the service's events. Its size also counts how many service events have
     * already been taken in, and refreshEvents relies on that.
     */
    private List<RoomEvent> events;
    private HistoryAdapter adapter;
    private BottomSheetDialog dialog;
    /**
     * True while a non-empty query is applied. refreshEvents then keeps new events out of the
     * adapter so the filtered rows stay put.
     */
    private boolean filtering = false;
    /**
     * Number of delayed filter runnables that have been posted but have not run yet.
     */
    private int pendingSearches;

    private final Handler handler = new Handler();

    public HistoryBottomSheet(@NonNull Context context) {
        super(context, R.style.SheetDialog);
        // The context must be an Activity, because the layout inflater and resources come from it.
        activity = (Activity) context;
        List<ChannelUser> users = VoiceService.getInstance().getChannel().users;
        for (ChannelUser user : users) {
            photoUrls.put(user.userId, user.photoUrl);
            userNames.put(user.userId, user.name);
        }
        initView();
    }


    private void setupHistoryList(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.history_list);
        events = new ArrayList<>(VoiceService.getInstance().getEvents());
        // Profiles are read in service order before reversing, so when an id repeats, the oldest
        // event's profile is the one kept.
        loadUserProfiles(events);
        Collections.reverse(events);

        adapter = new HistoryAdapter(events);
        recyclerView.setAdapter(adapter);
    }

    private void setupSearch(View view) {
        SearchView searchView = view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Debounce: only the last query typed within 500 ms is applied
            private void scheduleFilter(final String newText) {
                // For example, typing "a" then "ab" within 500 ms raises the count to 2. The first
                // runnable drops it to 1 and returns, and the second drops it to 0 and filters on
                // "ab".
                pendingSearches++;
                Runnable searchRunnable = () -> applyFilter(newText);
                handler.postDelayed(searchRunnable, 500);

            }

            private void applyFilter(String newText) {
                pendingSearches--;
                if (pendingSearches != 0) {
                    return;
                }
                if (TextUtils.isEmpty(newText)) {
                    // Restores the full list, including events that refreshEvents collected while
                    // the filter was active.
                    adapter.setFilteredItems(events);
                    filtering = false;
                    return;
                }
                filtering = true;
                List<RoomEvent> filteredList = new ArrayList<>();
                filteredList.clear();

                // quote makes the query match literally, so characters such as "." or "*" are not
                // regex syntax. It is tested against the whole JSON text of the message, so JSON
                // keys can match as well as values.
                final Pattern pattern = Pattern.compile(Pattern.quote(newText), Pattern.CASE_INSENSITIVE);
                for (RoomEvent event : events) {
                    final String message = String.valueOf(event.getMessage());

                    final boolean matches = pattern.matcher(message).find();

                    if (matches) {
                        filteredList.add(event);
                    }
                }

                adapter.setFilteredItems(filteredList);
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                scheduleFilter(newText);

                return false;
            }
        });
    }

    private void stopRefresh(DialogInterface dialogInterface) {
        refreshTimer.cancel();

    }

    private void onCloseClick(View view) {
        closeSheet();
    }

    private void refreshEvents() {
        List<RoomEvent> roomEvents = new ArrayList<>(VoiceService.getInstance().getEvents());
        // Treats the service list as append-only. If 10 events are held and the service now has
        // 13, indices 10 to 12 are taken, reversed, and put at the front.
        List<RoomEvent> newEvents = new ArrayList<>(roomEvents.subList(events.size(), roomEvents.size()));
        if (newEvents.size() == 0)
            return;
        loadUserProfiles(newEvents);
        Collections.reverse(newEvents);
        events.addAll(0, newEvents);
        if (!filtering)
            adapter.prependEvents(newEvents);
    }

    private void loadUserProfiles(List<RoomEvent> events) {
        for (RoomEvent event : events) {
            final String messageString = String.valueOf(event.getMessage());
            // A cheap text check skips the JSON parse for messages that carry no profile.
            if (!messageString.contains("user_profile"))
                continue;

            final JsonObject profileJson = event.getMessage().getAsJsonObject("user_profile");
            final User userProfile = AppComponent.getInstance().getGson().fromJson(profileJson, ChannelUser.class);
            if (userProfile == null || userNames.containsKey(userProfile.userId))
                continue;

            userNames.putIfAbsent(userProfile.userId, userProfile.name);
            photoUrls.putIfAbsent(userProfile.userId, userProfile.photoUrl);
        }
    }

    /**
     * Calls refreshEvents every 30 seconds and restarts itself in onFinish. The start() in the
     * initializer means the timer runs from construction.
     */
    CountDownTimer refreshTimer = new CountDownTimer(30000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            refreshEvents();
            refreshTimer.start();
        }
    }.start();

    private void initView() {
        View view = activity.getLayoutInflater().inflate(R.layout.room_history_bottom_sheet, null);
        dialog = this;
        dialog.setContentView(view);
        dialog.setCancelable(true);
        // Any dismissal, whether by the close button, back or an outside tap, cancels the timer so
        // polling stops.
        dialog.setOnDismissListener(this::stopRefresh);

        view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
        setupHistoryList(view);
        setupSearch(view);

        refreshTimer.start();
    }

    public void closeSheet() {
        this.dismiss();
        this.cancel();
    }


    private class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {

        private List<RoomEvent> items;

        public HistoryAdapter(List<RoomEvent> items) {
            // The adapter owns this copy, so prepending rows or swapping in filter results never
            // changes events.
            this.items = new ArrayList<>(items);
        }

        public void prependEvents(List<RoomEvent> roomEvents) {
            items.addAll(0, roomEvents);
            // Inserting at range 0 keeps the existing rows bound and adds only the new ones on
            // top.
            notifyItemRangeInserted(0, roomEvents.size());
        }

        public void setFilteredItems(List<RoomEvent> filteredItems) {
            this.items = new ArrayList<>(filteredItems);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HistoryViewHolder();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


    }

    private class HistoryViewHolder extends BaseViewHolder<RoomEvent> {
        public ImageView photo;
        public TextView event;
        public TextView time;

        public HistoryViewHolder() {
            super(activity, R.layout.item_room_event);
            photo = findView(R.id.photo);
            event = findView(R.id.event);
            time = findView(R.id.time);

        }

        @Override
        public void onBind(RoomEvent item) {
            // Every message must contain an "action". These three actions carry a full profile,
            // while the rest are resolved through user_id in the maps.
            String action = item.getMessage().get("action").getAsString();
            String userName = null;
            String photoUrl = null;

            // get user info
            switch (action) {
                case "add_speaker":
                case "raise_hands":
                case "join_channel":
                    final JsonObject profileJson = item.getMessage().getAsJsonObject("user_profile");
                    final User userProfile = AppComponent.getInstance().getGson().fromJson(profileJson, ChannelUser.class);
                    if (userProfile != null) {
                        userName = userProfile.name;
                        photoUrl = userProfile.photoUrl;
                    }
                    break;
                default:
                    if (item.getMessage().has("user_id")) {
                        int userId = item.getMessage().get("user_id").getAsInt();
                        userName = userNames.get(userId);
                        photoUrl = photoUrls.get(userId);
                    }
                    break;
            }

            // The grey placeholder is shown when there is no URL, and while the image is loading.
            ColorDrawable loadingDrawable = new ColorDrawable(activity.getResources().getColor(R.color.grey));

            if (TextUtils.isEmpty(photoUrl)) {
                photo.setImageDrawable(loadingDrawable);
            } else {
                AppUtils.loadImage(photo, loadingDrawable, photoUrl);
            }

            String displayName = "unknown";

            if (!TextUtils.isEmpty(userName)) {
                displayName = userName;
            }

            // Only the display name is escaped, so markup inside a user name shows as plain text.
            // The action is appended unescaped.
            String text = "<b>" + TextUtils.htmlEncode(displayName) + "</b> " + action;
            event.setText(Html.fromHtml(text));

            // Formats as 24-hour hours and minutes in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String time = sdf.format(item.getTimestamp());

            this.time.setText(time);
        }
    }
}
