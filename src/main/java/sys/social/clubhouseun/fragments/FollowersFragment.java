/*
 * Shows the followers of the user whose id is in the "id" argument, one page at a time, and works
 * as a picker. setListener wraps the caller's listener so that a picked user is passed on and the
 * fragment is then popped. The title is set when the fragment attaches.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetFollowers;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.core.Navigator;

public class FollowersFragment extends UserListFragment {

    private FollowersListener listener;

    @Override
    protected FollowersListener getListener() {
        return listener;
    }

    public void setListener(FollowersListener listener) {
        // The picker closes once it has handed the picked user on.
        this.listener = user -> {
            listener.onUserSelected(user);
            Navigator.pop(this);
        };
    }
    @Override
    protected void loadPage(int offset, int count) {
        // Pages are fixed at 50 and numbered from 1, whatever count is passed: offset 0 asks for
        // page 1, and offset 100 asks for page 3.
        currentRequest = new GetFollowers(getArguments().getInt("id"), 50, offset / 50 + 1)
                .setCallback(new FragmentCallback<GetFollowers.Response>(this) {
                    @Override
                    public void onSuccess(GetFollowers.Response response) {
                        currentRequest = null;
                        // More is reported while the rows held plus the rows just received are
                        // fewer than the server's total. For example, 50 held plus 50 received
                        // against a count of 120 gives 100 < 120, which is true.
                        onDataLoaded(response.users, data.size() + preloadedData.size() + response.users.size() < response.count);
                    }
                }).exec();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTitle(R.string.add_a_guest);
    }
}
