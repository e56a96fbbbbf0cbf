/*
 * Home screen listing live channels through BaseListFragment. Each load sends one GetChannels
 * request and hands its channels to onDataLoaded with false. The toolbar row inflated in
 * onViewCreated wires its buttons to TopicDialog, for starting a room, and to Navigator, for the
 * other screens. A started room is joined through MainActivity once CreateChannel returns it.
 */
package sys.social.clubhouseun.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.adapters.ChannelAdapter;
import sys.social.clubhouseun.api.methods.CreateChannel;
import sys.social.clubhouseun.api.methods.GetChannels;
import sys.social.clubhouseun.api.model.Channel;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.util.TopicDialog;

/**
 * The home screen a signed-in user lands on: the live rooms, pulled down to reload, and the
 * toolbar's entries (home_toolbar) to the other screens.
 */
public class HomeFragment extends BaseListFragment<Channel> {

    public HomeFragment() {
        super(50);
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.app_name);
    }

    @Override
    public boolean hasFlatToolbar() {
        return true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        ChannelAdapter adapter = new ChannelAdapter(getActivity(), data);
        // With stable ids, RecyclerView matches rows by the adapter's item ids rather than by
        // position when the data changes.
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    protected void loadPage(int offset, int count) {
        // offset and count are ignored: every load, first or later, sends the same request.
        currentRequest = new GetChannels()
                .setCallback(new FragmentCallback<GetChannels.Response>(this) {
                    @Override
                    public void onSuccess(GetChannels.Response response) {
                        // Cleared before onDataLoaded so the finished request is no longer kept as
                        // the running one.
                        currentRequest = null;
                        onDataLoaded(response.channels, false);
                    }
                }).exec();
    }

    /** Starts a room with this topic and joins it. */
    private void startRoom(String topic) {
        // Once the server returns the new channel, MainActivity joins it using the result's
        // channel field.
        new CreateChannel(false, false, topic).wrapProgress(getActivity()).setCallback(new FragmentCallback<Channel>(this) {
            @Override
            public void onSuccess(Channel channel) {
                ((MainActivity) getActivity()).joinChannel(channel.channel);
            }
        }).exec();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Inflated against the toolbar to get its layout params, but not attached; it is then
        // added by hand.
        View actions = LayoutInflater.from(getActivity()).inflate(R.layout.home_toolbar, getToolbar(), false);
        getToolbar().addView(actions);
        // TopicDialog hands the entered topic to startRoom.
        actions.findViewById(R.id.start_room).setOnClickListener(v -> new TopicDialog(getActivity()).show(null, this::startRoom));
        actions.findViewById(R.id.search).setOnClickListener(v -> Navigator.navigate(getActivity(), SearchFragment.class, null));
        actions.findViewById(R.id.saved_rooms).setOnClickListener(v -> Navigator.navigate(getActivity(), SavedRoomsFragment.class, null));
        actions.findViewById(R.id.events).setOnClickListener(v -> Navigator.navigate(getActivity(), EventListFragment.class, null));
        actions.findViewById(R.id.profile).setOnClickListener(v -> {
            Bundle args = new Bundle();
            // The session keeps the user id as a string; ProfileFragment and NotificationsFragment
            // receive it as an int under "id".
            args.putInt("id", Integer.parseInt(Session.getInstance().getUserID()));
            Navigator.navigate(getActivity(), ProfileFragment.class, args);
        });
        actions.findViewById(R.id.notifications).setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putInt("id", Integer.parseInt(Session.getInstance().getUserID()));
            Navigator.navigate(getActivity(), NotificationsFragment.class, args);
        });
        actions.findViewById(R.id.invite).setOnClickListener(v -> Navigator.navigate(getActivity(), InviteContactsFragment.class, null));
    }
}
