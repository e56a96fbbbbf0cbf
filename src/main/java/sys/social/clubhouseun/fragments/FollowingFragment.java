/*
 * Shows the users a profile follows, fetched page by page, together with a row of followed clubs
 * placed inside a custom toolbar. onViewCreated builds that toolbar, which holds the club
 * RecyclerView. Each loadPage response passes its users to the inherited list and its clubs to
 * showClubs. showClubs creates the club adapter on the first non-empty club list and appends on
 * later pages. reset drops the adapter so that a reload rebuilds the club row, and tapping a club
 * opens ClubFragment with that club's id.
 */
package sys.social.clubhouseun.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetFollowing;
import sys.social.clubhouseun.api.model.Club;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.util.AppUtils;

public class FollowingFragment extends UserListFragment {
    /**
     * Stays null until a page returns at least one club, and reset sets it back to null.
     */
    private ClubAdapter clubAdapter;
    /**
     * Assigned from the inflated toolbar layout in setupToolbar, so showClubs needs setupToolbar
     * to have run first.
     */
    private RecyclerView clubList;

    private void showClubs(List<Club> clubs) {
        ClubAdapter adapter = this.clubAdapter;
        // The first non-empty club list creates the adapter. A null or empty list hides the row
        // and leaves the adapter null, so a later page can still create it.
        if (adapter == null) {
            if (clubs == null || clubs.isEmpty()) {
                this.clubList.setVisibility(View.GONE);
                return;
            }
            this.clubList.setVisibility(View.VISIBLE);
            this.clubAdapter = new ClubAdapter(clubs);
            this.clubList.setAdapter(this.clubAdapter);
            return;
        }
        // Once the adapter exists, later pages append through addClubs, which ignores null or
        // empty lists.
        adapter.addClubs(clubs);
    }

    private void onBackClicked(View view) {
        getActivity().onBackPressed();
    }

    private void setupToolbar() {
        // Inflated with attachToRoot false and then added by hand below, so the view is attached
        // to the toolbar only once.
        View toolbarView = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_following, getToolbar(), false);
        toolbarView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackClicked(view);
            }
        });
        this.clubList = toolbarView.findViewById(R.id.list_clubs);
        getToolbar().addView(toolbarView);
        getToolbar().setContentInsetsAbsolute(0, 0);
        getToolbar().setElevation(0.0f);

        // The toolbar is switched to wrap its content so the taller custom layout, club row
        // included, fits instead of keeping its previous height.
        ViewGroup.LayoutParams params = getToolbar().getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getToolbar().setLayoutParams(params);

        // The custom layout has its own back button, so the standard navigation icon is removed.
        getToolbar().setNavigationIcon(null);
    }

    private class ClubViewHolder extends BaseViewHolder<Club> implements UsableRecyclerView.ClickableRow {
        public ImageView photo = findView(R.id.photo);

        public ClubViewHolder() {
            super(getActivity(), R.layout.item_user_clubs);
        }

        private void openClub() {
            Bundle bundle = new Bundle();
            // Passes the bound club's id under the "id" key.
            bundle.putInt("id", this.item.club_id);
            Navigator.navigate(getActivity(), ClubFragment.class, bundle);
        }

        private void onItemClicked(View view) {
            openClub();
        }

        @Override
        public void onClick() {
        }

        @Override
        public void onBind(Club club) {
            // The grey placeholder stands in while a photo loads and is the only image when the
            // club has no photo URL.
            ColorDrawable placeHolder = new ColorDrawable(getResources().getColor(R.color.grey));

            String photoUrl = club.photo_url;
            if (photoUrl != null) {
                AppUtils.loadImage(photo, placeHolder, photoUrl);
            } else {
                photo.setImageDrawable(placeHolder);
            }
            // The listener is set again on every bind, so a recycled row opens the club it
            // currently shows.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onItemClicked(view);
                }
            });
        }
    }

    private class ClubAdapter extends RecyclerView.Adapter<ClubViewHolder> {
        private final List<Club> clubs;

        public ClubAdapter(List<Club> clubs) {
            this.clubs = clubs;
        }

        public void addClubs(List<Club> newClubs) {
            if (newClubs != null && !newClubs.isEmpty()) {
                // The insert position is the old size. With 10 clubs and 5 new ones, rows 10 to 14
                // are reported as inserted.
                int pos = this.clubs.size();
                this.clubs.addAll(newClubs);
                notifyItemRangeInserted(pos, newClubs.size());
            }
        }

        @Override
        public void onBindViewHolder(ClubViewHolder holder, int position) {
            holder.bind(this.clubs.get(position));
        }

        @Override
        public ClubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ClubViewHolder();
        }

        @Override
        public int getItemCount() {
            return this.clubs.size();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupToolbar();
    }

    // Requests pages of 50 users; page numbers start at 1
    @Override
    protected void loadPage(int offset, int count) {
        // The count argument is not sent, because the page size is fixed at 50. For example,
        // offset 100 gives page 100/50 + 1 = 3.
        this.currentRequest = new GetFollowing(getArguments().getInt("id"), 50, (offset / 50) + 1).setCallback(new FragmentCallback<GetFollowing.Response>(this) {
            @Override
            public void onSuccess(GetFollowing.Response res) {
                // Cleared on success before the users are handed to onDataLoaded.
                currentRequest = null;
                // More pages remain while the users already held plus the new ones fall short of
                // the server total. With 50 held, 50 new and a count of 120, 100 < 120 keeps
                // loading; a count of 100 stops it.
                onDataLoaded(res.users, data.size() + preloadedData.size() + res.users.size() < res.count);
                showClubs(res.clubs);
            }
        }).exec();
    }

    @Override
    public void reset() {
        // Dropped before super.reset so the next page's clubs build a fresh adapter instead of
        // appending to the old list.
        this.clubAdapter = null;
        super.reset();
    }
}
