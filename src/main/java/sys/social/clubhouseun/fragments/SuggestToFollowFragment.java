/*
 * Lists suggested accounts in pages of 50 and lets the user tap rows to build a selection, then
 * follows all selected accounts in one request and moves on to the home screen. With nothing
 * selected, the follow button goes straight to the home screen. The fragment owns allUsers and
 * selectedUsers and hands the same list objects to the adapter, so appending a page or toggling a
 * row only needs a refresh, not a new adapter. A scroll listener asks for the next page when the
 * last loaded row becomes visible; the loading and endReached flags keep it to one request at a
 * time and stop it after an empty page.
 */
package sys.social.clubhouseun.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.FollowMultiple;
import sys.social.clubhouseun.api.methods.GetSuggestedFollowAll;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.util.AppUtils;
import sys.social.clubhouseun.views.SquircleImageView;

public class SuggestToFollowFragment extends BaseSearchFragment implements UserClickListener,
        View.OnClickListener {

    /**
     * Zero-based page index: onScrolled increments it before asking for a page, and a failed
     * request decrements it again.
     */
    private int page;
    /**
     * loading blocks a second page request while one is running. endReached turns true once a page
     * comes back empty and stops further paging.
     */
    private boolean loading, endReached;
    private RecyclerView recyclerView;
    /**
     * allUsers accumulates every loaded page and backs the adapter; users holds only the first
     * page's response.
     */
    private List<FullUser> allUsers, users;
    private Button followButton;
    /**
     * Created only after the first page succeeds, and stays null until then.
     */
    private SuggestedUserAdapter adapter;
    /**
     * Membership checks and removals use FullUser.equals, so a user appears here at most once
     * through toggleSelection.
     */
    List<FullUser> selectedUsers = new ArrayList<>();

    /**
     * Returns true after navigating away, so the caller stops and sends no follow request.
     */
    private boolean handleEmptySelection() {
        if (selectedUsers.isEmpty()) {
            openNextScreen();
            return true;
        }
        return false;
    }

    /**
     * Updates only the tapped row's checkmark in place instead of rebinding the list.
     */
    private void updateCheckmark(FullUser user, ImageView selector) {
        boolean shouldShow = selectedUsers.contains(user);
        int visibility = shouldShow ? View.VISIBLE : View.INVISIBLE;
        selector.setVisibility(visibility);
    }

    private void toggleSelection(FullUser user) {
        if (selectedUsers.contains(user)) {
            selectedUsers.remove(user);
        } else {
            selectedUsers.add(user);
        }
    }

    @Override
    public void onClick(View v) {
        if (handleEmptySelection()) return;
        // Selected ids are sent in the order the users were selected.
        followUsers(collectSelectedIds());
    }

    /**
     * On error the message is shown and the screen stays, keeping the selection; only success
     * moves on.
     */
    private void followUsers(List<Integer> ids) {
        new FollowMultiple(ids)
                .wrapProgress(getActivity())
                .setCallback(new ApiCallback<EmptyResponse>() {
                    @Override
                    public void onError(ApiError error) {
                        error.showError(getActivity());
                    }

                    @Override
                    public void onSuccess(EmptyResponse response) {
                        openNextScreen();
                    }
                }).exec();
    }

    private List<Integer> collectSelectedIds() {
        List<Integer> ids = new ArrayList<>();
        for (FullUser user : selectedUsers) {
            ids.add(user.userId);
        }
        return ids;
    }

    private void openNextScreen() {
        Navigator.navigate(getActivity(), HomeFragment.class, null);
    }

    private void initList() {
        // The layout manager must be set before paging is wired, because the scroll listener casts
        // it to LinearLayoutManager.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setupPagination(recyclerView);
        loadInitialSuggestions();
    }

    private void setupPagination(RecyclerView recyclerView) {
        loading = false;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.getLayoutManager() != null) {
                    int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findLastVisibleItemPosition();
                    // With 50 rows loaded, reaching position 49 requests page 1. Scroll events
                    // that arrive while loading is true are ignored.
                    if (lastVisible == allUsers.size() - 1 && !loading && !endReached) {
                        loading = true;
                        page++;
                        loadSuggestions(page);
                    }
                }
            }
        });
    }

    private void loadSuggestions(int page) {
        new GetSuggestedFollowAll(false, 50, page)
                .wrapProgress(getActivity())
                .setCallback(new ApiCallback<GetSuggestedFollowAll.Response>() {
                    @Override
                    public void onError(ApiError error) {
                        // The page is asked for again on the next scroll to the end.
                        error.showError(getActivity());
                        SuggestToFollowFragment.this.page--;
                        loading = false;
                    }

                    @Override
                    public void onSuccess(GetSuggestedFollowAll.Response response) {
                        List<FullUser> users = response.users;
                        // An empty page ends paging for the life of this list.
                        endReached = users.isEmpty();
                        allUsers.addAll(users);
                        adapter.notifyDataSetChanged();
                        // Jumps to the first new row: 50 old rows plus 50 new give 100 items, so
                        // position 50.
                        recyclerView.scrollToPosition(adapter.getItemCount() - users.size());
                        loading = false;
                    }
                })
                .exec();
    }

    private void loadInitialSuggestions() {
        // Resets the page counter and both lists, then requests page 0.
        page = 0;
        allUsers = new ArrayList<>();
        users = new ArrayList<>();
        new GetSuggestedFollowAll(false, 50, page)
                .wrapProgress(getActivity())
                .setCallback(new ApiCallback<GetSuggestedFollowAll.Response>() {
                    @Override
                    public void onError(ApiError error) {
                        error.showError(getActivity());
                    }

                    @Override
                    public void onSuccess(GetSuggestedFollowAll.Response response) {
                        users = response.users;

                        // An empty first page leaves allUsers empty, but the adapter below is
                        // still attached, so the list shows no rows. On error, no adapter is set.
                        if(users.size() != 0) {
                            allUsers.addAll(users);
                        } else {
                            loading = false;
                        }
                        // The adapter receives the same allUsers and selectedUsers objects, so
                        // later appends and selection toggles appear after a refresh.
                        adapter = new SuggestedUserAdapter(allUsers, selectedUsers, SuggestToFollowFragment.this);
                        recyclerView.setAdapter(adapter);
                    }
                })
                .exec();
    }

    /**
     * Keeps references to the caller's lists rather than copies, and reports row taps to the
     * listener instead of changing the selection itself.
     */
    class SuggestedUserAdapter extends RecyclerView.Adapter<SuggestedUserAdapter.UserViewHolder> {

        private final List<FullUser> users, selected;
        private final UserClickListener listener;

        public SuggestedUserAdapter(List<FullUser> users, List<FullUser> selected, UserClickListener listener) {
            this.users = users;
            this.selected = selected;
            this.listener = listener;
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_suggest_user, parent, false));
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            holder.bind(users.get(position));
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        private class UserViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener {

            private RelativeLayout parentLayout;
            private SquircleImageView avatar;
            private ImageView selector;
            private TextView usernameText, bioText;

            public UserViewHolder(View itemView) {
                super(itemView);
                bindViews(itemView);
            }

            private void bindViews(View itemView) {
                parentLayout = itemView.findViewById(R.id.parent);
                avatar = itemView.findViewById(R.id.ivUserPhoto);
                selector = itemView.findViewById(R.id.selector);
                usernameText = itemView.findViewById(R.id.tvUsername);
                bioText = itemView.findViewById(R.id.tvUserBio);
                // The whole row is the click target. onUserClick looks up the selector inside this
                // view, so the selector must be a descendant of the parent layout.
                parentLayout.setOnClickListener(this);
            }

            public void bind(FullUser user) {
                ColorDrawable placeholder = new ColorDrawable(getResources().getColor(R.color.grey));
                AppUtils.loadImage(avatar, placeholder, user.photoUrl);
                // Rebinding hides an unselected checkmark with GONE, while updateCheckmark uses
                // INVISIBLE for the row that was just tapped.
                selector.setVisibility(selected.contains(user) ? View.VISIBLE : View.GONE);
                usernameText.setText(user.username);
                bioText.setText(user.bio);
            }

            @Override
            public void onClick(View v) {
                // Passes the user at the holder's current adapter position together with the
                // clicked row view.
                listener.onUserClick(users.get(getAdapterPosition()), v);
            }
        }
    }

    private void bindViews( View v) {
        recyclerView = v.findViewById(R.id.recycler_suggest_to_follow);
        followButton = v.findViewById(R.id.follow);

        // The follow button is handled by the fragment's own onClick.
        followButton.setOnClickListener(this);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_suggest_to_follow, container, false);
        bindViews(rootView);

        // Building the content view also starts the first suggestions request.
        initList();

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The toolbar is looked up in the view returned by super and hidden on this screen.
        v.findViewById(R.id.toolbar).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onUserClick(FullUser user, View v) {
        // The selection is toggled first, so the checkmark reflects the new state.
        ImageView selector = v.findViewById(R.id.selector);
        toggleSelection(user);
        updateCheckmark(user, selector);
    }
}
