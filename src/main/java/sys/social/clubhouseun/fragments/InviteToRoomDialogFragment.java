/*
 * Shows a dialog anchored to the bottom of the screen that lists the followers of the user whose
 * id is in the arguments, three to a row, and invites a follower to a room when their cell is
 * tapped. GetFollowers fetches pages of 50, and they are gathered in followers, while the base
 * list's data holds what is on screen. A search box in the toolbar filters followers by name after
 * a 300 ms pause. A share button, shown only when a channel URL argument is given, shares the
 * topic and the URL. A tap sends InviteToRoom for the "channel" argument and reports the result
 * with a toast or an error.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetFollowers;
import sys.social.clubhouseun.api.methods.InviteToRoom;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.base.ui.DensityUtil;
import sys.social.clubhouseun.util.AppUtils;

public class InviteToRoomDialogFragment extends BaseListFragment<FullUser> {

    /**
     * createAdapter creates this once and then reuses it, so every call returns the same instance.
     */
    private FollowersAdapter adapter;
    private SearchView searchView;
    private TextView shareButton;
    /**
     * setupSearch builds this, and it is attached to searchView only between onResume and onPause.
     */
    private SearchView.OnQueryTextListener queryListener;
    /** Every follower loaded, the search's source; a filter replaces data, never this. */
    private List<FullUser> followers = new ArrayList<>();

    public InviteToRoomDialogFragment() {
        super(50);
        Integer.parseInt(Session.getInstance().getUserID());
    }

    /**
     * Pins the dialog to the bottom of the screen, raised by a tenth of the display height, and
     * sets the list area to a third of that height. On a 2400-pixel display, y becomes 240 and the
     * content becomes 800 pixels tall. A touch outside cancels the dialog, and the rest of the
     * screen is dimmed to 0.7.
     */
    private void styleDialog(View view) {
        getDialog().getWindow().setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.background_channel_item));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        int displayHeight = view.getResources().getDisplayMetrics().heightPixels;
        WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
        windowParams.y = displayHeight / 10;
        getDialog().getWindow().setAttributes(windowParams);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setDimAmount(0.7f);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.height =displayHeight /3;
        contentView.setLayoutParams(layoutParams);
    }

    private void setupRecyclerView() {
        // Uses three equal columns. With clipToPadding off, cells scroll through the 16 dp top and
        // bottom margins instead of being cut off at them.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPadding(0, DensityUtil.dpToPx(16.0F), 0, DensityUtil.dpToPx(16.0F));
        recyclerView.setClipToPadding(false);
    }

    private void setupSearch() {
        // Only builds the listener. onResume attaches it, so this must run before the first
        // onResume, which onViewCreated ensures.
        searchView.setQueryHint("search");
        queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves a submit to SearchView's default handling; filtering
                // happens on each text change instead.
                return false;
            }

            // Counts filters that are posted but have not yet run. It is touched only on the main
            // thread, because the text callback and the posted runnables both run there.
            private int pendingQueries;

            private void applyFilter(String query) {
                // Each posted run decrements the count, and only the run that brings it to zero
                // applies its query, which is the latest one. Typing a and then ab within 300 ms
                // posts two runs: the first leaves 1 and does nothing, and the second reaches 0
                // and filters by ab.
                pendingQueries--;
                if (pendingQueries == 0) {
                    // followers holds the page loaded ahead too, so it is not added again at the end.
                    preloadedData.clear();
                    // An empty query restores the full follower list.
                    if (TextUtils.isEmpty(query)) {
                        showData(followers);
                    } else {
                        List<FullUser> filteredUsers = new ArrayList<>();
                        for (FullUser user : followers) {
                            // Matches a case-insensitive substring of the name, so the query Ann
                            // keeps a user named joanne.
                            if (user.name.toLowerCase().contains(query.toLowerCase())) {
                                filteredUsers.add(user);
                            }
                        }
                        showData(filteredUsers);
                    }
                }
            }

            private void scheduleFilter(final String query) {
                pendingQueries++;
                // Runs are posted on the main looper, so any runs already queued still execute
                // after onPause detaches the listener.
                new Handler(Looper.getMainLooper()).postDelayed(() -> applyFilter(query), 300);
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // delayed filtering; only the latest pending query is applied
                scheduleFilter(query);
                return false;
            }
        };
    }

    /**
     * If the channel_url argument is null or empty, the share button is hidden and gets no
     * listener. The topic defaults to empty, so the shared text never contains null.
     */
    private void setupShareButton() {
        String shareUrl = getArguments().getString("channel_url", null);
        if (TextUtils.isEmpty(shareUrl)) {
            shareButton.setVisibility(View.GONE);
            return;
        }
        String shareTopic = getArguments().getString("channel_topic", "");
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(view -> shareChannelUrl(shareTopic, shareUrl, view));
    }

    /**
     * Puts the inflated search panel inside the toolbar. The toolbar becomes flat, white and
     * unpadded, only as tall as the panel, with no navigation icon.
     */
    private void setupToolbar(View searchPanel) {
        getToolbar().addView(searchPanel);
        getToolbar().setElevation(0);
        getToolbar().setContentInsetsAbsolute(0, 0);
        getToolbar().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        ViewGroup.LayoutParams params = getToolbar().getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getToolbar().setLayoutParams(params);
        getToolbar().setNavigationIcon(null);
    }

    private void shareChannelUrl(String topic, String shareUrl, View view) {
        // With topic Music and url U, the shared text is Music, then the words channel url:, then
        // U, each on its own line.
        String fullUrl = topic + "\nchannel url:\n" + shareUrl;
        AppUtils.shareText(getActivity(), fullUrl, "Share channel url with...");
    }



    @Override
    protected void loadPage(int offset, int limit) {
        // Page size is fixed at 50, matching super(50), and pages are 1-based. Offset 0 requests
        // page 1; later pages follow the followers loaded, as a filter shortens data: with 100
        // loaded, page 3.
        currentRequest = new GetFollowers(getArguments().getInt("id"),
                50, (offset == 0 ? 0 : followers.size()) / 50 + 1)
                .setCallback(new FragmentCallback<GetFollowers.Response>(this) {
                    @Override
                    public void onSuccess(GetFollowers.Response response) {
                        // The finished request is removed from currentRequest before its data is
                        // passed on.
                        currentRequest = null;
                        // Added before onDataLoaded, which may ask for the next page at once.
                        if (offset == 0) followers.clear();
                        followers.addAll(response.users);
                        // More pages exist while the followers loaded, this page included, are
                        // fewer than the server total. With 50 held, 50 new and a count of 120,
                        // 100 < 120 so loading continues.
                        onDataLoaded(response.users, followers.size() < response.count);
                    }
                }).exec();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Loading starts on attach, before onViewCreated has built the search panel or styled the
        // list.
        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Elevation is set to zero again after the base handling, which keeps the flat toolbar
        // that setupToolbar gives.
        getToolbar().setElevation(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is detached while paused, so text changes during that time schedule no
        // filters; onResume attaches it again.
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
        // The panel is inflated without a parent, and setupToolbar adds it to the toolbar. The
        // order of the calls below matters, because setupSearch must create queryListener before
        // onResume attaches it.
        View searchPanel = LayoutInflater.from(getActivity()).inflate(R.layout.search_panel_with_share, null);
        this.searchView = searchPanel.findViewById(R.id.searchView);
        shareButton = searchPanel.findViewById(R.id.share);
        setupToolbar(searchPanel);
        setupShareButton();
        setupSearch();
        styleDialog(view);
        setupRecyclerView();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new FollowersAdapter();
        }
        return adapter;
    }

    private class FollowersAdapter extends RecyclerView.Adapter<UserViewHolder> {

        @Override
        public void onBindViewHolder(UserViewHolder h, int position) {
            // Binds from data, the filtered or paged list shown on screen, not from followers.
            h.bind(data.get(position));
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder();
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * One grid cell with a photo, a name and a last-active badge. Implementing ClickableRow sends
     * a tap on the cell to onClick.
     */
    private class UserViewHolder extends BaseViewHolder<FullUser> implements UsableRecyclerView.ClickableRow {

        public TextView nameView;
        public TextView onlineStateView;
        public ImageView photoView;
        private Drawable placeholderDrawable;

        public UserViewHolder() {
            super(getActivity(), R.layout.profile_user_with_online_state_cell);
            // Grey fill shown while a photo loads and for users without a photo.
            placeholderDrawable = new ColorDrawable(
                    getResources().getColor(R.color.grey));
            nameView = findView(R.id.name);
            onlineStateView = findView(R.id.online_state);
            photoView = findView(R.id.photo);

        }

        @Override
        public void onBind(FullUser user) {
            final Long lastActiveMinutesAsLong = user.last_active_minutes;
            // Without a last-active value, the badge is hidden entirely.
            if (lastActiveMinutesAsLong == null) {
                onlineStateView.setVisibility(View.GONE);
            } else {
                final long lastActiveMinutes = lastActiveMinutesAsLong;
                String statusText;
                onlineStateView.setVisibility(View.VISIBLE);
                // A value of 0 minutes means active now and shows a solid green circle with no
                // text. Any other value uses the light circle.
                onlineStateView.setBackground(ContextCompat.getDrawable(getActivity(), (lastActiveMinutes==0
                        ? R.drawable.green_circle
                        : R.drawable.green_circle_light)));

                if (lastActiveMinutes == 0) {
                    statusText = "";
                } else if (lastActiveMinutes < 60) {
                    statusText = lastActiveMinutes + "m";
                } else {
                    // Hours are whole numbers, rounded down: 45 shows 45m, 60 shows 1h and 150
                    // shows 2h.
                    statusText = (int) (lastActiveMinutes / 60) + "h";
                }
                onlineStateView.setText(statusText);
            }


            nameView.setText(user.name);

            if (user.photoUrl != null) {
                AppUtils.loadImage(photoView,
                        placeholderDrawable, user.photoUrl);
            } else {
                photoView.setImageDrawable(placeholderDrawable);
            }

        }


        @Override
        public void onClick() {

            // Invites the bound user to the room named by the channel argument. Every tap sends a
            // new request; errors are shown through ApiError and success as a toast.
            new InviteToRoom(getArguments().getString("channel"),item.userId)
                    .setCallback(new ApiCallback<EmptyResponse>() {
                        @Override
                        public void onError(ApiError error) {
                            error.showError(getActivity());

                        }

                        @Override
                        public void onSuccess(EmptyResponse response) {
                            Toast.makeText(getActivity(), "User Pinged", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .exec();
        }

    }

}
