/*
 * Shows a user's profile screen. createContentView takes the id and any passed FullUser from the
 * arguments and wires the follow lists. It then sets up either the own-profile controls or another
 * user's controls, draws what it already has with showUser, and calls loadProfile to fetch fresh
 * data and draw again. The click handlers and callbacks share the user, userId and signedOut
 * fields, so each tap reads the latest values. A photo chosen through AddPhotoSheet comes back in
 * onActivityResult, which shows it at once and uploads it with UpdatePhoto.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetProfile;
import sys.social.clubhouseun.api.methods.UpdatePhoto;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.base.fragment.ToolbarFragment;
import sys.social.clubhouseun.components.FollowButton;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.dialogs.UnblockDialog;
import sys.social.clubhouseun.profile.AddPhotoSheet;
import sys.social.clubhouseun.profile.ManageAccountsSheet;
import sys.social.clubhouseun.profile.ProfileMoreSheet;
import sys.social.clubhouseun.util.AppUtils;

/**
 * A user's profile, opened with the int "id" and, when the opener has it, the user as "profile":
 * photo, name, username, bio and follow counts from GetProfile, and the follow lists behind the
 * counts. One's own profile offers the accounts sheet and a new photo; another's offers follow,
 * the mutual followers, "more" (block) and, while the user is blocked, unblock.
 */
public class ProfileFragment extends ToolbarFragment {
    /**
     * Read from the "id" argument and compared as a string with Session's user id to tell one's
     * own profile from another's.
     */
    private int userId;
    /**
     * Starts as the passed profile or as a stub holding only userId, then is replaced by each
     * GetProfile result, so it is never null once createContentView has run.
     */
    private FullUser user;
    /** The server no longer takes the current account's token; the accounts sheet offers log-in. */
    private boolean signedOut;
    private ImageView photo;
    private TextView name, username, bio, followers, following;
    private FollowButton followButton;
    private View unblock;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        userId = getArguments().getInt("id");
        // A user already held by this fragment instance, for example when its view is built again,
        // is kept instead of going back to the older argument.
        if (user == null) {
            user = (FullUser) getArguments().getSerializable("profile");
        }
        // With no kept or passed profile, a stub carrying only the id lets showUser draw before
        // GetProfile answers.
        if (user == null) {
            user = new FullUser();
            user.userId = userId;
        }
        photo = view.findViewById(R.id.photo);
        name = view.findViewById(R.id.name);
        username = view.findViewById(R.id.username);
        bio = view.findViewById(R.id.bio);
        followers = view.findViewById(R.id.followers);
        following = view.findViewById(R.id.following);
        followButton = view.findViewById(R.id.follow);
        unblock = view.findViewById(R.id.unblock);
        View mutual = view.findViewById(R.id.mutual);
        View more = view.findViewById(R.id.more);
        View accounts = view.findViewById(R.id.accounts);

        followers.setOnClickListener(v -> openList(ProfileFollowersFragment.class));
        following.setOnClickListener(v -> openList(FollowingFragment.class));
        mutual.setOnClickListener(v -> openList(MutualFollowersFragment.class));
        // Session gives the id as a string, so userId is turned into one before comparing; id 42
        // matches "42".
        if (String.valueOf(userId).equals(Session.getInstance().getUserID())) {
            followButton.setVisibility(View.GONE);
            mutual.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            // The sheet gets this fragment, and the picked or taken photo comes back through
            // onActivityResult below.
            photo.setOnClickListener(v -> new AddPhotoSheet(getActivity(), true, this));
            // signedOut is read at tap time, so a 401 from a load that finished after the screen
            // opened is reflected in the sheet.
            accounts.setOnClickListener(v -> new ManageAccountsSheet(getActivity(), R.style.SheetDialog, true, !signedOut));
        } else {
            accounts.setVisibility(View.GONE);
            // The button gets the name known at this point; later GetProfile results do not pass a
            // new name to it.
            followButton.setUser(userId, user.name);
            // A follow or unfollow reloads the profile so the counts on screen match the server.
            followButton.setOnFollowChanged(this::loadProfile);
            // The sheet receives the user object as it is at tap time and reports the new block
            // state through showBlocked.
            more.setOnClickListener(v -> new ProfileMoreSheet(getActivity(), user, true, this::showBlocked));
            unblock.setOnClickListener(v -> new UnblockDialog(getActivity(), userId, user.name, () -> showBlocked(false)));
            // The starting block state comes from Session, before any sheet or dialog changes it.
            showBlocked(Session.isBlocked(userId));
        }
        // Whatever is already known is drawn at once, and loadProfile then redraws with the
        // server's data.
        showUser();
        loadProfile();
        return view;
    }

    private void loadProfile() {
        new GetProfile(userId).setCallback(new FragmentCallback<GetProfile.Response>(this) {
            @Override
            public void onSuccess(GetProfile.Response result) {
                user = result.userProfile;
                // The answer can arrive after the fragment is detached, and showUser needs
                // resources and live views, so it only runs while attached.
                if (getActivity() != null) {
                    showUser();
                }
            }

            @Override
            public void onError(ApiError error) {
                // A 401 marks the account as signed out and any other error clears the mark, which
                // the accounts sheet reads; the base handler still gets the error.
                signedOut = error.code == 401;
                super.onError(error);
            }
        }).exec();
    }

    private void showUser() {
        name.setText(user.name);
        // A missing username shows nothing rather than "@null".
        username.setText(user.username == null ? "" : "@" + user.username);
        bio.setText(user.bio);
        // Each count goes through AppUtils.formatCount as text and is placed into an HTML string
        // resource, so markup in that resource renders; numFollowers 1200 is passed as "1200".
        followers.setText(Html.fromHtml(getString(R.string.num_followers, AppUtils.formatCount(String.valueOf(user.numFollowers)))));
        following.setText(Html.fromHtml(getString(R.string.num_following, AppUtils.formatCount(String.valueOf(user.numFollowing)))));
        // The grey drawable is the placeholder while the photo loads.
        AppUtils.loadImage(photo, new ColorDrawable(getResources().getColor(R.color.grey)), user.photoUrl);
    }

    private void showBlocked(boolean blocked) {
        // Follow and unblock are never visible together.
        followButton.setVisibility(blocked ? View.GONE : View.VISIBLE);
        unblock.setVisibility(blocked ? View.VISIBLE : View.GONE);
    }

    private void openList(Class<? extends Fragment> list) {
        Bundle args = new Bundle();
        // Every follow list receives only the profile's id, under "id".
        args.putInt("id", userId);
        Navigator.navigate(getActivity(), list, args);
    }

    /** A photo picked through AddPhotoSheet (2420, a content Uri) or taken (2421, a Bitmap). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UpdatePhoto upload;
        // A cancelled pick or capture changes nothing and uploads nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        } else if (requestCode == 2420) {
            // The new photo is shown before the upload finishes.
            photo.setImageURI(data.getData());
            upload = new UpdatePhoto(data.getData());
        } else if (requestCode == 2421) {
            // The camera result carries its Bitmap in the "data" extra.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            photo.setImageBitmap(bitmap);
            upload = new UpdatePhoto(bitmap);
        } else {
            return;
        }
        // Success needs no further step because the photo is already on screen; errors go to
        // FragmentCallback's default handling.
        upload.wrapProgress(getActivity()).setCallback(new FragmentCallback<Bitmap>(this) {
            @Override
            public void onSuccess(Bitmap result) {
            }
        }).exec();
    }
}
