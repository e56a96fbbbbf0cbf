/*
 * Listens to the follow-club confirmation dialog. On confirm it sends FollowClub for the event's
 * club, with progress on the sheet's activity, and passes the reply to a ClubFollowCallback built
 * from this listener. Cancel does nothing.
 */
package sys.social.clubhouseun.profile;

import sys.social.clubhouseun.api.methods.FollowClub;
import sys.social.clubhouseun.api.model.Event;
import sys.social.clubhouseun.dialogs.CancelConfirmDialog;

class ClubFollowListener implements CancelConfirmDialog.ConfirmListener{

    final EventSheet eventSheet;
    final Event event;

    ClubFollowListener(EventSheet eventSheet, Event event) {
        this.eventSheet = eventSheet;
        this.event = event;
    }

    @Override
    public void onConfirm() {
        new FollowClub(this.event.club.club_id).wrapProgress(this.eventSheet.activity).setCallback(new ClubFollowCallback(this)).exec();
    }

    @Override
    public void onCancel() {
    }
}
