/*
 * Shows events as spaced cards, each with a follow shortcut, a club link, host avatars and an
 * event sheet on tap. Loading goes through loadPage, which sends one GetEvents request and passes
 * the events to the base list through onDataLoaded. The base class's data list then feeds
 * EventAdapter, which keys rows by event id. Each EventViewHolder rewires its listeners and follow
 * indicator from the Event it shows. The follow dialogs write their result back onto that Event,
 * so later binds show the new state. Host avatars sit in a nested list built with a fresh
 * UserAdapter on each bind, and a toolbar menu item opens event creation for the signed-in user.
 */
package sys.social.clubhouseun.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.FollowClub;
import sys.social.clubhouseun.api.methods.FollowMultiple;
import sys.social.clubhouseun.api.methods.GetEvents;
import sys.social.clubhouseun.api.model.Club;
import sys.social.clubhouseun.api.model.Event;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.base.ui.DensityUtil;
import sys.social.clubhouseun.dialogs.CancelConfirmDialog;
import sys.social.clubhouseun.profile.EventSheet;
import sys.social.clubhouseun.util.AppUtils;

/**
 * Lists events in cards. The base class receives 20 as its constructor argument, but loadPage
 * below never uses its page arguments.
 */
public class EventListFragment extends BaseListFragment<Event> {

    public EventListFragment() {
        super(20);
    }

    @Override
    protected void loadPage(int page, int pageSize) {
        // The request is held in the base class's currentRequest while it runs and cleared on
        // success. FragmentCallback is bound to this fragment, and every call sends the same
        // GetEvents request whatever page is asked for.
        currentRequest = new GetEvents().setCallback(new FragmentCallback<GetEvents.Response>(this) {
            @Override
            public void onSuccess(GetEvents.Response response) {
                currentRequest = null;
                // The whole response is handed over at once, with false as the second argument on
                // every load.
                onDataLoaded(response.events, false);
            }
        }).exec();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These run on attach, before any view exists. setHasOptionsMenu makes the framework call
        // onCreateOptionsMenu below.
        setTitle(R.string.event_title);
        initToolbar();
        setHasOptionsMenu(true);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Elevation is set to zero again after every configuration change, as onViewCreated also
        // does, so the toolbar stays flat.
        getToolbar().setElevation(0f);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates menu_events; its eventsMenuAdd item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_events, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.eventsMenuAdd) {
            Bundle bundle = new Bundle();
            // The signed-in user's ID is held as a string and parsed to an int for
            // CreateEventFragment's id argument. parseInt throws NumberFormatException if the
            // string is not a plain decimal number.
            bundle.putInt("id", Integer.parseInt(Session.getInstance().getUserID()));
            Navigator.navigate(getActivity(), CreateEventFragment.class, bundle);
            return true;
        } else {
            // Any other item goes to the base class.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Shown again, as after an event was published or edited, the list loads anew.
        reset();
        super.onViewCreated(v, savedInstanceState);
        // Each card gets 8dp above and below and 16dp on each side. Two neighbouring cards
        // therefore sit 16dp apart (8 + 8), and every card is inset 16dp from the list's side
        // edges.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = outRect.top = DensityUtil.dpToPx(8.0f);
                outRect.left = outRect.right = DensityUtil.dpToPx(16.0f);
            }
        });
        getToolbar().setElevation(0f);
    }

    @Override
    public boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter is built once and reused, so a recreated view gets the same instance back.
        // Stable IDs let RecyclerView match rows by event id across data changes rather than by
        // position.
        if (adapter == null) {
            adapter = new EventAdapter();
            adapter.setHasStableIds(true);
        }
        return adapter;
    }


    /**
     * Created lazily by createAdapter and kept for the fragment's lifetime.
     */
    private EventAdapter adapter;

    /**
     * Reads the base class's data list directly and keeps no copy, so rows only update after a
     * notify call on this adapter.
     */
    private class EventAdapter extends RecyclerView.Adapter<EventViewHolder> {

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            holder.bind(data.get(position));
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EventViewHolder();
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            // Row IDs come from eventId, which is what makes setHasStableIds meaningful here.
            return data.get(position).eventId;
        }
    }

    /**
     * One card per event, built from event_row. Holders are reused for other events, so all
     * per-event state, click listeners included, is set again in onBind.
     */
    private class EventViewHolder extends BaseViewHolder<Event> implements View.OnClickListener {
        private final TextView startTime = findView(R.id.event_start_time);
        private final TextView topic = findView(R.id.topic);
        private final TextView clubName = findView(R.id.club);
        private final TextView description = findView(R.id.description);
        private final TextView hostNames = findView(R.id.hosts);
        private final RecyclerView hostsList = findView(R.id.list_hosts);
        private final ImageView followButton = findView(R.id.follow);
        private final ImageView followCheck = findView(R.id.check);

        public EventViewHolder() {
            super(getActivity(), R.layout.event_row);
            // A placeholder pointing at the empty onClick; onBind replaces it on every bind.
            itemView.setOnClickListener(this);
        }

        /**
         * Every branch sets both the follow button's listener and the checkmark's visibility, so a
         * reused row never keeps the previous event's follow state. Only a non-own event sets the
         * button's parent visible again.
         */
        private void updateFollowState(Event event) {
            if (event.isMyEvent(Session.getInstance().getUserID())) {
                // For the user's own event the handler is cleared and the button's whole parent is
                // hidden along with the checkmark.
                followButton.setOnClickListener(null);
                ((View) followButton.getParent()).setVisibility(View.GONE);
                followCheck.setVisibility(View.GONE);
                return;
            }
            ((View) followButton.getParent()).setVisibility(View.VISIBLE);
            // When a club is attached, only the club's follow flag is read and the hosts are not
            // consulted.
            if (event.club != null) {
                // Host a club
                if (event.clubIsFollower) {
                    // Checkmark
                    followCheck.setVisibility(View.VISIBLE);
                    // Already followed club
                    followButton.setOnClickListener(e -> onFollowedClubClick(event, e));
                } else {
                    // Clickable plus/check (follow)
                    followCheck.setVisibility(View.GONE);
                    followButton.setOnClickListener(e -> onClubFollowClick(event, e));
                }
            } else {    // No club
                if (event.hasFollowAnyOfHosts()) {
                    // Checkmark
                    followCheck.setVisibility(View.VISIBLE);
                    // It's already followed, so you'll get notified
                    followButton.setOnClickListener(e -> onFollowedHostsClick(e));
                } else {
                    // Clickable plus
                    followCheck.setVisibility(View.GONE);
                    followButton.setOnClickListener(e -> onHostsFollowClick(event, e));
                }
            }
        }

        private void onFollowedClubClick(Event event, View v) {
            // event.club is non-null here, because this handler is only attached in the club
            // branch of updateFollowState.
            showMessageDialog("You already follow " + event.club.name + ", so you'll get notified when the conversation begins!");
        }

        private void onClubFollowClick(Event event, View v) {
            showFollowClubDialog(event);
        }

        private void onFollowedHostsClick(View v) {
            showMessageDialog("You already follow at least one of the hosts, so you'll get notified when the conversation begins!");
        }

        private void onHostsFollowClick(Event event, View v) {
            showFollowAllDialog(event);
        }

        private void onClubClick(View v) {
            openClub();
        }

        private void showEventOptions(Event event, View e) {
            new EventSheet(getActivity(), event).show();
        }

        private void openClub() {
            Bundle bundle = new Bundle();
            // Reads the holder's current item rather than a captured event. It is only reached
            // from the club label, which onBind makes clickable only when the club and its name
            // are present.
            bundle.putInt("id", item.club.club_id);
            Navigator.navigate(getActivity(), ClubFragment.class, bundle);
        }

        private void showMessageDialog(String message) {
            // Cancel is hidden right after construction, leaving only the confirm button. No
            // listener is passed, so confirming runs nothing further here.
            CancelConfirmDialog dialog = new CancelConfirmDialog(getActivity(), R.style.Dialog
                    , "Cancel"
                    , "Sounds good"
                    , "You're all set!", message,
                    null);
            dialog.hideCancelButton();
            dialog.show();
        }

        private void showFollowAllDialog(Event event) {
            // Host IDs are collected before the dialog opens. The same list is sent by
            // FollowMultiple and then stored on the event after success. An event with no hosts
            // gives an empty list.
            List<Integer> userIds = new ArrayList<>();
            for (FullUser user : event.hosts) {
                userIds.add(user.userId);
            }
            CancelConfirmDialog dialog = new CancelConfirmDialog(getActivity(), R.style.Dialog
                    , "Cancel"
                    , "Follow All"
                    , "Follow all the speakers?"
                    , "This ensures you'll get notified when the conversation begins!"
                    , new CancelConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Only success changes state; on error the event stays as it was and the error
                    // is shown on the activity.
                    new FollowMultiple(userIds)
                            .wrapProgress(getActivity())
                            .setCallback(new ApiCallback<EmptyResponse>() {
                                @Override
                                public void onSuccess(EmptyResponse response) {
                                    // The followed hosts are stored on the event, so a later rebind
                                    // keeps the checkmark. A row reused meanwhile shows another event.
                                    event.followedHosts = userIds;
                                    // A reference comparison between the holder's current item and
                                    // the event captured when the dialog opened.
                                    if (item != event) return;
                                    followCheck.setVisibility(View.VISIBLE);
                                    // After success a tap only shows the message, so this binding
                                    // cannot send the follow request a second time.
                                    followButton.setOnClickListener(e -> showAlreadyFollowingHosts(e));
                                }

                                private void showAlreadyFollowingHosts(View v) {
                                    showMessageDialog("You already follow at least one of the hosts, so you'll get notified when the conversation begins!");
                                }

                                @Override
                                public void onError(ApiError error) {
                                    error.showError(getActivity());
                                }
                            }).exec();
                }

                // Dismissing sends nothing and leaves the follow state as it was.
                @Override
                public void onCancel() {

                }
            });
            dialog.show();
        }

        private void showFollowClubDialog(Event event) {
            CancelConfirmDialog dialog = new CancelConfirmDialog(getActivity(), R.style.Dialog
                    , "Cancel"
                    , "Follow"
                    , "Follow " + event.club.name + "?"
                    , "This ensures you'll get notified when the conversation begins!"
                    , new CancelConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Only the club ID is sent. The flag set on success belongs to this Event
                    // object and is what updateFollowState reads on the next bind.
                    new FollowClub(event.club.club_id)
                            .wrapProgress(getActivity())
                            .setCallback(new ApiCallback<EmptyResponse>() {
                                @Override
                                public void onSuccess(EmptyResponse response) {
                                    // The flag is stored on the confirmed event, so its row keeps
                                    // the checkmark and the already-following message on rebind.
                                    // A row reused meanwhile shows another event.
                                    event.clubIsFollower = true;
                                    if (item != event) return;
                                    followCheck.setVisibility(View.VISIBLE);
                                    // Already followed club
                                    followButton.setOnClickListener(e -> showAlreadyFollowingClub(e));
                                }

                                private void showAlreadyFollowingClub(View v) {
                                    showMessageDialog("You already follow " + event.club.name + ", so you'll get notified when the conversation begins!");
                                }

                                @Override
                                public void onError(ApiError error) {
                                    error.showError(getActivity());
                                }
                            }).exec();
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.show();
        }


        /**
         * Runs on every bind, including a rebind after a follow succeeded. That rebind is when the
         * flags written by the dialogs show up in the row.
         */
        @Override
        public void onBind(Event event) {

            // date
            @SuppressLint("SimpleDateFormat") String date = new SimpleDateFormat("dd MMMM yyyy HH:mm").format(event.timeStart);
            // The pattern gives a two-digit day, the full month name, a four-digit year and
            // 24-hour time. No locale is passed, so the month name follows the device's default
            // locale, which is what the suppressed lint check is about.
            startTime.setText(date);

            // follow
            updateFollowState(event);

            // topic
            topic.setText(event.name);

            // club
            Club club = event.club;
            // The label needs a non-empty name as well as a club. A club with an empty name hides
            // the label, while updateFollowState still treats the event as a club event.
            if (club != null && !TextUtils.isEmpty(club.name)) {
                clubName.setVisibility(View.VISIBLE);
                // The label reads From and then the club name, and a tap on it opens the club page
                // through openClub.
                clubName.setText("From " + event.club.name);
                clubName.setOnClickListener(e -> onClubClick(e));
            } else {
                clubName.setVisibility(View.GONE);
            }

            // description
            description.setText(event.description);

            // hosts
            List<String> names = new ArrayList<>();
            // Hosts named A and B give the text "A, B"; an empty hosts list gives an empty string.
            for (FullUser user : event.hosts) {
                names.add(user.name);
            }
            hostNames.setText(TextUtils.join(", ", names));
            // A new nested adapter is built on each bind over the event's own hosts list, so the
            // avatar row always matches the current event.
            UserAdapter adapter = new UserAdapter(event.hosts);
            hostsList.setAdapter(adapter);

            // Replaces the constructor's listener, so a tap on the card opens an EventSheet for
            // this event.
            itemView.setOnClickListener(e -> showEventOptions(event, e));
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Keeps the list it is given, without copying, and reads it by position.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
        private final List<FullUser> users;

        public UserAdapter(List<FullUser> users) {
            this.users = users;
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position) {
            holder.bind(users.get(position));
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder();
        }

        @Override
        public int getItemCount() {
            return users.size();
        }
    }

    /**
     * One host avatar, inflated from item_user_clubs.
     */
    private class UserViewHolder extends BaseViewHolder<FullUser> implements UsableRecyclerView.ClickableRow {
        public ImageView photo = findView(R.id.photo);

        public UserViewHolder() {
            super(getActivity(), R.layout.item_user_clubs);
        }

        private void onPhotoClick(View v) {
            openProfile();
        }

        private void openProfile() {
            Bundle bundle = new Bundle();
            // getItem() is the bound FullUser, so the profile opened is that of the host shown in
            // this row.
            bundle.putInt("id", getItem().userId);
            Navigator.navigate(getActivity(), ProfileFragment.class, bundle);
        }

        @Override
        public void onClick() {

        }

        @Override
        public void onBind(FullUser user) {
            // The grey drawable is passed to loadImage along with the URL. It is set directly when
            // photoUrl is null, so a user without a photo shows grey.
            ColorDrawable placeHolder = new ColorDrawable(getResources().getColor(R.color.grey));
            String photoUrl = user.photoUrl;
            if (photoUrl != null) {
                AppUtils.loadImage(photo, placeHolder, photoUrl);
            } else {
                photo.setImageDrawable(placeHolder);
            }
            // The whole row, not only the photo view, opens the profile.
            itemView.setOnClickListener(e -> onPhotoClick(e));
        }
    }
}
