package sys.social.clubhouseun.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.ApiRequest;
import sys.social.clubhouseun.api.methods.FollowClub;
import sys.social.clubhouseun.api.methods.UnfollowClub;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.core.EmptyResponse;

/**
 * A club's follow button: "Follow" on blue while the user does not follow the club, "Following"
 * on white once they do (the club's name is not shown). A tap sends FollowClub or UnfollowClub
 * and flips when the server agrees.
 */
public class ClubFollowButton extends TextView {
    private int clubId;
    private boolean isFollower;

    public ClubFollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> toggle());
    }

    public void setClub(int clubId, String name, boolean isFollower) {
        this.clubId = clubId;
        setFollower(isFollower);
    }

    private void setFollower(boolean isFollower) {
        this.isFollower = isFollower;
        setText(isFollower ? R.string.club_following : R.string.follow);
        setTextColor(getResources().getColor(isFollower ? R.color.blue_club : R.color.white));
        setBackgroundResource(isFollower ? R.drawable.chip_background : R.drawable.button_background_blue);
    }

    private void toggle() {
        ApiRequest<EmptyResponse> request = isFollower ? new UnfollowClub(clubId) : new FollowClub(clubId);
        request.setCallback(new ApiCallback<EmptyResponse>() {
            @Override
            public void onSuccess(EmptyResponse result) {
                setFollower(!isFollower);
            }

            @Override
            public void onError(ApiError error) {
                error.showError(getContext());
            }
        }).exec();
    }
}
