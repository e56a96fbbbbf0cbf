/*
 * Shows one scheduled event in a bottom sheet and handles its actions. The constructor inflates
 * the layout and binds everything in setupViews, using Event fields such as the start time, club,
 * hosts, channel and expiry. updateFollowState picks what a tap on the follow icon does. The
 * follow success callbacks, ClubFollowCallback and the one inside followAllHosts, later swap that
 * handler, show the check icon and write the follow onto the Event. joinRoom chooses between a
 * "not started" toast, creating a channel and joining an existing one. Navigation actions close
 * the sheet once they have navigated.
 */
package sys.social.clubhouseun.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.CreateChannel;
import sys.social.clubhouseun.api.methods.FollowMultiple;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.api.model.Event;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.core.AppComponent;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.dialogs.CancelConfirmDialog;
import sys.social.clubhouseun.fragments.ClubFragment;
import sys.social.clubhouseun.fragments.CreateEventFragment;
import sys.social.clubhouseun.fragments.ProfileFragment;
import sys.social.clubhouseun.util.AppUtils;

public class EventSheet extends BottomSheetDialog {
    /**
     * Package-private so that ClubFollowCallback, in the same package, can show checkIcon and
     * replace the follow icon's click listener after a follow succeeds.
     */
    ImageView followIcon;
    final Activity activity;
    ImageView checkIcon;
    private final Event event;
    private BottomSheetDialog sheet;

    public EventSheet(Context context, Event event) {
        super(context, R.style.SheetDialog);
        // The context must be an Activity, or this cast throws ClassCastException. joinRoom goes
        // further and casts it to MainActivity.
        this.activity = (Activity) context;
        this.event = event;
        // setupViews reads event.timeStart and iterates event.hosts with no null checks, so both
        // must be set before the sheet is built.
        setupViews();
    }

    private void onShareClicked(View view) {
        shareEvent();
    }

    private void onCopyLinkClicked(View view) {
        copyEventUrl();
    }

    private void onAddToCalendarClicked(View view) {
        addToCalendar();
    }

    private void onJoinClicked(View view) {
        joinRoom();
    }

    private void onFollowHostsClicked(Event event, View view) {
        followAllHosts(event.hosts);
    }

    private void onAlreadyFollowingClubClicked(Event event, View view) {
        showMessage("You already follow " + event.club.name + ", so you'll get notified when the conversation begins!");
    }

    private void onFollowClubClicked(Event event, View view) {
        followClub(event);
    }

    private void onAlreadyFollowingHostsClicked(View view) {
        showMessage("You already follow at least one of the hosts, so you'll get notified when the conversation begins!");
    }

    private void openClubPage() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", this.event.club.club_id);
        Navigator.navigate(this.activity, ClubFragment.class, bundle);
    }

    private void shareEvent() {
        // With no URL the share action does nothing; copyEventUrl follows the same rule.
        if (TextUtils.isEmpty(event.url)) return;
        String shareBody = event.name + "\nEvent url:\n" + event.url;
        AppUtils.shareText(activity, shareBody, "Share event url with...");
    }

    final void showMessage(String message) {
        // No ConfirmListener is given and the cancel button is hidden, so the dialog is only an
        // acknowledgement with a single "Sounds good" button.
        CancelConfirmDialog cancelConfirmDialog = new CancelConfirmDialog(this.activity, R.style.Dialog, "Cancel", "Sounds good", "You're all set!", message, null);
        cancelConfirmDialog.hideCancelButton();
        cancelConfirmDialog.show();
    }

    private void followAllHosts(List<FullUser> hosts) {
        // The IDs are collected once, before the dialog opens. The same list is then sent in one
        // FollowMultiple call and stored on the event on success. For example, hosts with IDs 5
        // and 9 give [5, 9].
        List<Integer> hostIds = new ArrayList<>();
        for (FullUser fullUser : hosts) {
            hostIds.add(fullUser.userId);
        }
        new CancelConfirmDialog(this.activity, R.style.Dialog, "Cancel", "Follow All", "Follow all the speakers?", "This ensures you'll get notified when the conversation begins!", new CancelConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                new FollowMultiple(hostIds).wrapProgress(activity).setCallback(new ApiCallback<EmptyResponse>() {
                    @Override
                    public void onError(ApiError apiError) {
                        apiError.showError(activity);
                    }

                    @Override
                    public void onSuccess(EmptyResponse emptyResponse) {
                        // Swapping the listener makes later taps show
                        // the "already following" message instead of asking again; the event keeps
                        // the followed hosts for the next sheet.
                        event.followedHosts = hostIds;
                        checkIcon.setVisibility(View.VISIBLE);
                        followIcon.setOnClickListener(view -> showAlreadyFollowingHosts(view));
                    }

                    private void showAlreadyFollowingHosts(View view) {
                        showMessage("You already follow at least one of the hosts, so you'll get notified when the conversation begins!");
                    }
                }).exec();
            }
        }).show();
    }

    private void followClub(Event event) {
        // The listener is given this sheet so that its success callback can update followIcon and
        // checkIcon on this same sheet.
        new CancelConfirmDialog(this.activity, R.style.Dialog, "Cancel", "Follow", "Follow " + event.club.name + "?", "This ensures you'll get notified when the conversation begins!", new ClubFollowListener(this, event)).show();
    }

    private void joinRoom() {
        // The start-time check comes first, so a future event is blocked for everyone, its owner
        // included.
        if (event.timeStart.getTime() > System.currentTimeMillis()) {
            Toast.makeText(activity, "Event not started yet", Toast.LENGTH_SHORT).show();
        } else if (event.isMyEvent(Session.getInstance().getUserID())) {
            if (TextUtils.isEmpty(event.channel)) {
                new CreateChannel(false, false, event.name).wrapProgress(activity).setCallback(

                        new ApiCallback<Channel>() {
                            @Override
                            public void onError(ApiError apiError) {

                                Toast.makeText(activity, "failed", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(Channel channel) {
                                // The sheet is closed before MainActivity joins the channel, on
                                // every path that joins.
                                dismissSheet();
                                ((MainActivity) activity).joinChannel(channel.channel);
                            }
                        }).exec();
            } else {
                dismissSheet();
                ((MainActivity) activity).joinChannel(event.channel);
            }
        } else if (TextUtils.isEmpty(event.channel)) {
            // A non-owner can only join once a channel exists. Until then they get the same "not
            // started" toast as for a future start time.
            Toast.makeText(activity, "Event not started yet", Toast.LENGTH_SHORT).show();
        } else {
            dismissSheet();
            ((MainActivity) activity).joinChannel(event.channel);
        }
    }

    private void addToCalendar() {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        // The begin time is passed as epoch milliseconds from timeStart. Only the title and the
        // start time are filled in.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.timeStart.getTime());
        intent.putExtra(CalendarContract.Events.TITLE, event.name);
        this.activity.startActivity(intent);
    }


    private void copyEventUrl() {
        if (TextUtils.isEmpty(event.url)) return;
        AppUtils.copyToClipboard(activity, "Event Url", event.url);
        Toast.makeText(activity, "Event url copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private void disableLayout(LinearLayout linearLayout) {
        // Half opacity marks the row as unavailable. A disabled view does not pass taps on to the
        // click listener set earlier in setupViews.
        linearLayout.setAlpha(0.5f);
        linearLayout.setEnabled(false);
    }

    private void openEditEvent() {
        Bundle bundle = new Bundle();
        // The session user ID is kept as a String, so it must parse as an integer here or
        // NumberFormatException is thrown.
        bundle.putInt("id", Integer.parseInt(Session.getInstance().getUserID()));
        // The whole event is serialised with the app's Gson and passed to CreateEventFragment
        // under "event_json", together with the user ID.
        bundle.putString("event_json", AppComponent.getInstance().getGson().toJson(event));
        Navigator.navigate(this.activity, CreateEventFragment.class, bundle);
        dismissSheet();
    }

    private void setupViews() {
        View view = this.activity.getLayoutInflater().inflate(R.layout.event_bottom_sheet, null);
        // sheet simply points at this dialog; setupViews calls setCancelable through it.
        sheet = this;
        setContentView(view);
        sheet.setCancelable(true);

        TextView starttime = view.findViewById(R.id.event_start_time);
        // The pattern gives a two-digit day, the full month name, the year and a 24-hour time,
        // formatted in the device's default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm");
        starttime.setText(simpleDateFormat.format(event.timeStart));

        TextView topic = view.findViewById(R.id.topic);
        topic.setText(event.name);

        // These two are looked up on the dialog after setContentView. updateFollowState needs
        // both, so it must run after these lookups.
        followIcon = findViewById(R.id.follow);
        checkIcon = findViewById(R.id.check);

        updateFollowState(event);

        TextView club = view.findViewById(R.id.club);
        // The "From <club>" label appears only when there is a club with a non-empty name. Tapping
        // it opens the club page and closes the sheet.
        if (event.club == null || TextUtils.isEmpty(event.club.name)) {
            club.setVisibility(View.GONE);
        } else {
            club.setVisibility(View.VISIBLE);
            club.setText("From " + event.club.name);
            club.setOnClickListener(v -> onClubClicked(v));
        }

        TextView hosts = view.findViewById(R.id.hosts);
        List<String> hostNames = new ArrayList<>();
        for (FullUser host : event.hosts) {
            hostNames.add(host.name);
        }
        // The host names are joined with a comma and a space. For example, hosts named A and B
        // give "A, B"; with no hosts the text is empty.
        hosts.setText(TextUtils.join(", ", hostNames));

        TextView description = view.findViewById(R.id.description);
        description.setText(event.description);

        TextView edit = view.findViewById(R.id.edit);
        // Edit is offered only to the event's owner, and only while the start time is still in the
        // future.
        edit.setVisibility(event.isMyEvent(Session.getInstance().getUserID()) && event.timeStart.getTime() > System.currentTimeMillis() ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(v -> onEditClicked(v));

        RecyclerView listHosts = findViewById(R.id.list_hosts);
        // The adapter wraps the same event.hosts list that was used for the names above.
        listHosts.setAdapter(new HostAdapter(event.hosts));

        LinearLayout share = view.findViewById(R.id.share);
        share.setOnClickListener(v -> onShareClicked(v));

        final LinearLayout tweet = view.findViewById(R.id.tweet);
        tweet.setOnClickListener(v -> {

        });

        final LinearLayout copyLink = view.findViewById(R.id.copy_link);
        copyLink.setOnClickListener(v -> onCopyLinkClicked(v));

        final LinearLayout addToCalendar = view.findViewById(R.id.add_to_cal);
        addToCalendar.setOnClickListener(v -> onAddToCalendarClicked(v));

        final TextView join = view.findViewById(R.id.join);
        // The button's label depends on whether the current user owns the event. The tap always
        // goes through joinRoom.
        join.setText(event.isMyEvent(Session.getInstance().getUserID()) ? "Start the room" : "Join the room in progress");
        join.setOnClickListener(v -> onJoinClicked((v)));

        // An expired event shows the expired banner, hides join and dims the four action rows. The
        // follow icon and the edit label are left as set earlier.
        if (event.isExpired) {
            view.findViewById(R.id.expired).setVisibility(View.VISIBLE);
            join.setVisibility(View.GONE);
            disableLayout(share);
            disableLayout(tweet);
            disableLayout(copyLink);
            disableLayout(addToCalendar);
        }


    }

    private void updateFollowState(Event event) {
        // On the user's own event, the whole row holding the follow icon is hidden and its
        // listener is cleared.
        if (event.isMyEvent(Session.getInstance().getUserID())) {
            followIcon.setOnClickListener(null);
            ((View) followIcon.getParent()).setVisibility(View.GONE);
            checkIcon.setVisibility(View.GONE);
        } else {
            ((View) followIcon.getParent()).setVisibility(View.VISIBLE);
            // When the event has a club, only the club's follow state counts. Hosts are used only
            // for events without a club.
            if (event.club != null) {
                if (event.clubIsFollower) {
                    checkIcon.setVisibility(View.VISIBLE);
                    followIcon.setOnClickListener(view -> onAlreadyFollowingClubClicked(event, view));
                } else {
                    checkIcon.setVisibility(View.GONE);
                    followIcon.setOnClickListener(view -> onFollowClubClicked(event, view));
                }
            } else if (event.hasFollowAnyOfHosts()) {
                // With no club, following any one host is enough to count as already following.
                checkIcon.setVisibility(View.VISIBLE);
                followIcon.setOnClickListener(view -> onAlreadyFollowingHostsClicked(view));
            } else {
                checkIcon.setVisibility(View.GONE);
                followIcon.setOnClickListener(view -> onFollowHostsClicked(event, view));
            }
        }
    }

    private void onClubClicked(View view) {
        openClubPage();
        dismissSheet();
    }

    private void onEditClicked(View view) {
        openEditEvent();
    }

    public void dismissSheet() {
        dismiss();
        cancel();
    }

    private class HostAdapter extends RecyclerView.Adapter<UserHolder> {

        private final List<FullUser> hosts;

        public HostAdapter(List<FullUser> hosts) {
            this.hosts = hosts;
        }

        @Override
        public void onBindViewHolder(UserHolder holder, int position) {
            holder.bind(hosts.get(position));
        }

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is not used. UserHolder inflates item_user_clubs itself through
            // BaseViewHolder, with the sheet's activity.
            return new UserHolder();
        }

        @Override
        public int getItemCount() {
            return hosts.size();
        }
    }

    private class UserHolder extends BaseViewHolder<FullUser> implements UsableRecyclerView.ClickableRow {

        public ImageView photo;

        public UserHolder() {
            super(activity, R.layout.item_user_clubs);
            photo = findView(R.id.photo);
        }

        @Override
        public void onClick() {

        }


        @Override
        public void onBind(FullUser user) {
            // The grey colour stands in while a photo loads and stays when the host has no photo
            // URL.
            ColorDrawable colorDrawable = new ColorDrawable(activity.getResources().getColor(R.color.grey));
            String photoUrl = user.photoUrl;
            if (photoUrl != null)
                AppUtils.loadImage(photo, colorDrawable, photoUrl);
            else
                photo.setImageDrawable(colorDrawable);
            // The click listener is set again on each bind. The profile it opens comes from
            // getItem(), the user bound at tap time, so recycled rows open the right profile.
            itemView.setOnClickListener(view -> onUserClicked(view));
        }

        private void onUserClicked(View view) {
            openUserProfile();
            dismissSheet();
        }

        private void openUserProfile() {
            Bundle bundle = new Bundle();
            bundle.putInt("id", getItem().userId);
            Navigator.navigate(activity, ProfileFragment.class, bundle);
        }


    }
}
