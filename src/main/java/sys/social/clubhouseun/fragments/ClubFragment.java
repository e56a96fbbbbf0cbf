/*
 * Shows a club's header (photo, name, description, member count, follow button) in a custom
 * toolbar above a paged list of the club's members. onViewCreated calls setupToolbar before
 * loadClub because loadClub's callbacks write into the views that setupToolbar looks up. Both the
 * club request and the member page requests use the integer "id" fragment argument. The loaded
 * club is kept in a field and read later by the share and rules actions, which do nothing or show
 * a toast until it has arrived.
 */
package sys.social.clubhouseun.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetClub;
import sys.social.clubhouseun.api.methods.GetClubMembers;
import sys.social.clubhouseun.api.model.Club;
import sys.social.clubhouseun.api.model.ClubRule;
import sys.social.clubhouseun.components.ClubFollowButton;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.util.AppUtils;

public class ClubFragment extends UserListFragment {
    private ImageView photoView;
    private TextView nameView;
    private TextView descriptionView;
    private TextView membersCountView;
    private ClubFollowButton followButton;

    /**
     * Hidden until GetClub succeeds, and hidden again on error.
     */
    private LinearLayout infoLayout;

    /**
     * Null until the club request succeeds, so shareClub and showRules check it first.
     */
    private Club club;
    private boolean isMember;

    private void setupToolbar() {
        // Inflated without a parent and then added to the toolbar as its only custom content.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_club, null);
        v.findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        infoLayout = v.findViewById(R.id.layout_info);
        infoLayout.setVisibility(View.GONE);
        photoView = v.findViewById(R.id.photo);
        nameView = v.findViewById(R.id.name);
        descriptionView = v.findViewById(R.id.description);
        // Lets a long description scroll inside its own TextView.
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        membersCountView = v.findViewById(R.id.members_count);
        followButton = v.findViewById(R.id.follow);

        getToolbar().addView(v);

        // Removes insets, elevation and the navigation icon, and lets the toolbar's height wrap
        // the header so the whole club info fits.
        getToolbar().setContentInsetsAbsolute(0, 0);
        getToolbar().setElevation(0);
        ViewGroup.LayoutParams params = getToolbar().getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getToolbar().setLayoutParams(params);
        getToolbar().setNavigationIcon(null);

        v.findViewById(R.id.share).setOnClickListener(this::onShareClicked);
        v.findViewById(R.id.rules).setOnClickListener(view -> onRulesClicked(view));
    }

    private void loadClub() {
        new GetClub(getArguments().getInt("id"))
                .wrapProgress(getActivity())
                .setCallback(new FragmentCallback<GetClub.Response>(this) {
                    @Override
                    public void onError(ApiError error) {
                        error.showError(getActivity());
                        // On failure the header stays hidden, then the base callback's error
                        // handling runs.
                        infoLayout.setVisibility(View.GONE);
                        super.onError(error);
                    }

                    @Override
                    public void onSuccess(GetClub.Response response) {
                        club = response.club;
                        isMember = response.is_member;
                        nameView.setText(club.name);
                        descriptionView.setText(response.club.description);
                        // Counts of zero or below show as "0 members"; 12 shows "12 members".
                        membersCountView.setText((club.num_members > 0 ?
                                String.valueOf(club.num_members) :
                                "0") + " members");
                        followButton.setClub(response.club.club_id,
                                response.club.name,
                                response.is_follower);
                        // Members do not see the follow button.
                        followButton.setVisibility(isMember ? View.GONE : View.VISIBLE);
                        // A grey placeholder shows while the photo loads, and a missing URL hides
                        // the photo view entirely.
                        if (club.photo_url != null) {
                            ColorDrawable placeholder = new ColorDrawable(
                                    getResources().getColor(R.color.grey));
                            if (club.photo_url != null) {
                                AppUtils.loadImage(photoView, placeholder, club.photo_url);
                            } else {
                                photoView.setImageDrawable(placeholder);
                            }
                        } else {
                            photoView.setVisibility(View.GONE);
                        }

                        infoLayout.setVisibility(View.VISIBLE);
                    }
                })
                .exec();
    }

    private void onBackClicked(View v) {
        getActivity().onBackPressed();
    }

    private void onShareClicked(View v) {
        shareClub();
    }

    private void onRulesClicked(View v) {
        showRules();
    }

    private void shareClub() {
        if (club == null || TextUtils.isEmpty(club.url)) {
            return;
        }

        // For a club named "Book Club" this gives three lines: the name, "club url:", and the URL.
        String message = club.name + "\n" + "club url:" + "\n" + club.url;
        AppUtils.shareText(getActivity(), message, "Share club url with...");
    }

    private void showRules() {
        if (club == null || club.rules == null || club.rules.size() == 0) {
            Toast.makeText(getActivity(), "No rules was defined", Toast.LENGTH_SHORT).show();
            return;
        }
        LayoutInflater layoutInflaterAndroid = getActivity().getLayoutInflater();
        View bottomSheetLayout = layoutInflaterAndroid.inflate(R.layout.club_rules_bottomsheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        // The dialog is shown before its text is filled; it shows the same view object, so the
        // text set below still appears.
        dialog.setContentView(bottomSheetLayout);
        dialog.show();

        TextView txtRules = bottomSheetLayout.findViewById(R.id.txt_rules);
        String rules = "";
        // Each rule adds its title on one line and its description followed by a blank line,
        // skipping empty parts. Title "Be kind" with desc "No insults" gives "Be kind\nNo
        // insults\n\n".
        for (ClubRule rule : club.rules) {
            if (!TextUtils.isEmpty(rule.title)) {
                rules += rule.title + "\n";
            }
            if (!TextUtils.isEmpty(rule.desc)) {
                rules += rule.desc + "\n\n";
            }
        }
        txtRules.setText(rules);
        bottomSheetLayout.findViewById(R.id.btn_ok).setOnClickListener(view -> {
            dialog.cancel();
            dialog.dismiss();
        });
    }

    @Override
    protected void loadPage(int pageOffset, int pageSize) {
        // Pages are always requested 50 at a time whatever pageSize is, numbered from 1: offset 0
        // gives page 1, offset 50 page 2, offset 100 page 3.
        currentRequest = new GetClubMembers(getArguments().getInt("id"), 50, pageOffset / 50 + 1)
                .setCallback(new FragmentCallback<GetClubMembers.Response>(this) {
                    @Override
                    public void onSuccess(GetClubMembers.Response response) {
                        currentRequest = null;
                        // More pages are expected while the items already held plus the new ones
                        // stay below the total count. With count 120: 0+0+50 < 120 is true,
                        // 50+0+50 < 120 is true, then 100+0+20 < 120 is false.
                        onDataLoaded(response.users, data.size() + preloadedData.size() + response.users.size() < response.count);
                        updateList();
                    }
                })
                .exec();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);

        // Keeps the toolbar flat after a configuration change, matching setupToolbar.
        getToolbar().setElevation(0);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        setupToolbar();
        loadClub();
    }
}
