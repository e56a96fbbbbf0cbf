/*
 * Shows one user's profile in a bottom sheet inside a room. The user comes from either a FullUser
 * or a ChannelUser. Building the sheet also shows it and starts two requests: GetProfile fills in
 * the bio and follower counts, and GetSuggestedFollowAll fills the suggestions list. A toggle
 * swaps the bio panel for a suggestions list with image preloading. When the caller allows
 * management and PlaybackController reports the current user as host, the sheet offers
 * make-moderator and speaker/audience moves. These act on the current room's channel and close the
 * sheet on success.
 */
package sys.social.clubhouseun.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetProfile;
import sys.social.clubhouseun.api.methods.GetSuggestedFollowAll;
import sys.social.clubhouseun.api.methods.MakeModerator;
import sys.social.clubhouseun.api.methods.MoveToAudience;
import sys.social.clubhouseun.api.methods.MoveToSpeaker;
import sys.social.clubhouseun.api.model.ChannelUser;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.components.FollowButton;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.fragments.ProfileFragment;
import sys.social.clubhouseun.imageloader.BitmapCallback;
import sys.social.clubhouseun.imageloader.ImageDataSource;
import sys.social.clubhouseun.imageloader.ListPreloader;
import sys.social.clubhouseun.imageloader.RecyclerScrollSource;
import sys.social.clubhouseun.service.PlaybackController;
import sys.social.clubhouseun.util.AppUtils;

public class ProfileSheet extends BottomSheetDialog {
    /**
     * Starts false, so the bio panel shows first. The suggestion click listener flips it after
     * swapping the panels.
     */
    boolean suggestionsExpanded = false;
    Activity activity;
    ChannelUser channelUser;
    /**
     * Each constructor sets only one of user and channelUser, and the other stays null. profile
     * stays null until GetProfile succeeds.
     */
    FullUser user, profile;
    BottomSheetDialog sheet;
    private boolean canManage = false;
    /**
     * Supplies isHost() for the moderation check and the current channel that the three moderation
     * requests act on.
     */
    private PlaybackController roomService = PlaybackController.getInstance();
    private SuggestionAdapter suggestionAdapter;
    /**
     * A new preloader replaces this one each time suggestions are expanded with a non-empty list;
     * the old one is detached first.
     */
    private ListPreloader preloader;
    private List<FullUser> suggestions = new ArrayList<>();

    /**
     * setupView calls show(), so constructing the sheet also displays it.
     */
    public ProfileSheet(Activity context, int theme, boolean cancellable, FullUser fullUser, boolean canManage) {
        super(context, theme);
        this.activity = context;
        this.user = fullUser;
        this.canManage = canManage;
        setupView(cancellable);
    }

    public ProfileSheet(Activity context, int theme, boolean cancellable, ChannelUser channelUser, boolean canManage) {
        super(context, theme);
        this.activity = context;
        this.channelUser = channelUser;
        this.canManage = canManage;
        setupView(cancellable);
    }

    private String getDisplayName() {
        // channelUser takes precedence whenever it is set. getUsername and getUserId follow the
        // same rule, so they assume one of the two is non-null.
        return (channelUser != null ? channelUser : user).name;
    }

    private String getUsername() {
        return (channelUser != null ? channelUser : user).username;
    }

    private String getPhotoUrl() {
        // The photo URL comes from the ChannelUser if set, otherwise from the FullUser. null means
        // the grey placeholder is shown.
        if (channelUser != null && channelUser.photoUrl != null)
            return channelUser.photoUrl;
        else if (user != null && user.photoUrl != null) {
            return user.photoUrl;
        } else
            return null;
    }

    private int getUserId() {
        return (channelUser != null ? channelUser : user).userId;
    }

    private class SuggestionAdapter extends RecyclerView.Adapter<SuggestionHolder> implements ImageDataSource {

        List<FullUser> users;
        SuggestionListener listener;
        /**
         * Captured when the adapter is attached, because putBitmap needs it to find the row on
         * screen.
         */
        RecyclerView recyclerView;

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public SuggestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each holder takes the listener given to setUsers, so setUsers must be called before
            // the adapter is attached.
            return new SuggestionHolder(listener);
        }

        @Override
        public void onBindViewHolder(SuggestionHolder holder, int position) {
            holder.bind(users.get(position));
        }

        public void setUsers(List<FullUser> users, SuggestionListener listener) {
            this.users = users;
            this.listener = listener;
        }

        @Override
        public String getLabel(int section, int position) {
            // The row's photo URL is returned as the label for the image source; section is not
            // used.
            return users.get(position).photoUrl;
        }

        @Override
        public int getSpan(int position) {
            String photoUrl = users.get(position).photoUrl;
            // A row with a photo URL reports a span of 1, a row without one reports 0.
            return photoUrl != null ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            // Before setUsers, users is null and the adapter reports zero rows.
            return users == null ? 0 : users.size();
        }

        @Override
        public int getCount() {
            return getItemCount();
        }

        /** A photo the preloader fetched goes to its row, if the row is on screen. */
        @Override
        public void putBitmap(int position, int section, Bitmap bitmap) {
            // findViewHolderForAdapterPosition returns null for a position not laid out, so the
            // instanceof check drops bitmaps for rows that are off screen.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder instanceof BitmapCallback) ((BitmapCallback) holder).onBitmapReady(position, bitmap);
        }
    }

    public interface SuggestionListener {
        void onSuggestionClicked(FullUser fullUser);
    }

    private class SuggestionHolder extends BaseViewHolder<FullUser> implements BitmapCallback, UsableRecyclerView.ClickableRow {
        public ImageView photo;
        SuggestionListener listener;
        public FollowButton followButton;
        public TextView bio;
        public RelativeLayout parent;
        public TextView username;

        @Override
        public void onBitmapReady(int position, Bitmap bitmap) {
            // The bitmap is applied to whatever this holder shows now. The position argument is
            // not checked here.
            photo.setImageBitmap(bitmap);
        }

        @Override
        public void onClick() {

        }

        public SuggestionHolder(SuggestionListener listener) {
            super(activity, R.layout.item_people_to_follow);
            this.listener = listener;
            photo = findView(R.id.photo);
            followButton = findView(R.id.follow);
            bio = findView(R.id.bio);
            parent = findView(R.id.parent);
            username = findView(R.id.username);
        }

        @Override
        public void onBind(final FullUser user) {
            ColorDrawable colorDrawable = new ColorDrawable(activity.getResources().getColor(R.color.grey));
            if (user.photoUrl != null)
                AppUtils.loadImage(photo, colorDrawable, item.photoUrl);
            else
                photo.setImageDrawable(colorDrawable);

            bio.setText(user.bio);
            username.setText(user.username);
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click passes the user captured at bind time. Here the listener comes
                    // from the toggle handler, whose method is empty.
                    listener.onSuggestionClicked(user);
                }
            });
            // FollowButton gets the suggested user's ID and name so it can follow that user.
            followButton.setUser(user.userId, user.name);
        }
    }

    private void setupView(boolean cancellable) {

        // The layout is inflated without a parent and then set as the dialog content.
        View view = activity.getLayoutInflater().inflate(R.layout.profile_inroom_bottomsheet, null);
        sheet = this;
        setContentView(view);
        sheet.setCancelable(cancellable);
        sheet.show();

        FollowButton followButton = view.findViewById(R.id.follow);
        final RecyclerView recycler = view.findViewById(R.id.recycler);
        final LinearLayout layoutbio = view.findViewById(R.id.layout_bio);
        final LinearLayout layoutsuggestion = view.findViewById(R.id.layout_suggestion);

        final TextView profileButton = view.findViewById(R.id.profile);
        final TextView makeModerator = view.findViewById(R.id.make_moderator);
        final TextView moveToAudience = view.findViewById(R.id.move_to_audience);
        final TextView moveSpeaker = view.findViewById(R.id.move_speaker);

        final TextView followers = view.findViewById(R.id.followers);
        final TextView following = view.findViewById(R.id.following);
        final TextView bio = view.findViewById(R.id.bio);

        final ImageView suggestion = view.findViewById(R.id.suggestion);
        TextView name = view.findViewById(R.id.name);
        TextView username = view.findViewById(R.id.username);
        ImageView photo = view.findViewById(R.id.photo);

        // With nested scrolling off, the suggestions list does not take part in nested scrolling
        // with the bottom sheet.
        recycler.setNestedScrollingEnabled(false);
        //validate suggestion expanded or not
        suggestion.setImageResource(this.suggestionsExpanded ? R.drawable.ic_suggestion_fill : R.drawable.ic_suggestion_empty);

        //profile detail
        name.setText(getDisplayName());
        username.setText(getUsername());
        // The follow button is bound to the same user chosen by getUserId and getDisplayName.
        followButton.setUser(getUserId(), getDisplayName());

        // The numeric user ID is compared as a string with the session's user ID. On your own
        // profile the whole suggestion toggle row is hidden.
        if (String.valueOf(getUserId()).equals(Session.getInstance().getUserID()))
            ((View) suggestion.getParent()).setVisibility(View.GONE);

        //permission related to channel
        if (this.canManage && roomService.isHost()) {
            // A speaker who is not a moderator gets make-moderator and move-to-audience. A
            // moderator speaker gets only move-to-audience. A listener gets move-to-speaker.
            // Without management rights, these views keep their inflated visibility.
            if (channelUser.isSpeaker) {
                if (!channelUser.isModerator)
                    makeModerator.setVisibility(View.VISIBLE);
                else
                    makeModerator.setVisibility(View.GONE);
                moveToAudience.setVisibility(View.VISIBLE);
                moveSpeaker.setVisibility(View.GONE);
            } else {
                moveToAudience.setVisibility(View.GONE);
                moveSpeaker.setVisibility(View.VISIBLE);
            }
        }

        // listeners
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putInt("id", getUserId());
                // profile is whatever GetProfile has returned so far, and null if it has not
                // succeeded yet.
                bundle.putSerializable("profile", profile);
                Navigator.navigate(activity, ProfileFragment.class, bundle);
                sheet.dismiss();
            }
        });

        suggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When expanded, a tap goes back to the bio panel; when collapsed, it shows the
                // suggestions panel.
                if (suggestionsExpanded) {
                    layoutbio.setVisibility(View.VISIBLE);
                    layoutsuggestion.setVisibility(View.GONE);
                } else {
                    layoutsuggestion.setVisibility(View.VISIBLE);
                    layoutbio.setVisibility(View.GONE);
                    //suggestion adapter
                    if (suggestions.size() > 0) {
                        // A fresh adapter is built on each expand, but only if suggestions has
                        // entries. If the request has not returned or failed, the recycler keeps
                        // the adapter it had, if any.
                        suggestionAdapter = new SuggestionAdapter();
                        suggestionAdapter.setUsers(suggestions, new SuggestionListener() {
                            @Override
                            public void onSuggestionClicked(FullUser fullUser) {

                            }
                        });
                        recycler.setAdapter(suggestionAdapter);
                        // The previous preloader is detached so it stops feeding the adapter it
                        // was built for before the new one is created.
                        if (preloader != null) preloader.detach();
                        preloader = new ListPreloader(activity, suggestionAdapter, new RecyclerScrollSource(recycler), null);
                    }
                }
                // The flag is flipped only after the panels are swapped, and the icon is then
                // updated from the new value.
                suggestionsExpanded = !suggestionsExpanded;
                suggestion.setImageResource(suggestionsExpanded ? R.drawable.ic_suggestion_fill : R.drawable.ic_suggestion_empty);

            }
        });

        // user photo
        ColorDrawable colorDrawable = new ColorDrawable(activity.getResources().getColor(R.color.grey));
        // The grey placeholder stands in while the photo loads and stays when there is no URL.
        if (getPhotoUrl() != null)
            AppUtils.loadImage(photo, colorDrawable, getPhotoUrl());
        else
            photo.setImageDrawable(colorDrawable);

        //bio followers n following
        new GetProfile(getUserId()).setCallback(new ApiCallback<GetProfile.Response>() {
            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onSuccess(GetProfile.Response response) {
                // Stored so that the profile button can pass the full profile on to
                // ProfileFragment.
                profile = response.userProfile;
                bio.setText(profile.bio);
                // Each count goes through AppUtils.formatCount and is wrapped in <b> tags.
                // Html.fromHtml then renders only the number in bold, followed by the plain word.
                String followerCounts = "<b>" + AppUtils.formatCount(String.valueOf(profile.numFollowers)) + "</b> followers";
                String followingCounts = "<b>" + AppUtils.formatCount(String.valueOf(profile.numFollowing)) + "</b> following";

                followers.setText(Html.fromHtml(followerCounts));
                following.setText(Html.fromHtml(followingCounts));
            }
        }).exec();

        // The response replaces the suggestions list object. Rows appear only on the next expand,
        // because the adapter is built there. An error leaves the list empty.
        new GetSuggestedFollowAll(false, 20, 0).setCallback(new ApiCallback<GetSuggestedFollowAll.Response>() {
            @Override
            public void onError(ApiError error) {

            }

            @Override
            public void onSuccess(GetSuggestedFollowAll.Response response) {
                suggestions = response.users;
            }
        }).exec();

        makeModerator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target is this sheet's user, in the channel that PlaybackController holds
                // now. On success the sheet closes; on error apiError shows the message on the
                // activity.
                new MakeModerator(getUserId(), roomService.getChannel().channel)
                        .wrapProgress(activity)
                        .setCallback(new ApiCallback<EmptyResponse>() {
                            @Override
                            public void onError(ApiError apiError) {
                                apiError.showError(activity);
                            }

                            @Override
                            public void onSuccess(EmptyResponse emptyResponse) {
                                sheet.dismiss();
                            }
                        })
                        .exec();
            }
        });

        moveSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as make-moderator, but promotes the user to speaker in the current
                // channel.
                new MoveToSpeaker(getUserId(), roomService.getChannel().channel)
                        .wrapProgress(activity)
                        .setCallback(new ApiCallback<EmptyResponse>() {
                            @Override
                            public void onError(ApiError apiError) {
                                apiError.showError(activity);
                            }

                            @Override
                            public void onSuccess(EmptyResponse emptyResponse) {
                                sheet.dismiss();
                            }
                        })
                        .exec();
            }
        });

        moveToAudience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow again, moving the user from speaker to audience in the current
                // channel.
                new MoveToAudience(getUserId(), roomService.getChannel().channel)
                        .wrapProgress(activity)
                        .setCallback(new ApiCallback<EmptyResponse>() {
                            @Override
                            public void onError(ApiError apiError) {
                                apiError.showError(activity);
                            }

                            @Override
                            public void onSuccess(EmptyResponse emptyResponse) {
                                sheet.dismiss();
                            }
                        })
                        .exec();
            }
        });

    }
}
