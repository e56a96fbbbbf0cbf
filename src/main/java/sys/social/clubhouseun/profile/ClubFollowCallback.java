/*
 * Handles the reply to a follow-club request made from an EventSheet. Through the listener it
 * reaches that sheet's activity, icons and Event. On failure it shows the error. On success it
 * records the follow on the Event and shows the check icon. It then rebinds the follow icon so
 * that later taps show a message and do not offer to follow again.
 */
package sys.social.clubhouseun.profile;

import android.view.View;
import android.widget.ImageView;

import sys.social.clubhouseun.api.model.Event;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;

class ClubFollowCallback implements ApiCallback<EmptyResponse> {
    final ClubFollowListener listener;

    ClubFollowCallback(ClubFollowListener clubFollowListener) {
        this.listener = clubFollowListener;
    }

    @Override
    public void onError(ApiError apiError) {
        apiError.showError(this.listener.eventSheet.activity);
    }

    private void showAlreadyFollowing(Event event, View view) {
        this.listener.eventSheet.showMessage("You already follow " + event.club.name + ", so you'll get notified when the conversation begins!");
    }

    @Override
    public void onSuccess(EmptyResponse emptyResponse) {
        // Setting this on the shared Event makes the sheet's updateFollowState take the
        // already-following branch when it next sets up the follow icon for this event.
        this.listener.event.clubIsFollower = true;
        this.listener.eventSheet.checkIcon.setVisibility(View.VISIBLE);
        ImageView followIcon = this.listener.eventSheet.followIcon;
        final Event event = this.listener.event;
        followIcon.setOnClickListener(view -> showAlreadyFollowing(event, view));
    }
}
