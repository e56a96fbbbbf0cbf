package sys.social.clubhouseun.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Button;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.methods.Follow;
import sys.social.clubhouseun.api.methods.GetProfile;
import sys.social.clubhouseun.api.methods.Unfollow;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.core.EmptyResponse;

/**
 * Follows or unfollows one user. Given the user, it asks the server whether the signed-in user
 * follows them and stays disabled until the answer comes; a tap then flips it.
 */
public class FollowButton extends Button {
    private int userId;
    private boolean following;
    private Runnable onFollowChanged;

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> toggle());
    }

    /** The user this button follows; callers pass the name they show, which the button does not need. */
    public void setUser(int userId, String name) {
        this.userId = userId;
        setEnabled(false);
        new GetProfile(userId).setCallback(new ApiCallback<GetProfile.Response>() {
            @Override
            public void onSuccess(GetProfile.Response result) {
                // A row that was bound to another user meanwhile ignores the old answer.
                if (FollowButton.this.userId == userId) {
                    show(result.isFollowing);
                }
            }

            @Override
            public void onError(ApiError error) {
                error.showError(getContext());
            }
        }).exec();
    }

    /** Runs each time a tap has followed or unfollowed the user. */
    public void setOnFollowChanged(Runnable listener) {
        onFollowChanged = listener;
    }

    private void toggle() {
        int id = userId;
        boolean follow = !following;
        setEnabled(false);
        ApiRequest<EmptyResponse> request = follow ? new Follow(id) : new Unfollow(id);
        request.setCallback(new ApiCallback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse result) {
                if (userId == id) {
                    show(follow);
                }
                if (onFollowChanged != null) {
                    onFollowChanged.run();
                }
            }

            @Override
            public void onError(ApiError error) {
                error.showError(getContext());
                show(following);
            }
        }).exec();
    }

    private void show(boolean following) {
        this.following = following;
        setEnabled(true);
        setText(following ? R.string.following_state : R.string.follow);
        setTextColor(getResources().getColor(following ? R.color.blue_club : R.color.white));
        setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(following ? R.color.white : R.color.blue_club)));
    }
}
